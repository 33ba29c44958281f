/*
 * Launches MainActivity in a new task when the stored auto-start setting is on, and does nothing
 * otherwise.
 */
package com.evrotro.floatingclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.clock.settings.ClockPreferences;

public class ServiceStarter extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ClockPreferences settings = ClockPreferences.getInstance(context);
		if (settings.isAutoStartAfterBoot()) {
			Intent startIntent = new Intent(context, MainActivity.class);
			// Needed because the activity is started from a receiver's context rather than an
			// activity.
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startIntent);
		}
	}
}
