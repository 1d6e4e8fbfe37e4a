/*
 * Checks the preferences screen against the stored settings and the push service. Opening the
 * screen from the camera list stores the device ID, and toggling alerts starts and stops the
 * service with an action. The delay list shows its entry as its summary, and a boot broadcast
 * starts the service only when the alerts flag is set.
 */
package com.jalnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void alertsSwitchStartsAndStopsTheServiceAndDelayShowsItsEntry() {
		// The value given to ANDROID_ID here is the one the preferences screen is expected to copy
		// into "deviceID".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "cafe01");
		VCRCamList list = Robolectric.setupActivity(VCRCamList.class);
		// Menu item 13 of the camera list starts the preferences activity; Robolectric only
		// records that start, so the next line builds the activity from the recorded intent.
		shadowOf(list).clickMenuItem(13);
		VCRPreferences prefs = Robolectric.buildActivity(VCRPreferences.class, shadowOf(list).getNextStartedActivity()).setup().get();
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("cafe01", stored.getString("deviceID", null));

		CheckBoxPreference alerts = (CheckBoxPreference) prefs.findPreference("notificationsPref");
		alerts.setChecked(true);
		// Each toggle records a service start whose intent carries the action, ipcam.START when
		// checked and ipcam.STOP when cleared.
		assertEquals("ipcam.START", shadowOf(app).getNextStartedService().getAction());
		alerts.setChecked(false);
		assertEquals("ipcam.STOP", shadowOf(app).getNextStartedService().getAction());

		ListPreference delay = (ListPreference) prefs.findPreference("noteDelayPref");
		// The values are seconds: "300" is shown as "5 minutes".
		delay.setValue("300");
		assertEquals("5 minutes", delay.getSummary());
	}

	@Test
	public void bootStartsTheServiceOnlyWhenAlertsAreOn() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric queues broadcast delivery on the main looper, so the boot receiver runs only
		// once the looper is idled.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationsPref", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(VCRPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
