/*
 * Turns battery broadcasts into the battery text shown on the clock. Each intent's level is scaled
 * to a percentage and written to the view as a leading space, the whole number and a percent sign,
 * and then the view is redrawn.
 */
package app.clock.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import app.text.TextHelper;

import com.evrotro.floatingclock.ClockView;

/**
 * BroadcastReceiver for battery level changes.
 * Updates the batteryText in ClockView with the current battery percentage.
 */
public class BatteryReceiver extends BroadcastReceiver {

    public final ClockView view;

    public BatteryReceiver(ClockView view) {
        this.view = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is divided by the scale and multiplied by 100. For example, level 45 on a
        // scale of 50 gives 90.0.
        float percent = (level * 100.0f) / scale;
        // The int cast truncates instead of rounding, so 89.6 is shown as " 89%".
        view.batteryText = TextHelper.newBuilder(" ").append((int) percent).append("%").toString();
        view.redraw();
    }
}
