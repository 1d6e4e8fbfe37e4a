/*
 * Runs the live view against a local Recorder started once for the class, and tests
 * TouchImageView2's drawing thread and panning directly. The live test opens the viewer from the
 * camera list, waits for a frame, takes a snapshot and pauses, then checks the snapshot file, the
 * 96x72 PNG icon, and that the list uses that icon only for its own camera. The surface tests
 * drive TouchImageView2 through proxy SurfaceHolders that count lockCanvas calls.
 */
package com.jalnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

	/** Opens the live view from a click on the list's first row. */
	private ActivityController<VCRImageApp> open(String pass) throws Exception {
		// Both cameras point at the same recorder, but only the first, id 7, is opened, so only
		// its icon gets written.
		Recorder.cameras("7|Porch|" + recorder.url + "|admin|" + pass, "8|Gate|" + recorder.url + "|admin|" + pass);
		VCRCamList list = Robolectric.setupActivity(VCRCamList.class);
		list.getListView().performItemClick(null, 0, 0);
		Intent live = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(VCRImageApp.class, live).setup();
	}

	@Test
	public void showsFramesSnapshotsTheLastOneAndKeepsItAsTheIcon() throws Exception {
		ActivityController<VCRImageApp> controller = open("secret");
		final TouchImageView2 viewer = (TouchImageView2) controller.get().findViewById(R.id.displayimg);
		Recorder.until(() -> viewer.getBitmap() != null);
		// A frame from the recorder decodes to a bitmap 64 pixels wide.
		assertEquals(64, viewer.getBitmap().getWidth());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CamListTest.action(controller.get(), 0).performClick();
		// Pausing stops the stream and writes the last frame as ipcam_7.png.
		controller.pause();
		File[] shots = new File(Environment.getExternalStorageDirectory(), "ipcam").listFiles();
		assertEquals(1, shots.length);
		assertEquals(controller.get().getString(R.string.msg_wrotefile, shots[0].toString()), ShadowToast.getTextOfLatestToast());
		byte[] shot = Files.readAllBytes(shots[0].toPath());
		// The snapshot is the raw bytes of whichever of the two frames Recorder.jpeg builds was
		// shown last, with no re-encoding.
		assertTrue(Arrays.equals(Recorder.jpeg(0xFF0000), shot) || Arrays.equals(Recorder.jpeg(0x00FF00), shot));

		File icon = new File(controller.get().getCacheDir(), "ipcam_7.png");
		byte[] png = Files.readAllBytes(icon.toPath());
		// Bytes 1 to 3 of any PNG file are the ASCII letters of its signature.
		assertEquals("PNG", new String(png, 1, 3));
		Bitmap scaled = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(96, scaled.getWidth());
		assertEquals(72, scaled.getHeight());
		ListAdapter rows = Robolectric.setupActivity(VCRCamList.class).getListAdapter();
		assertEquals(Uri.parse(icon.getAbsolutePath()), ((Map<?, ?>) rows.getItem(0)).get("ICON"));
		// Camera 8 has no cached icon, so its row falls back to the app icon.
		assertEquals(R.drawable.icon, ((Map<?, ?>) rows.getItem(1)).get("ICON"));
	}

	/** A surface stand-in whose lockCanvas counts its calls; a lost one gives no canvas. */
	private static SurfaceHolder holder(final AtomicInteger locks, boolean lost) {
		// A lost surface returns a null canvas from lockCanvas, which the viewer has to cope with.
		final Canvas canvas = lost ? null : new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> {
					if (!method.getName().equals("lockCanvas")) return null;
					locks.incrementAndGet();
					return canvas;
				});
	}

	@Test
	public void drawsOnTheNewSurfaceWhenTheViewerComesBack() throws Exception {
		TouchImageView2 viewer = new TouchImageView2(RuntimeEnvironment.getApplication(), null);
		final AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
		SurfaceHolder before = holder(first, false), after = holder(second, false);
		// surfaceCreated starts drawing, which shows up as lockCanvas calls on this holder.
		viewer.surfaceCreated(before);
		Recorder.until(() -> first.get() > 0);
		viewer.surfaceDestroyed(before);
		// After the old surface is destroyed and a new one created, the viewer must lock the new
		// holder, which shows that drawing restarts on it.
		viewer.surfaceCreated(after);
		Recorder.until(() -> second.get() > 0);
		viewer.surfaceDestroyed(after);
	}

	@Test
	public void pansAlongTheWiderSideAndDrawsOnWithoutACanvas() throws Exception {
		TouchImageView2 viewer = new TouchImageView2(RuntimeEnvironment.getApplication(), null);
		final AtomicInteger locks = new AtomicInteger();
		SurfaceHolder lost = holder(locks, true);
		viewer.surfaceCreated(lost);
		// The surface is 400x300 and the bitmap 400x100; at scale 2 the image becomes 800x200,
		// wider than the view but shorter than it.
		viewer.surfaceChanged(lost, 0, 400, 300);
		viewer.setImageBitmap(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
		// The matrix is set directly: scale 2, then 100 pixels left and 50 down.
		viewer.mMatrix.setScale(2, 2);
		viewer.mMatrix.postTranslate(-100, 50);
		viewer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 150, 0));
		// A 50-pixel drag to the left moves the x target from -100 to -150. The y target stays 50,
		// since the scaled height of 200 fits within 300 and only the wider side pans.
		viewer.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 150, 0));
		assertEquals(-150, (int) ReflectionHelpers.getField(viewer, "mTargetX"));
		assertEquals(50, (int) ReflectionHelpers.getField(viewer, "mTargetY"));
		// More than ten lock calls while every canvas is null show that the draw loop keeps
		// running without a canvas.
		Recorder.until(() -> locks.get() > 10);
		viewer.surfaceDestroyed(lost);
	}

	@Test
	public void wrongPasswordShowsUnauthorized() throws Exception {
		final VCRImageApp live = open("wrong").get();
		final TextView status = (TextView) live.findViewById(R.id.status);
		Recorder.until(() -> status.getText().toString().equals(live.getString(R.string.error_unauthorized)));
		CamListTest.action(live, 0).performClick();
		// Storage is checked before frame data, so the no-card toast shows even though no frame
		// ever arrived.
		assertEquals(live.getString(R.string.msg_nosdcard), ShadowToast.getTextOfLatestToast());
	}
}
