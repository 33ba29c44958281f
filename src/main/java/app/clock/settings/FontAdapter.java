/*
 * Shows each font file name in the selection list drawn in its own font. The base adapter builds
 * the row, then the typeface is loaded from the preference's settings by position and the size is
 * fixed to the default clock size. Positions in the list must line up with settings.fontFiles.
 */
package app.clock.settings;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrotro.floatingclock.ClockPreviewPreference;

import java.util.List;

/**
 * ArrayAdapter used in the font selection dialog.
 * Displays each font name rendered in its own typeface.
 */
public class FontAdapter extends ArrayAdapter<String> {

    public final ClockPreviewPreference preference;

    public FontAdapter(ClockPreviewPreference preference, Context context, int layoutId, List<String> objects) {
        super(context, layoutId, objects);
        this.preference = preference;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // The typeface is loaded again each time a row is bound. A position past fontFiles falls
        // back to the default typeface.
        textView.setTypeface(preference.settings.loadFontByIndex(position));
        // Pixel units are used because defaultTextSize is computed in screen pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ClockPreferences.defaultTextSize);
        return textView;
    }
}
