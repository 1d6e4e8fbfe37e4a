/*
 * Exercises the quad view against two recorder processes, one requiring admin:secret and one
 * serving no files. Each test writes its camera list, opens the camera list activity and follows
 * its menu into VCRRemote. It then waits on the captions, which show either a camera's name or a
 * status text.
 */
package com.jalnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuadViewTest {
	/**
	 * Shared by all tests; each Recorder is a separate server process, stopped in stopRecorders.
	 */
	private static Recorder recorder, empty;

	@BeforeClass
	public static void startRecorders() throws Exception {
		recorder = new Recorder("quad", "admin:secret", false);
		empty = new Recorder("empty", null, true);
	}

	@AfterClass
	public static void stopRecorders() throws Exception {
		recorder.stop();
		empty.stop();
	}

	/** Opens the quad view from the camera list's menu. */
	private VCRRemote open(String... cameras) throws Exception {
		Recorder.cameras(cameras);
		VCRCamList list = Robolectric.setupActivity(VCRCamList.class);
		// Menu item 11 starts VCRRemote; the next line builds it from the recorded intent.
		shadowOf(list).clickMenuItem(11);
		return Robolectric.buildActivity(VCRRemote.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	private static String caption(VCRRemote quad, int index) {
		return quad.captions[index].getText().toString();
	}

	@Test
	public void pagesThroughFiveCamerasAndOpensOne() throws Exception {
		String[] names = { "A", "B", "C", "D", "E" };
		String[] lines = new String[5];
		// All five cameras point at the same recorder with the right credentials, in the
		// "id|name|url|user|pass" form.
		for (int i = 0; i < 5; i++) lines[i] = i + "|" + names[i] + "|" + recorder.url + "|admin|secret";
		final VCRRemote quad = open(lines);
		Recorder.until(() -> caption(quad, 0).equals("A") && caption(quad, 3).equals("D"));
		assertNotNull(quad.buttons[3].getDrawable());

		// On the first page, item 10 only toasts msg_beginning.
		shadowOf(quad).clickMenuItem(10);
		assertEquals(quad.getString(R.string.msg_beginning), ShadowToast.getTextOfLatestToast());
		// Item 15 moves to the next page; with five cameras and four slots it holds only E, whose
		// caption reads status_connecting until its stream answers.
		shadowOf(quad).clickMenuItem(15);
		assertEquals(quad.getString(R.string.status_connecting), caption(quad, 0));
		Recorder.until(() -> caption(quad, 0).equals("E"));
		// Slots past the last camera are left blank.
		assertEquals(0, quad.captions[1].getText().length());
		shadowOf(quad).clickMenuItem(15);
		assertEquals(quad.getString(R.string.msg_end), ShadowToast.getTextOfLatestToast());

		// The first slot now holds E, so clicking it opens the live view with that camera.
		quad.buttons[0].performClick();
		Intent live = shadowOf(quad).getNextStartedActivity();
		assertEquals(VCRImageApp.class.getName(), live.getComponent().getClassName());
		assertEquals("E", ((IPCam) live.getSerializableExtra("ipcam")).name);
	}

	@Test
	public void refusingCamerasShowTheirStatus() throws Exception {
		// Three ways to fail: a wrong password gets 401, the empty recorder has no live frames and
		// answers 404, and nothing listens on port 1.
		final VCRRemote quad = open("0|A|" + recorder.url + "|admin|wrong", "1|B|" + empty.url + "||",
				"2|C|http://localhost:1||");
		Recorder.until(() -> caption(quad, 0).equals(quad.getString(R.string.status_unauthorized))
				&& caption(quad, 1).equals(quad.getString(R.string.status_notfound))
				&& caption(quad, 2).equals(quad.getString(R.string.status_noconnection)));
	}

	@Test
	public void noSnapshotsToView() throws Exception {
		VCRRemote quad = open("0|A|http://localhost:1||");
		// Item 14 is tried with external storage mounted and no snapshots saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(quad).clickMenuItem(14);
		assertEquals(quad.getString(R.string.msg_nosnapshots), ShadowToast.getTextOfLatestToast());
	}
}
