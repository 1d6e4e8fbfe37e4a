/*
 * Shows the settings screen built from the preferences XML, and each time it is created it stores
 * the device's Android ID under the push service's device-ID key. While the screen is in the
 * foreground, it keeps each list preference's summary showing its chosen label. Switching
 * notifications on or off starts or stops VCRPushService. The change listener is registered in
 * onResume and removed in onPause, so changes are handled only while the screen is visible.
 */
package com.jalnorex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.Window;

public class VCRPreferences extends PreferenceActivity 
							implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	ListPreference mDelayPref;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.list);
      //Get the actionbar
        ((ActionBar) findViewById(R.id.actionbar))
        .setTitle(R.string.app_name);
        addPreferencesFromResource(R.xml.preferences);
        
        // The cast requires the XML to declare noteDelayPref as a ListPreference; VCRPushService
        // parses the same value as a number of seconds.
        mDelayPref = (ListPreference) 
        					getPreferenceScreen().findPreference("noteDelayPref");
        
        SharedPreferences.Editor editor = PreferenceManager
        		                          .getDefaultSharedPreferences(this).edit();
		// VCRPushService.connect reads this value as its MQTT client ID and topic suffix, so it
		// stays at its empty default until this screen has been opened once.
		editor.putString(VCRPushService.PREF_DEVICE_ID, 
						 Secure.getString(VCRPreferences.this.getContentResolver(),
						 Secure.ANDROID_ID));
		editor.commit();

        setTitle(R.string.menu_preferences);
	}
	
    @Override
    protected void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        mDelayPref.setSummary(mDelayPref.getEntry());
        // The summary is refreshed before registering because changes made while paused reached no
        // listener.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister the preference change listener
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, 
										  String key) {
		Preference pref = findPreference(key);
		// findPreference yields null for keys not on this screen, and instanceof is false for
		// null, so those keys fall through to the key check.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		} else if (key.equals("notificationsPref")) {
			boolean notifsOn = sharedPreferences.getBoolean(key, false);
			// Both calls deliver an intent through startService, so the service is created if it
			// is not running.
			if (notifsOn)
				VCRPushService.actionStart(getApplicationContext());
			else
				VCRPushService.actionStop(getApplicationContext());
		}
	}
	
}
