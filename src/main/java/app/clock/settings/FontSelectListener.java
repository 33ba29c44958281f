/*
 * Handles a tap in the font list dialog. It closes the dialog, maps the tapped index to a file
 * name through settings.fontFiles, saves it as the text font, then reloads and redraws the preview
 * clock. The dialog's item order must match fontFiles.
 */
package app.clock.settings;

import android.content.DialogInterface;

import com.evrotro.floatingclock.ClockPreviewPreference;

/**
 * Listener for font selection in the font list dialog.
 */
public class FontSelectListener implements DialogInterface.OnClickListener {

    public final ClockPreviewPreference preference;

    public FontSelectListener(ClockPreviewPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ClockPreferences settings = preference.settings;
        String fontFile = settings.fontFiles[which];
        settings.setTextFont(fontFile);
        preference.clockView.loadSettings();
        preference.clockView.redraw();
    }
}
