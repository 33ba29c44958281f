/*
 * Tests the settings screen under Robolectric: the overlay-permission flow from first launch,
 * hiding the clock while settings are open and showing it with new settings on pause, action list
 * summaries, the preview's seek bars, colour and font dialogs, reset, share and exit. The helpers
 * call preference listeners directly and idle the main looper after each step so posted work and
 * dialogs settle before assertions.
 */
package com.evrotro.floatingclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.clock.settings.ClockPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ClockSettingsActivityTest extends ClockTestBase {

    ActivityController<ClockSettingsActivity> openSettings() {
        ActivityController<ClockSettingsActivity> controller =
                Robolectric.buildActivity(ClockSettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    Preference pref(ClockSettingsActivity activity, String key) {
        // Preferences are looked up by key in the activity's own fragment.
        return activity.preferenceFragment.findPreference(key);
    }

    void click(ClockSettingsActivity activity, String key) {
        Preference preference = pref(activity, key);
        // The click listener is called directly instead of through the list view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean choose(ListPreference list, String value) {
        // Returns the change listener's verdict; false means the framework does not persist the
        // value itself.
        return list.getOnPreferenceChangeListener().onPreferenceChange(list, value);
    }

    void clickOk(AlertDialog dialog) {
        // Clicks the positive button, then idles so the work it posts runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutPermissionSettingsAskForItAndStartHiddenClock() {
        // Without overlay permission MainActivity finishes, starts no service and opens settings
        // instead.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ClockSettingsActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<ClockSettingsActivity> controller = openSettings();
        ClockSettingsActivity activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        clickOk(dialog);
        // Confirming the dialog opens the overlay permission screen for this package, with request
        // code 1.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.evrotro.floatingclock", request.intent.getDataString());
        assertEquals(1, request.requestCode);

        // A cancelled result while still without permission starts nothing; after the grant an OK
        // result starts the service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        // The hide extra keeps the window hidden while settings are still in front.
        assertTrue(start.getBooleanExtra("hide", false));
        ClockService service = startService(start);
        assertFalse(service.isWindowShown());

        // Leaving settings shows the clock and finishes the activity.
        controller.pause();
        assertTrue(service.isWindowShown());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsScreenHidesWindowAndShowsItWithNewSettingsOnPause() {
        ClockService service = startFromLauncher();
        ActivityController<ClockSettingsActivity> controller = openSettings();
        ClockSettingsActivity activity = controller.get();
        // Opening settings hides a running clock; with permission already granted no dialog
        // appears.
        assertFalse(service.isWindowShown());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String[] switches = {"24_hour_format", "display_seconds", "display_date", "display_month_name"};
        for (String key : switches)
            ((SwitchPreference) pref(activity, key)).setChecked(true);
        ((SwitchPreference) pref(activity, "auto_start_after_boot")).setChecked(false);
        // Switches write through to the stored settings at once, before pause.
        assertFalse(activity.settings.isAutoStartAfterBoot());

        controller.pause();
        assertTrue(service.isWindowShown());
        ClockView view = service.clockView;
        assertTrue(view.is24HourFormat && view.displaySeconds && view.displayDate && view.displayMonthName);
        // With 24-hour format and seconds on, the clock text is HH:mm:ss, 8 characters.
        assertEquals(8, view.getCurrentClockString().length());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionListsShowChosenEntryAndVersionRowShowsVersionName() {
        ClockSettingsActivity activity = openSettings().get();
        ListPreference click = (ListPreference) pref(activity, "click_action");
        ListPreference longTouch = (ListPreference) pref(activity, "long_touch_action");
        assertEquals("Transparency 50%", click.getSummary().toString());
        assertEquals("Open settings", longTouch.getSummary().toString());

        // The listener stores the value and updates the summary itself, hence the false return.
        assertFalse(choose(click, "transparency_20"));
        assertEquals("transparency_20", activity.settings.getClickAction());
        assertEquals("Transparency 20%", click.getSummary().toString());
        assertFalse(choose(longTouch, "hide"));
        assertEquals("hide", activity.settings.getLongTouchAction());
        assertEquals("Hide the clock", longTouch.getSummary().toString());

        assertEquals("1.0", pref(activity, "app_version").getSummary().toString());
    }

    @Test
    public void previewSeekBarsStoreSizesAndRedraw() {
        ClockSettingsActivity activity = openSettings().get();
        ClockPreviewPreference preview = activity.previewPreference;
        ClockView clock = preview.getClockView();
        assertNotNull(clock);
        // The size bar starts at the progress that textSizeToProgress maps the default size to.
        assertEquals(preview.textSizeToProgress(ClockPreferences.defaultTextSize), preview.textSizeBar.getProgress());

        // Progress 100 maps to maxTextSize, which is stored and applied to the preview's paint at
        // once.
        preview.textSizeBar.setProgress(100);
        assertEquals(preview.maxTextSize, activity.settings.getTextSize());
        assertEquals(preview.maxTextSize, clock.textPaint.getTextSize(), 0.01f);
        // The rounding keeps its progress against the new clock height.
        assertEquals(clock.getPreferredHeight() / 2 * preview.roundBar.getProgress() / 100,
                activity.settings.getRectRound());

        preview.marginBar.setProgress(0);
        assertEquals(preview.minMargin, activity.settings.getMargin());
        // The stored rounding is preferred height / 2 * progress / 100 in integer math, e.g.
        // height 81 at progress 100 gives 40; the view's corner radius follows.
        preview.roundBar.setProgress(100);
        assertEquals(clock.getPreferredHeight() / 2, activity.settings.getRectRound());
        assertEquals(clock.getPreferredHeight() / 2, clock.cornerRadius, 0.01f);
    }

    @Test
    public void colourButtonsOpenPickerAtStoredColourAndStoreThePick() {
        ClockSettingsActivity activity = openSettings().get();
        ClockPreviewPreference preview = activity.previewPreference;
        preview.textColorButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker edits the colour as #AARRGGBB text built from the stored alpha and RGB.
        EditText colour = dialog.findViewById(android.R.id.edit);
        assertEquals("#FFFFFFFF", colour.getText().toString());
        colour.setText("#80FF0000");
        clickOk(dialog);
        // The pick is split into alpha and colour: #80FF0000 gives alpha 0x80 = 128 and colour
        // 0xFF0000, and the preview paint takes both.
        assertEquals(128, activity.settings.getTextAlpha());
        assertEquals(0xFF0000, activity.settings.getTextColor());
        assertEquals(128, preview.getClockView().textPaint.getAlpha());
        assertEquals(0xFF0000, preview.getClockView().textPaint.getColor() & 0xFFFFFF);

        preview.rectColorButton.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        colour = dialog.findViewById(android.R.id.edit);
        assertEquals("#80000000", colour.getText().toString());
        // Text that is not a colour leaves the stored values as the dialog showed them: alpha 128
        // and an opaque black colour.
        colour.setText("no colour");
        clickOk(dialog);
        assertEquals(128, activity.settings.getRectAlpha());
        assertEquals(0xFF000000, activity.settings.getRectColor());
    }

    @Test
    public void fontDialogListsAssetFontsInTheirTypefaceAndStoresChoice() {
        ClockSettingsActivity activity = openSettings().get();
        // A stored font that does not exist still leaves the asset fonts listed.
        activity.settings.setTextFont("missing.ttf");
        ClockPreviewPreference preview = activity.previewPreference;
        preview.fontButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        assertEquals(1, adapter.getCount());
        TextView row = (TextView) adapter.getView(0, null, dialog.getListView());
        // Each row previews the current clock text in that font's own typeface.
        assertEquals(preview.getClockView().getCurrentClockString(), row.getText().toString());
        assertNotSame(Typeface.DEFAULT, row.getTypeface());

        // Picking a row stores its file name and dismisses the dialog.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("Baloo-Regular-Number.ttf", activity.settings.getTextFont());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resetRestoresDefaultsAndRefreshesScreen() {
        ClockSettingsActivity activity = openSettings().get();
        ClockPreviewPreference preview = activity.previewPreference;
        ListPreference click = (ListPreference) pref(activity, "click_action");
        choose(click, "exit");
        ((SwitchPreference) pref(activity, "auto_start_after_boot")).setChecked(false);
        preview.textSizeBar.setProgress(100);
        activity.settings.setTextAlpha(10);

        // Reset asks for confirmation first; the defaults are written only after OK.
        click(activity, "reset_default_values");
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ClockPreferences.defaultTextSize, activity.settings.getTextSize());
        assertEquals(ClockPreferences.defaultTextAlpha, activity.settings.getTextAlpha());
        assertEquals("transparency_50", activity.settings.getClickAction());
        // Besides the stored values, the list summary, the switch, the preview paint and the size
        // bar are all refreshed from the defaults.
        assertEquals("Transparency 50%", click.getSummary().toString());
        assertTrue(((SwitchPreference) pref(activity, "auto_start_after_boot")).isChecked());
        assertEquals(ClockPreferences.defaultTextSize, preview.getClockView().textPaint.getTextSize(), 0.01f);
        assertEquals(preview.textSizeToProgress(ClockPreferences.defaultTextSize), preview.textSizeBar.getProgress());
    }

    @Test
    public void shareOpensChooserWithStoreLink() {
        ClockSettingsActivity activity = openSettings().get();
        click(activity, "share");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share text goes out as a plain-text ACTION_SEND wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("http://play.google.com/store/apps/details?id=com.evrotro.floatingclock",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exitRowStopsRunningServiceAndCloses() {
        ClockSettingsActivity activity = openSettings().get();
        // With no service running, exit only closes the screen.
        click(activity, "exit");
        assertTrue(activity.isFinishing());

        ClockService service = startFromLauncher();
        activity = openSettings().get();
        // With the service running, exit also makes it stop itself.
        click(activity, "exit");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }
}
