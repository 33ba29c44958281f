/*
 * Launcher entry that decides what to do with the clock service and always finishes without a
 * screen of its own. An "action_stop" intent stops the service. With overlay permission it starts
 * the service, or, if the service is already running, opens settings when the window is visible
 * and shows the window otherwise. Without permission it opens ClockSettingsActivity.
 */
package com.evrotro.floatingclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null && "action_stop".equals(intent.getAction())) {
			stopClockService();
			finish();
			return;
		}

		if (hasOverlayPermission()) {
			// A null static instance is taken to mean the service is not running.
			if (ClockService.instance == null) {
				startClockService();
			} else {
				ClockService instance = ClockService.instance;
				if (instance.isWindowShown())
					instance.openSettings();
				else
					instance.showWindow();
			}

		} else {
			// show settings activity
			Intent activityIntent = new Intent(this, ClockSettingsActivity.class);
			startActivity(activityIntent);
		}
		finish();
	}

	public boolean hasOverlayPermission() {
		return Settings.canDrawOverlays(this);
	}

	public void startClockService() {
		Intent intent = new Intent(this, ClockService.class);
		intent.setAction("action_start");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
	}

	public void stopClockService() {
		Intent intent = new Intent(this, ClockService.class);
		intent.setAction("action_stop");
		stopService(intent);
	}
}
