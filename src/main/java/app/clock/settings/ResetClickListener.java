/*
 * On confirmation, writes every default value and refreshes the values shown on the settings
 * screen. If a preview clock exists, it also reloads the clock from settings, redraws it and
 * resyncs the seek bars.
 */
package app.clock.settings;

import android.content.DialogInterface;

import com.evrotro.floatingclock.ClockSettingsActivity;
import com.evrotro.floatingclock.ClockView;

/**
 * Dialog listener that resets all settings to their defaults.
 */
public class ResetClickListener implements DialogInterface.OnClickListener {

    public final ClockSettingsActivity activity;

    public ResetClickListener(ClockSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.settings.resetDefaults();
        activity.refreshPreferenceValues();
        ClockView clockView = activity.previewPreference.getClockView();
        // Without a preview clock, only the stored settings and the preference values are updated.
        if (clockView != null) {
            clockView.loadSettings();
            clockView.redraw();
            activity.previewPreference.updateSeekBars();
        }
    }
}
