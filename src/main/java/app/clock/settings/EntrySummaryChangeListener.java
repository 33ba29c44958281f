/*
 * Applies a chosen list value to its ListPreference directly and shows the matching entry label as
 * the summary, with percent signs escaped by the settings activity.
 */
package app.clock.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import com.evrotro.floatingclock.ClockSettingsActivity;

/**
 * Stores the selected ListPreference value and shows its entry as the summary.
 */
public class EntrySummaryChangeListener implements Preference.OnPreferenceChangeListener {

    public final ClockSettingsActivity activity;

    public EntrySummaryChangeListener(ClockSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference pref = (ListPreference) preference;
        pref.setValue(newValue.toString());
        CharSequence entry = pref.getEntry();
        pref.setSummary(activity.escapePercent(entry.toString()));
        // Returning false stops the framework from saving the value again, because setValue above
        // has already stored it.
        return false;
    }
}
