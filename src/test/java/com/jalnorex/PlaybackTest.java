/*
 * Exercises recording playback against two local Recorders, one started with credentials and one
 * without. VCRPlaybackSearch, opened from the camera list's context menu, fills an expandable list
 * of dates whose children load once a group is expanded. Clicking a child starts VCRPlayback with
 * the group's date, times and file names. VCRPlayback is also started directly to check pausing,
 * snapshots, the parameters of the playback.cgi requests, seeking, hiding the controls, and error
 * messages. Each Recorder logs the requests it receives, so the tests can check the exact query
 * the player sent.
 */
package com.jalnorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
	private static Recorder recorder, empty;

	@BeforeClass
	public static void startRecorders() throws Exception {
		recorder = new Recorder("records", "admin:secret", false);
		empty = new Recorder("norecords", null, true);
	}

	@AfterClass
	public static void stopRecorders() throws Exception {
		recorder.stop();
		empty.stop();
	}

	/** Opens the recordings of the list's only camera from its context menu. */
	private static VCRPlaybackSearch search(String camera) throws Exception {
		Recorder.cameras(camera);
		VCRCamList list = Robolectric.setupActivity(VCRCamList.class);
		list.onContextItemSelected(CamListTest.contextItem(VCRCamList.CONTEXTMENU_PLAY, 0));
		return Robolectric.buildActivity(VCRPlaybackSearch.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Plays the recordings given of 20240103, as the recordings list opens them. */
	private static ActivityController<VCRPlayback> play(String pass, String... files) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VCRPlayback.class);
		i.putExtra("ipcam", new IPCam(0, "Yard", new URL(recorder.url), "admin", pass));
		i.putExtra("date", "20240103");
		// The same names serve as both times and file names, so timetext shows a file name when
		// the player is started this way.
		i.putExtra("times", files);
		i.putExtra("filenames", files);
		return Robolectric.buildActivity(VCRPlayback.class, i).setup();
	}

	@Test
	public void listsDatesAndTimesAndPlaysTheGroupToItsEnd() throws Exception {
		final VCRPlaybackSearch search = search("0|Yard|" + recorder.url + "|admin|secret");
		final ExpandableListAdapter dates = search.getExpandableListAdapter();
		// There are three date groups, and group 0 is the latest date, so dates are listed newest
		// first.
		Recorder.until(() -> dates.getGroupCount() == 3);
		String day = android.text.format.DateFormat.getDateFormat(search).format(new GregorianCalendar(2024, 0, 3).getTime());
		assertEquals(day, ((Map<?, ?>) dates.getGroup(0)).get("NAME"));

		search.getExpandableListView().expandGroup(2);
		Thread.sleep(1000);
		// A click before the child rows are ready returns false and starts nothing.
		assertFalse(search.onChildClick(search.getExpandableListView(), null, 2, 0, 0));
		Recorder.until(() -> dates.getChildrenCount(2) == 2 && ((Map<?, ?>) dates.getChild(2, 0)).get("FILESIZE") != null);
		Map<?, ?> noon = (Map<?, ?>) dates.getChild(2, 0);
		// A child's name is its file's time formatted for the locale, so 120000.mjpg shows as the
		// locale's 12:00.
		assertEquals(android.text.format.DateFormat.getTimeFormat(search).format(new GregorianCalendar(2024, 0, 1, 12, 0).getTime()), noon.get("NAME"));
		// FILESIZE is the file length divided by 1,000,000 and shown with two decimals, so
		// 2,345,678 bytes reads as 2.35 MB.
		assertEquals(String.format("%.2f MB", new File("target/recorder/records/records/20240101/120000.mjpg").length() / 1000000.0), noon.get("FILESIZE"));

		search.onChildClick(search.getExpandableListView(), null, 2, 0, 0);
		Intent intent = shadowOf(search).getNextStartedActivity();
		String[] times = intent.getStringArrayExtra("times");
		assertEquals("20240101", intent.getStringExtra("date"));
		// The intent carries every file of the group in time order, not just the one clicked, and
		// the player runs through them all.
		assertArrayEquals(new String[] { "120000.mjpg", "130500.mjpg" }, intent.getStringArrayExtra("filenames"));
		final VCRPlayback playback = Robolectric.buildActivity(VCRPlayback.class, intent).setup().get();
		Recorder.until(() -> playback.getString(R.string.msg_end).equals(ShadowToast.getTextOfLatestToast()));
		// The query names the day folder and file, then a start position (0 here, 77 after the
		// seek below), then the value that menu item 3 changes.
		assertTrue(recorder.requests.contains("GET /cgi-bin/playback.cgi?20240101/120000.mjpg+0+10"));
		assertEquals("0/3", text(playback.findViewById(R.id.frametext)));
		assertEquals(3, ((SeekBar) playback.findViewById(R.id.progress)).getMax());
		// At the end the player sits on the last file, so next is disabled and previous is
		// enabled.
		assertFalse(playback.findViewById(R.id.next).isEnabled());
		assertTrue(playback.findViewById(R.id.previous).isEnabled());
		// Previous goes back to the first file: timetext shows times[0] and previous becomes
		// disabled.
		playback.findViewById(R.id.previous).performClick();
		assertEquals(times[0], text(playback.findViewById(R.id.timetext)));
		assertFalse(playback.findViewById(R.id.previous).isEnabled());
		assertTrue(playback.findViewById(R.id.next).isEnabled());
	}

	@Test
	public void emptyAndUnreachableRecordersSaySo() throws Exception {
		// A recorder without recordings produces error_norecords, and a connection that cannot be
		// made produces error_noconnection.
		VCRPlaybackSearch none = search("0|Yard|" + empty.url + "||");
		Recorder.until(() -> none.getString(R.string.error_norecords).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		VCRPlaybackSearch away = search("0|Yard|http://localhost:1||");
		Recorder.until(() -> away.getString(R.string.error_noconnection).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void pausesSnapshotsSeeksSkipsAndHidesControls() throws Exception {
		ActivityController<VCRPlayback> controller = play("secret", "080000.mjpg");
		final VCRPlayback playback = controller.get();
		final TouchImageView2 viewer = (TouchImageView2) playback.findViewById(R.id.displayimg);
		Recorder.until(() -> viewer.getBitmap() != null);
		// Reads the private playback thread so the test can check that pausing joins it.
		Thread first = ReflectionHelpers.getField(playback, "t");
		controller.pause();
		assertFalse(first.isAlive());
		controller.resume();
		final Bitmap shown = viewer.getBitmap();
		// After resume a new thread shows a different bitmap, which shows playback restarted.
		Recorder.until(() -> viewer.getBitmap() != shown);
		playback.findViewById(R.id.playpause).performClick();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		final String paused = text(playback.findViewById(R.id.frametext));
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		// With playback paused, 300 ms more of time and looper work leave frametext unchanged, so
		// no new frame was shown.
		assertEquals(paused, text(playback.findViewById(R.id.frametext)));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CamListTest.action(playback, 0).performClick();
		// Playback snapshots go to the app's external files directory, not to the ipcam folder the
		// live view uses.
		File[] shots = new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalnorex/files").listFiles();
		assertEquals(1, shots.length);
		assertEquals(playback.getString(R.string.msg_wrotefile, shots[0].toString()), ShadowToast.getTextOfLatestToast());

		playback.findViewById(R.id.playpause).performClick();
		Recorder.until(() -> !paused.equals(text(playback.findViewById(R.id.frametext))));

		shadowOf(playback).clickMenuItem(3);
		// Menu item 3 opens a list dialog, and choosing entry 1 makes later requests end in +2.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Recorder.until(() -> recorder.requests.stream().anyMatch(r -> r.matches(".*080000.mjpg\\+\\d+\\+2")));
		SeekBar bar = (SeekBar) playback.findViewById(R.id.progress);
		bar.setProgress(77);
		// The seek is applied when tracking stops: the request restarts at position 77 and keeps
		// the +2 chosen before.
		playback.onStopTrackingTouch(bar);
		Recorder.until(() -> recorder.requests.contains("GET /cgi-bin/playback.cgi?20240103/080000.mjpg+77+2"));

		// Menu item 2 switches the controls between gone and visible.
		shadowOf(playback).clickMenuItem(2);
		assertEquals(View.GONE, playback.findViewById(R.id.controls).getVisibility());
		shadowOf(playback).clickMenuItem(2);
		assertEquals(View.VISIBLE, playback.findViewById(R.id.controls).getVisibility());
		// Pausing ends the playback thread so it does not outlive the test.
		controller.pause();
	}

	@Test
	public void wrongPasswordAndMissingRecordingSaySo() throws Exception {
		final VCRPlayback refused = play("wrong", "080000.mjpg").get();
		// A wrong password shows the unauthorized text in the status line, and a file the recorder
		// lacks shows not found.
		Recorder.until(() -> text(refused.findViewById(R.id.status)).equals(refused.getString(R.string.error_unauthorized)));
		final VCRPlayback missing = play("secret", "999999.mjpg").get();
		Recorder.until(() -> text(missing.findViewById(R.id.status)).equals(missing.getString(R.string.error_notfound)));
	}
}
