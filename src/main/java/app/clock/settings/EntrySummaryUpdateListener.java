/*
 * Stores a list preference's new value itself and sets the summary to that value's entry label,
 * escaped by the activity. It returns false so the framework does not persist the value a second
 * time. The body matches EntrySummaryChangeListener's line for line.
 */
package app.clock.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import com.evrotro.floatingclock.ClockSettingsActivity;

/**
 * Stores the selected ListPreference value and shows its entry as the summary.
 * Same behaviour as EntrySummaryChangeListener.
 */
public class EntrySummaryUpdateListener implements Preference.OnPreferenceChangeListener {

    public final ClockSettingsActivity activity;

    public EntrySummaryUpdateListener(ClockSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference pref = (ListPreference) preference;
        pref.setValue(newValue.toString());
        CharSequence entry = pref.getEntry();
        pref.setSummary(activity.escapePercent(entry.toString()));
        return false;
    }
}
