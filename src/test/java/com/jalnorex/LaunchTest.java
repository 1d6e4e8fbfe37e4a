/*
 * Checks app start: after one second of main looper time, the splash screen starts VCRCamList, and
 * a list started with that intent shows the four cameras it holds by default, in order.
 */
package com.jalnorex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void splashOpensCameraListWithSeededCameras() {
		VCRSplashScreen splash = Robolectric.setupActivity(VCRSplashScreen.class);
		// Advancing the looper's clock one second runs the splash screen's delayed start without
		// real waiting.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(VCRCamList.class.getName(), next.getComponent().getClassName());

		VCRCamList list = Robolectric.buildActivity(VCRCamList.class, next).setup().get();
		ListAdapter adapter = list.getListAdapter();
		assertEquals(4, adapter.getCount());
		assertEquals("Road Traffic", ((Map<?, ?>) adapter.getItem(0)).get("NAME"));
		// FULLURL keeps the explicit port of the stored URL.
		assertEquals("http://democams.example:83", ((Map<?, ?>) adapter.getItem(3)).get("FULLURL"));
	}
}
