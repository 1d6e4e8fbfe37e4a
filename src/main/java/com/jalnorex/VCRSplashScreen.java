package com.jalnorex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

public class VCRSplashScreen extends Activity {

	/**
	 * This is the delay before the camera list opens.
	 */
	private final int SPLASH_DISPLAY_LENGTH;
	
	public VCRSplashScreen() {
		// At 10 ms the splash screen is shown only briefly.
		SPLASH_DISPLAY_LENGTH = 10; // milliseconds
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.splash);
		/* New Handler to start the next activity after X millisec */
		new Handler().postDelayed(new Runnable() {
			public void run() {
				/* Create an Intent that will start the next Activity. */
				Intent mainIntent = new Intent(VCRSplashScreen.this,
						VCRCamList.class);
				VCRSplashScreen.this.startActivity(mainIntent);
				// Finishing the splash screen keeps it out of the back stack.
				VCRSplashScreen.this.finish();
			}
		}, SPLASH_DISPLAY_LENGTH);
	}
}
