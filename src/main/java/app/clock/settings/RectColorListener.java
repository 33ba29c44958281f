/*
 * Takes an ARGB color from the picker callback and splits it into the background rectangle's alpha
 * and RGB settings. It then reloads and redraws the preview clock.
 */
package app.clock.settings;

import com.evrotro.floatingclock.ClockPreviewPreference;

/**
 * Listener for background color selection in the color picker dialog.
 */
public class RectColorListener extends d.a.b.i.b_2 {

    public final ClockPreviewPreference preference;

    public RectColorListener(ClockPreviewPreference preference) {
        this.preference = preference;
    }

    @Override
    public void a(int color) {
        ClockPreferences settings = preference.settings;
        // For 0x80336699 the shift and mask give 0x80, or 128. The mask removes sign extension
        // from the shift, and the next line stores 0x336699.
        settings.setRectAlpha((color >> 24) & 0xFF);
        settings.setRectColor(color & 0xFFFFFF);
        preference.clockView.loadSettings();
        preference.clockView.redraw();
    }
}
