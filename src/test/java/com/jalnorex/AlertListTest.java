/*
 * Checks VCRAlertList against an alerts.txt holding three timestamp|message lines, plus a
 * thumbnail and an image for one of the alerts. The list is opened from VCRCamList's menu. It
 * should show the newest alert first, date only the first row of each day, and use the cached
 * thumbnail or else the app icon. A click should open the full image, and the delete actions
 * should remove one alert (its line and both of its files) or all alerts.
 */
package com.jalnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertListTest {
	/**
	 * Reads one field of a row; the rows are maps keyed MESSAGE, DATE and THUMB.
	 */
	private static Object row(VCRAlertList alerts, int position, String key) {
		return ((Map<?, ?>) alerts.getListAdapter().getItem(position)).get(key);
	}

	@Test
	public void listsNewestFirstOpensDeletesOneAndAll() throws Exception {
		VCRCamList list = Robolectric.setupActivity(VCRCamList.class);
		// Two alerts fall on the same day and one falls on the day before, so the date should
		// appear only on the first row of each day.
		long old = new GregorianCalendar(2024, 0, 1, 10, 0).getTimeInMillis();
		long morning = new GregorianCalendar(2024, 0, 2, 9, 0).getTimeInMillis();
		long evening = new GregorianCalendar(2024, 0, 2, 18, 0).getTimeInMillis();
		Recorder.write(new File(list.getFilesDir(), "alerts.txt"),
				(old + "|Old\n" + morning + "|Morning\n" + evening + "|Evening\n").getBytes());
		File thumb = new File(list.getCacheDir(), "alert_" + evening + "_thumb.png");
		File image = new File(Environment.getExternalStorageDirectory(), "ipcam/alert_" + evening + ".png");
		Recorder.write(thumb, Recorder.jpeg(0));
		Recorder.write(image, Recorder.jpeg(0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Menu item 14 of the camera list is the one that starts VCRAlertList.
		shadowOf(list).clickMenuItem(14);
		VCRAlertList alerts = Robolectric.buildActivity(VCRAlertList.class, shadowOf(list).getNextStartedActivity()).setup().get();
		java.text.DateFormat day = android.text.format.DateFormat.getDateFormat(alerts);
		assertEquals(3, alerts.getListAdapter().getCount());
		assertEquals("Evening", row(alerts, 0, "MESSAGE"));
		assertEquals(day.format(evening), row(alerts, 0, "DATE"));
		// Morning is the second row of Evening's day, so its DATE stays null.
		assertNull(row(alerts, 1, "DATE"));
		assertEquals(day.format(old), row(alerts, 2, "DATE"));
		assertEquals(Uri.parse(thumb.getAbsolutePath()), row(alerts, 0, "THUMB"));
		// Morning has no cached thumbnail, so its row falls back to the app icon.
		assertEquals(R.drawable.icon, row(alerts, 1, "THUMB"));

		alerts.getListView().performItemClick(null, 0, 0);
		Intent view = shadowOf(alerts).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(image), view.getData());

		alerts.onContextItemSelected(CamListTest.contextItem(VCRAlertList.CONTEXTMENU_DELETE, 0));
		// Deleting row 0 removes only Evening's line, keeps the other lines in order, and deletes
		// its thumbnail and image.
		assertEquals(old + "|Old\n" + morning + "|Morning\n", new String(Files.readAllBytes(new File(alerts.getFilesDir(), "alerts.txt").toPath())));
		assertFalse(thumb.exists() || image.exists());
		// Once Evening is gone, Morning is the first row of its day and takes the date.
		assertEquals(day.format(morning), row(alerts, 0, "DATE"));

		shadowOf(alerts).clickMenuItem(VCRAlertList.MENU_DELETEALL);
		assertEquals(0, alerts.getListAdapter().getCount());
		// A freshly started list is empty too, so delete-all cleared the stored file and not just
		// the adapter.
		assertEquals(0, Robolectric.setupActivity(VCRAlertList.class).getListAdapter().getCount());
	}
}
