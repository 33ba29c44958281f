package com.evrotro.floatingclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import app.clock.settings.ClockPreferences;
import app.clock.settings.FontAdapter;
import app.clock.settings.FontSelectListener;
import app.clock.settings.RectColorListener;
import app.clock.settings.TextColorListener;

import d.a.b.i;

import java.util.ArrayList;
import java.util.List;

/**
 * Preference showing a clock preview with controls for text size, margin, corner rounding, colors and font
 */

public class ClockPreviewPreference extends Preference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
    public Button textColorButton;
    public Button rectColorButton;
    public Button fontButton;

    public ClockPreferences settings;
    public ClockView clockView;
    /**
     * Sizes are in px, converted once when the preference is built, so every progress mapping
     * below works in px.
     */
    public int minTextSize = dpToPx(10);
    public int maxTextSize = dpToPx(100);
    public SeekBar textSizeBar;
    public int minMargin = dpToPx(1);
    public int maxMargin = dpToPx(50);
    public SeekBar roundBar;
    public SeekBar marginBar;
    public int clockHalfHeight;
    public boolean ignoreProgress;
    public ClockSettingsActivity settingsActivity;

    public ClockPreviewPreference(Context context)
    {
        super(context);
        setLayoutResource(R.layout.clock_preview_layout);
    }

    public ClockPreviewPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayoutResource(R.layout.clock_preview_layout);
    }

    /**
     * Converts dp to px
     *
     * @param dp dp value to convert
     * @return converted px value
     */
    public final int dpToPx(int dp)
    {
        return (int)((dp * Resources.getSystem().getDisplayMetrics().density) + 0.5);
    }

    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);

        settings = ClockPreferences.instance;
        clockView = view.findViewById(R.id.clock_view);

        textSizeBar = view.findViewById(R.id.text_size_bar);
        marginBar = view.findViewById(R.id.margin_bar);
        roundBar = view.findViewById(R.id.round_bar);
        // Bars are filled before the listeners are attached, and updateSeekBars also mutes them,
        // so loading stored values never writes converted values back.
        updateSeekBars();
        ignoreProgress = false;
        textSizeBar.setOnSeekBarChangeListener(this);
        marginBar.setOnSeekBarChangeListener(this);
        roundBar.setOnSeekBarChangeListener(this);

        textColorButton = view.findViewById(R.id.text_color_btn);
        textColorButton.setOnClickListener(this);
        rectColorButton = view.findViewById(R.id.rect_color_btn);
        rectColorButton.setOnClickListener(this);
        fontButton = view.findViewById(R.id.font_btn);
        fontButton.setOnClickListener(this);
    }

    public ClockView getClockView()
    {
        return clockView;
    }

    public void setSettingsActivity(ClockSettingsActivity settingsActivity)
    {
        this.settingsActivity = settingsActivity;
    }

    /**
     * Converts progress to margin value
     *
     * @param progress progress
     * @return margin value
     */
    public int progressToMargin(int progress)
    {
        return minMargin + ((maxMargin - minMargin) * progress / 100);
    }

    /**
     * Converts a margin value to its progress equivalent
     *
     * @param data margin value
     * @return progress correspondent to particular margin value
     */
    public int marginToProgress(int data)
    {
        return (data - minMargin) * 100 / (maxMargin - minMargin);
    }

    /**
     * Converts progress to text size
     *
     * @param progress progress value
     * @return text size
     */
    public int progressToTextSize(int progress)
    {
        return minTextSize + ((maxTextSize - minTextSize) * progress / 100);
    }

    /**
     * Converts text size to its equivalent progress
     *
     * @param data text size
     * @return progress correspondent to particular text size
     */
    public int textSizeToProgress(int data)
    {
        return (data - minTextSize) * 100 / (maxTextSize - minTextSize);
    }

    /**
     * Converts a radius value in px to its progress equivalent
     *
     * @param data radius in px
     * @return progress equivalent for the radius value
     */
    public int roundToProgress(int data)
    {
        return data * 100 / clockHalfHeight;
    }

    /**
     * Converts progress to px radius for clock panel
     *
     * @param progress progress to convert
     * @return radius in px
     */
    public int progressToRound(int progress)
    {
        return clockHalfHeight * progress / 100;
    }

    /**
     * Updates seekbars based on current settings
     */
    public void updateSeekBars()
    {
        ignoreProgress = true;

        textSizeBar.setProgress(textSizeToProgress(settings.getTextSize()));
        marginBar.setProgress(marginToProgress(settings.getMargin()));
        // Must run before roundToProgress, which divides by it.
        clockHalfHeight = clockView.getPreferredHeight() / 2;
        roundBar.setProgress(roundToProgress(settings.getRectRound()));

        ignoreProgress = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (ignoreProgress)
        {
            return;
        }

        // Adjust clock panel attributes
        if (textSizeBar == seekBar)
        {
            settings.setTextSize(progressToTextSize(progress));
        }
        else if (marginBar == seekBar)
        {
            settings.setMargin(progressToMargin(progress));
        }
        else if (roundBar == seekBar)
        {
            settings.setRectRound(progressToRound(progress));
        }

        // Reload settings into the sample
        clockView.loadSettings();
        if (textSizeBar == seekBar || marginBar == seekBar)
        {
            clockHalfHeight = clockView.getPreferredHeight() / 2;
            settings.setRectRound(progressToRound(roundBar.getProgress()));
            clockView.setRectRound(settings.getRectRound());
        }
        clockView.redraw();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Need to implement to support interface - nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Need to implement to support interface - nothing to do
    }

    /**
     * Handles click events of text color, rectangle color and font buttons
     *
     * @param v the button clicked
     */
    @Override
    public void onClick(View v)
    {
        // Handle action depending on button pressed
        if (textColorButton == v)
        {
            // Packs alpha into the top byte and RGB into the low 24 bits: alpha 0x80 with color
            // 0x123456 gives 0x80123456.
            int dlgColor = (settings.getTextAlpha() & 0xff) << 24 | settings.getTextColor() & 0xFFFFFF;
            // settingsActivity is the dialog context and must be set through setSettingsActivity
            // before any click.
            i.a_2 dlgBuilder = new i.a_2(settingsActivity);
            dlgBuilder.b = dlgColor;
            dlgBuilder.c = true;
            dlgBuilder.d = true;
            dlgBuilder.g = true;
            dlgBuilder.h = true;
            dlgBuilder.a().a(new TextColorListener(this));
        }
        else if (rectColorButton == v)
        {
            int dlgRectColor = (settings.getRectAlpha() & 0xff) << 24 | settings.getRectColor() & 0xFFFFFF;
            i.a_2 dlgRectBuilder = new i.a_2(settingsActivity);
            dlgRectBuilder.b = dlgRectColor;
            dlgRectBuilder.c = true;
            dlgRectBuilder.d = true;
            dlgRectBuilder.g = true;
            dlgRectBuilder.h = true;
            dlgRectBuilder.a().a(new RectColorListener(this));
        }
        else if (fontButton == v)
        {
            // The list holds one entry per entry of fontFiles, each the same current clock string;
            // how each row is drawn is left to FontAdapter.
            List<String> dlgList = new ArrayList<>();

            // One sample of the current clock string per font
            String dlgInput = clockView.getCurrentClockString();
            for (int i = 0; i < settings.fontFiles.length; i++)
            {
                dlgList.add(dlgInput);
            }
            FontAdapter adapter = new FontAdapter(this, this.getContext(), android.R.layout.simple_list_item_1, dlgList);

            // Show the font list; a selection is handled by FontSelectListener
            AlertDialog.Builder dlgFontBuilder = new AlertDialog.Builder(settingsActivity);
            // A checked index of -1 opens the list with no row preselected.
            dlgFontBuilder.setSingleChoiceItems(adapter, -1, new FontSelectListener(this));
            dlgFontBuilder.create().show();
        }
    }
}
