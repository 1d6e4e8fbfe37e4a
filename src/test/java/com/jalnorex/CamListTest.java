/*
 * Drives VCRCamList and VCRHostEditor together. The list's action bar and context menu start the
 * editor for a result; the tests fill and submit the form, then hand the result back the way the
 * system would. Each test starts from the four cameras a fresh list holds in ipcams.txt, so the
 * positions and ids below refer to those. The tests check the list rows, the saved
 * id|name|url|user|pass lines, cached icons, the about dialog and the editor's field checks.
 */
package com.jalnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamListTest {
	private VCRCamList list;

	@Before
	public void setUp() {
		list = Robolectric.setupActivity(VCRCamList.class);
	}

	/**
	 * Returns the action bar button at that index, counted in the order the activity added its
	 * actions.
	 */
	static View action(Activity activity, int index) {
		return ((ViewGroup) activity.findViewById(R.id.actionbar_actions)).getChildAt(index);
	}

	/**
	 * Builds a menu item whose menu info points at a list row, as a long press on that row would
	 * supply it.
	 */
	static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The target view is null; position and id are both set to the position.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	private Object row(int position, String key) {
		return ((Map<?, ?>) list.getListAdapter().getItem(position)).get(key);
	}

	private String saved() throws Exception {
		return new String(Files.readAllBytes(new File(list.getFilesDir(), "ipcams.txt").toPath()));
	}

	private static void fill(Activity editor, String name, String host, String port) {
		((EditText) editor.findViewById(R.id.name_edit)).setText(name);
		((EditText) editor.findViewById(R.id.host_edit)).setText(host);
		((EditText) editor.findViewById(R.id.port_edit)).setText(port);
	}

	/** Runs the editor that the list started for result, and hands its result back. */
	private void editor(String name, String host, String port) {
		// getNextStartedActivityForResult consumes the start, so each call to editor handles
		// exactly one pending start.
		IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		VCRHostEditor editor = Robolectric.buildActivity(VCRHostEditor.class, started.intent).setup().get();
		fill(editor, name, host, port);
		editor.findViewById(R.id.ok).performClick();
		assertTrue(editor.isFinishing());
		// The editor's result code and intent go back to the list under the original request,
		// which runs the list's onActivityResult.
		shadowOf(list).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void addTakesTheNextId() throws Exception {
		// Button 1 is the add action; button 0 opens the about dialog.
		action(list, 1).performClick();
		editor("Garage", "localhost", "8080");
		assertEquals(5, list.getListAdapter().getCount());
		assertEquals("http://localhost:8080", row(4, "FULLURL"));
		// The last saved line has id 3, so the new camera gets 4. Its empty user and password
		// leave two trailing separators.
		assertTrue(saved().endsWith("3|Lobby 2|http://democams.example:83|guest|guest\n4|Garage|http://localhost:8080||\n"));
	}

	@Test
	public void addKeepsTheLinesPastOneThatDoesNotRead() throws Exception {
		// The middle line has an extra field, so it does not read as a camera.
		Recorder.cameras("1|Gate|http://localhost:81||", "2|Bad|name|http://localhost:82||", "3|Yard|http://localhost:83||");
		list = Robolectric.setupActivity(VCRCamList.class);
		String before = saved();
		action(list, 1).performClick();
		editor("Garage", "localhost", "8080");
		// After the unreadable line, the add leaves the file exactly as it was and a toast reports
		// that the camera was not added.
		assertEquals(before, saved());
		assertEquals(list.getString(R.string.error_added, "Garage"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editKeepsTheIdAndStartsFromTheCamera() throws Exception {
		list.onContextItemSelected(contextItem(VCRCamList.CONTEXTMENU_EDIT, 1));
		IntentForResult started = shadowOf(list).peekNextStartedActivityForResult();
		VCRHostEditor form = Robolectric.buildActivity(VCRHostEditor.class, started.intent).setup().get();
		// The form shows the host and the explicit port split back out of the stored URL.
		assertEquals("democams.example", ((EditText) form.findViewById(R.id.host_edit)).getText().toString());
		assertEquals("81", ((EditText) form.findViewById(R.id.port_edit)).getText().toString());
		assertEquals("guest", ((EditText) form.findViewById(R.id.user_edit)).getText().toString());

		editor("Car Park", "democams.example", "81");
		assertEquals("Car Park", row(1, "NAME"));
		// The edited line keeps id 1 and the stored credentials, which the editor helper never
		// touched.
		assertTrue(saved().contains("\n1|Car Park|http://democams.example:81|guest|guest\n2|Lobby|"));
	}

	@Test
	public void deleteRemovesRowLineAndIcon() throws Exception {
		File icon = new File(list.getCacheDir(), "ipcam_2.png");
		Recorder.write(icon, new byte[] { 1 });
		list.onContextItemSelected(contextItem(VCRCamList.CONTEXTMENU_DELETE, 2));
		// Delete asks for confirmation first. Only the positive button removes the camera, and the
		// looper is run so the work posted by the click takes place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, list.getListAdapter().getCount());
		// Rows below the deleted one move up, so the camera that was at position 3 is now at 2.
		assertEquals("Lobby 2", row(2, "NAME"));
		assertFalse(saved().contains("2|Lobby|"));
		// The cached icon named after the camera's id is deleted along with the camera.
		assertFalse(icon.exists());
	}

	@Test
	public void aboutVisitsTheWebsite() {
		// A fresh list shows a first-run dialog, which is dismissed here so the about dialog can
		// be told apart from it.
		AlertDialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
		firstRun.dismiss();
		action(list, 0).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(firstRun, about);
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.vendor.example", view.getDataString());
	}

	@Test
	public void editorRefusesMissingFieldsAndBadUrls() {
		VCRHostEditor editor = Robolectric.setupActivity(VCRHostEditor.class);
		// An empty host fails the required-field check before any URL is built.
		fill(editor, "Garage", "", "80");
		editor.findViewById(R.id.ok).performClick();
		assertEquals(list.getString(R.string.error_requiredfields), ShadowToast.getTextOfLatestToast());
		// A host with a space passes the required check but fails the URL check.
		fill(editor, "Garage", "bad host", "80");
		editor.findViewById(R.id.ok).performClick();
		assertEquals(list.getString(R.string.error_badurl), ShadowToast.getTextOfLatestToast());
		// Neither failure finishes the editor, so the user can correct the form.
		assertFalse(editor.isFinishing());
	}
}
