/*
 * Starts the push service on receiving a broadcast, but only when the notificationsPref preference
 * is true; it counts as false when unset.
 */
package com.jalnorex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VCRBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("notificationsPref", false)) {
            VCRPushService.actionStart(context);
        }
    }
}
