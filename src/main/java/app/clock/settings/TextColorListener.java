/*
 * Takes an ARGB color from the picker callback and splits it into text alpha and 24-bit text
 * color, then reloads and redraws the preview clock. For example, 0xCCFF0000 is stored as alpha
 * 204 and color 0xFF0000.
 */
package app.clock.settings;

import com.evrotro.floatingclock.ClockPreviewPreference;

/**
 * Listener for text color selection in the color picker dialog.
 */
public class TextColorListener extends d.a.b.i.b_2 {

    public final ClockPreviewPreference preference;

    public TextColorListener(ClockPreviewPreference preference) {
        this.preference = preference;
    }

    @Override
    public void a(int color) {
        ClockPreferences settings = preference.settings;
        settings.setTextAlpha((color >> 24) & 0xFF);
        settings.setTextColor(color & 0xFFFFFF);
        preference.clockView.loadSettings();
        preference.clockView.redraw();
    }
}
