package com.jalnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	private static Recorder recorder;

	@BeforeClass
	public static void startRecorder() throws Exception {
		recorder = new Recorder("live", "admin:secret", false);
	}

	@AfterClass
	public static void stopRecorder() throws Exception {
		recorder.stop();
	}

	/** Opens the live view from a click on the list's only row. */
	private ActivityController<VCRImageApp> open(String pass) throws Exception {
		Recorder.cameras("7|Porch|" + recorder.url + "|admin|" + pass);
		VCRCamList list = Robolectric.setupActivity(VCRCamList.class);
		list.getListView().performItemClick(null, 0, 0);
		Intent live = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(VCRImageApp.class, live).setup();
	}

	@Test
	public void showsFramesAndSnapshotsTheLastOne() throws Exception {
		ActivityController<VCRImageApp> controller = open("secret");
		final TouchImageView2 viewer = (TouchImageView2) controller.get().findViewById(R.id.displayimg);
		Recorder.until(() -> viewer.getBitmap() != null);
		assertEquals(64, viewer.getBitmap().getWidth());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CamListTest.action(controller.get(), 0).performClick();
		controller.pause();
		File[] shots = new File(Environment.getExternalStorageDirectory(), "ipcam").listFiles();
		assertEquals(1, shots.length);
		assertEquals(controller.get().getString(R.string.msg_wrotefile, shots[0].toString()), ShadowToast.getTextOfLatestToast());
		byte[] shot = Files.readAllBytes(shots[0].toPath());
		assertTrue(Arrays.equals(Recorder.jpeg(0xFF0000), shot) || Arrays.equals(Recorder.jpeg(0x00FF00), shot));
	}

	@Test
	public void wrongPasswordShowsUnauthorized() throws Exception {
		final VCRImageApp live = open("wrong").get();
		final TextView status = (TextView) live.findViewById(R.id.status);
		Recorder.until(() -> status.getText().toString().equals(live.getString(R.string.error_unauthorized)));
		CamListTest.action(live, 0).performClick();
		assertEquals(live.getString(R.string.msg_nosdcard), ShadowToast.getTextOfLatestToast());
	}
}
