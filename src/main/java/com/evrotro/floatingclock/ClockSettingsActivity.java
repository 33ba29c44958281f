/*
 * Hosts the clock's settings screen as a preference fragment and wires its share, reset, exit,
 * action-list and auto-start entries to handlers. onCreate loads the shared ClockPreferences and
 * attaches the fragment. onResume looks up the preferences, fills in their values and starts the
 * preview's timer, and onPause undoes that. The floating clock window is hidden while this screen
 * is in front and shown again when it leaves. Without overlay permission a dialog is raised on
 * each resume, and a result with request code 1 starts the clock service once permission exists.
 */
package com.evrotro.floatingclock;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.app.ShareCompat;

import app.clock.settings.ClockPreferences;
import app.clock.settings.EntrySummaryChangeListener;
import app.clock.settings.EntrySummaryUpdateListener;
import app.clock.settings.OverlayPermissionListener;
import app.clock.settings.ResetClickListener;

public class ClockSettingsActivity extends PreferenceActivity
		implements Preference.OnPreferenceClickListener {
	public SettingsFragment preferenceFragment;
	public ClockPreviewPreference previewPreference;
	public ClockPreferences settings;
	public SwitchPreference autoStartPreference;
	public ListPreference clickActionPreference;
	public ListPreference longTouchPreference;

	@Override
	public void onPause() {
		super.onPause();
		if (ClockService.instance != null)
			ClockService.instance.showWindow();
		if (previewPreference.getClockView() != null)
			previewPreference.getClockView().stopTimer();

		if (hasOverlayPermission()) {
			finish();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if ("share".equals(key)) {
			ShareCompat.IntentBuilder.from(this)
					.setType("text/plain")
					.setText("http://play.google.com/store/apps/details?id=" + getPackageName())
					.startChooser();
		} else if ("reset_default_values".equals(key)) {
			(new AlertDialog.Builder(this))
					.setTitle(getString(R.string.reset_dlg_title))
					.setMessage(getString(R.string.reset_dlg_message))
					.setPositiveButton(android.R.string.yes, new ResetClickListener(this))
					.setNegativeButton(android.R.string.no, null)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.create().show();
		} else if ("exit".equals(key)) {
			// The service may not be running, so its static instance is checked before stopping
			// it.
			if (ClockService.instance != null) {
				ClockService.instance.stopService();
			}
			finish();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ClockService.instance != null)
			ClockService.instance.hideWindow();


		preferenceFragment.findPreference("share").setOnPreferenceClickListener(this);
		preferenceFragment.findPreference("reset_default_values").setOnPreferenceClickListener(this);
		preferenceFragment.findPreference("exit").setOnPreferenceClickListener(this);

		// A failed version lookup only leaves the version summary unchanged.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			preferenceFragment.findPreference("app_version")
					.setSummary(packageInfo.versionName);
		} catch (Exception ex) {
			// ignore
		}

		clickActionPreference = (ListPreference) preferenceFragment.findPreference("click_action");
		clickActionPreference.setOnPreferenceChangeListener(new EntrySummaryChangeListener(this));

		longTouchPreference = (ListPreference) preferenceFragment.findPreference("long_touch_action");
		longTouchPreference.setOnPreferenceChangeListener(new EntrySummaryUpdateListener(this));

		autoStartPreference = (SwitchPreference)
				preferenceFragment.findPreference("auto_start_after_boot");

		// Must follow the three assignments above, since it reads clickActionPreference,
		// longTouchPreference and autoStartPreference.
		refreshPreferenceValues();

		previewPreference = (ClockPreviewPreference) preferenceFragment.findPreference("clock_preview");
		previewPreference.setSettingsActivity(this);
		if (previewPreference.getClockView() != null)
			previewPreference.getClockView().startTimer();

		if (!hasOverlayPermission())
			showPermissionDialog();
	}

	/**
	 * ListPreference formats its summary with String.format, so a literal percent sign is doubled:
	 * "50%" becomes "50%%" and is shown as "50%".
	 */
	public String escapePercent(String str) {
		if (str.indexOf('%') >= 0)
			return str.replace("%", "%%");
		return str;
	}

	public boolean hasOverlayPermission() {
		return Settings.canDrawOverlays(this);
	}

	/**
	 * Copies the stored values into the widgets and shows each list's chosen entry as its summary.
	 * getEntry returns null when the stored value matches no entry, and the toString call would
	 * then fail.
	 */
	public void refreshPreferenceValues() {
		clickActionPreference.setValue(settings.getClickAction());
		clickActionPreference.setSummary(
				escapePercent(clickActionPreference.getEntry().toString()));
		longTouchPreference.setValue(settings.getLongTouchAction());
		longTouchPreference.setSummary(
				escapePercent(longTouchPreference.getEntry().toString()));
		autoStartPreference.setChecked(settings.isAutoStartAfterBoot());
	}

	public void showPermissionDialog() {
		(new AlertDialog.Builder(this))
				.setTitle(getString(R.string.permission_dlg_title))
				.setMessage(getString(R.string.permission_dlg_message))
				.setPositiveButton(android.R.string.ok,
						new OverlayPermissionListener(this))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.create().show();
	}

	/**
	 * Android O and later use startForegroundService, earlier versions plain startService. The
	 * hide extra travels to the service along with the start action.
	 */
	public void startClockService() {
		Intent intent = new Intent(this, ClockService.class);
		intent.setAction("action_start");
		intent.putExtra("hide", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request code 1 is handled here; every other code goes to the superclass.
		if (requestCode == 1) {
			if (hasOverlayPermission()) {
				startClockService();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// settings must be set before onResume, which reads it through refreshPreferenceValues.
		settings = ClockPreferences.getInstance(getApplicationContext());

		preferenceFragment = new SettingsFragment();
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, preferenceFragment)
				.commit();
	}

	/**
	 * Inflates the preference hierarchy from the clock_settings XML resource, whose entries the
	 * activity then finds by key.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.clock_settings);
		}
	}
}
