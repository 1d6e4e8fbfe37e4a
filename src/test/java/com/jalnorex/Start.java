/*
 * Launches the app from its splash screen to the camera list under Robolectric, prints the title
 * and each camera's name and URL, and saves a picture of the list's window; it asserts nothing.
 */
package com.jalnorex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would, under Robolectric: mvn test -Dtest=Start. Prints the camera
 * list and writes target/start.png. Not a test: surefire's default pattern leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		VCRSplashScreen splash = Robolectric.setupActivity(VCRSplashScreen.class);
		// Runs tasks posted up to a second ahead, after which the splash screen's start of the
		// next activity has been recorded.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Robolectric only records that start; the list is built from the recorded intent.
		VCRCamList list = Robolectric.buildActivity(VCRCamList.class, next).setup().get();
		ShadowLooper.idleMainLooper();

		System.out.println("Screen: " + ((TextView) list.findViewById(R.id.actionbar_title)).getText());
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is a map, read here by its NAME and FULLURL keys.
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			System.out.println("Camera: " + row.get("NAME") + " " + row.get("FULLURL"));
		}

		View root = list.getWindow().getDecorView();
		// Sized from the decor view as laid out by setup; the native graphics mode makes the
		// drawing produce real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}
}
