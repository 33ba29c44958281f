/*
 * Wraps the app's default SharedPreferences as typed getters and setters for the clock's position,
 * text, background rectangle and action settings. Defaults that depend on the screen are computed
 * once, in the static block. The constructor lists the bundled font assets and, on the first run,
 * writes every default through resetDefaults. Every read and write goes through getPref and
 * putPref, which choose the SharedPreferences call from a Class argument, so a key must be read
 * with the same type it was written with. getInstance keeps one shared object.
 */
package app.clock.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.Locale;

/**
 * Shared manager for clock preferences.
 * Reads and writes all settings to SharedPreferences.
 */
public class ClockPreferences {
    /**
     * Set by getInstance on its first call. Later calls return this object whatever context they
     * pass.
     */
    public static ClockPreferences instance;
    public Context context;
    public SharedPreferences prefs;

    // Font folder and files
    public String fontFolder;
    /**
     * Asset names under fontFolder, in the order the asset manager lists them. A position in this
     * array is the index used by loadFontByIndex and by the font list. The array is empty when
     * listing throws.
     */
    public String[] fontFiles;

    // Default values used for reset
    public static int defaultX;
    public static int defaultY;
    public static String defaultFontFile;
    public static int defaultTextSize;
    public static int defaultTextColor;
    public static int defaultTextAlpha;
    public static int defaultMargin;
    public static int defaultRectColor;
    public static int defaultRectRound;
    public static int defaultRectAlpha;

    public static boolean defaultAutoStart = true;
    public static String defaultClickAction = "transparency_50";
    public static String defaultLongTouchAction = "settings";

    // Detect Korean language
    public static boolean isKorean = "ko".equals(Locale.getDefault().getLanguage());

    static {
        // System display metrics describe the whole screen as it is when the class loads, so these
        // defaults do not follow later rotations.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

        defaultX = dm.widthPixels / 10;
        defaultY = dm.heightPixels / 10;
        defaultFontFile = isKorean ? "Jua-Regular-Number.ttf" : "Baloo-Regular-Number.ttf";
        // A tenth of the shorter side. A 1080x2340 screen gives 108 px in either orientation.
        defaultTextSize = (dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels) / 10;
        defaultTextColor = 0xFFFFFFFF;
        defaultTextAlpha = 255;
        // On a density-3.0 screen this is 60 px, and defaultRectRound below is 30 px.
        defaultMargin = dpToPx(20);
        defaultRectColor = 0xFF000000;
        defaultRectRound = dpToPx(10);
        defaultRectAlpha = 128;
    }

    public ClockPreferences(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Initialize font list
        try {
            fontFolder = isKorean ? "fonts_ko" : "fonts";
            fontFiles = context.getAssets().list(fontFolder);
        } catch (IOException e) {
            fontFiles = new String[0];
        }

        // The flag falls back to true, so it reads true only while the key has never been written.
        // It is stored as false before resetDefaults, so the defaults are written only on that
        // first construction.
        boolean isFirstRun = (Boolean) getPref("is_first_run", Boolean.class, Boolean.TRUE);
        if (isFirstRun) {
            putPref("is_first_run", Boolean.class, Boolean.FALSE);
            resetDefaults();
        }
    }

    /**
     * Resets all settings to default values.
     */
    public void resetDefaults() {
        // Clock position (portrait + landscape separately)
        setInitialX(defaultX);
        setInitialY(defaultY);
        // The portrait and landscape slots get the same defaults as the general position, so both
        // orientations start at the same spot.
        setInitialPortraitX(defaultX);
        setInitialPortraitY(defaultY);
        setInitialLandscapeX(defaultX);
        setInitialLandscapeY(defaultY);

        // Visual
        setTextFont(defaultFontFile);
        setTextSize(defaultTextSize);
        setTextColor(defaultTextColor);
        setTextAlpha(defaultTextAlpha);
        setMargin(defaultMargin);
        setRectColor(defaultRectColor);
        setRectRound(defaultRectRound);
        setRectAlpha(defaultRectAlpha);

        // Actions
        putPref("click_action", String.class, defaultClickAction);
        putPref("long_touch_action", String.class, defaultLongTouchAction);
        // There are no setters for these three keys, so they are written directly with the same
        // key strings their getters read.
        putPref("auto_start_after_boot", Boolean.class, defaultAutoStart);
    }

    /**
     * The context given on the first call is the one the shared object keeps for prefs and assets.
     * Later callers get that object whatever context they pass.
     */
    public static ClockPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ClockPreferences(context);
        }
        return instance;
    }

    /**
     * The name is resolved inside fontFolder. Any failure, such as a name missing from that
     * folder, returns the platform default typeface instead of throwing.
     */
    public Typeface loadFont(String name) {
        try {
            return Typeface.createFromAsset(context.getAssets(), fontFolder + "/" + name);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * An index outside fontFiles, which includes every index when the list is empty, is caught
     * here and gives Typeface.DEFAULT.
     */
    public Typeface loadFontByIndex(int idx) {
        try {
            return Typeface.createFromAsset(context.getAssets(), fontFolder + "/" + fontFiles[idx]);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    // ========== Helpers ==========

    public final Object getPref(String key, Class<?> type, Object defaultVal) {
        // Both boxed and primitive class objects match. Any other type, String included, falls
        // through to getString, which calls toString on defaultVal, so that default must be
        // non-null.
        if (Boolean.class == type || Boolean.TYPE == type) {
            return prefs.getBoolean(key, (Boolean) defaultVal);
        }
        if (Float.class == type || Float.TYPE == type) {
            return prefs.getFloat(key, (Float) defaultVal);
        }
        if (Integer.class == type || Integer.TYPE == type) {
            return prefs.getInt(key, (Integer) defaultVal);
        }
        if (Long.class == type || Long.TYPE == type) {
            return prefs.getLong(key, (Long) defaultVal);
        }
        return prefs.getString(key, defaultVal.toString());
    }

    /**
     * Uses the same type tests as getPref, and anything unmatched is stored as value.toString().
     * The value must be an instance of the matching boxed class or the cast throws.
     */
    public final void putPref(String key, Class<?> type, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (Boolean.class != type && Boolean.TYPE != type) {
            if (Float.class != type && Float.TYPE != type) {
                if (Integer.class != type && Integer.TYPE != type) {
                    if (Long.class != type && Long.TYPE != type) {
                        editor.putString(key, value.toString());
                    } else {
                        editor.putLong(key, ((Long) value).longValue());
                    }
                } else {
                    editor.putInt(key, ((Integer) value).intValue());
                }
            } else {
                editor.putFloat(key, ((Float) value).floatValue());
            }
        } else {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        }
        // commit writes synchronously and blocks the calling thread. Each setter is therefore its
        // own disk write, and resetDefaults performs one per key.
        editor.commit();
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel. For example, 20 dp at density
     * 2.625 is 52.5, which becomes 53.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5);
    }

    // ========== Getters / Setters ==========

    // Automatic start after boot
    public boolean isAutoStartAfterBoot() {
        return (Boolean) getPref("auto_start_after_boot", Boolean.class, Boolean.valueOf(defaultAutoStart));
    }

    // Landscape position
    public int getInitialLandscapeX() {
        // Each getter falls back to the matching static default when its key is absent, so reads
        // give sensible values even before resetDefaults has stored anything.
        return (Integer) getPref("initial_landscape_x", Integer.class, Integer.valueOf(defaultX));
    }

    public int getInitialLandscapeY() {
        return (Integer) getPref("initial_landscape_y", Integer.class, Integer.valueOf(defaultY));
    }

    public void setInitialLandscapeX(int value) {
        putPref("initial_landscape_x", Integer.class, Integer.valueOf(value));
    }

    public void setInitialLandscapeY(int value) {
        putPref("initial_landscape_y", Integer.class, Integer.valueOf(value));
    }

    // Portrait position
    public int getInitialPortraitX() {
        return (Integer) getPref("initial_portrait_x", Integer.class, Integer.valueOf(defaultX));
    }

    public int getInitialPortraitY() {
        return (Integer) getPref("initial_portrait_y", Integer.class, Integer.valueOf(defaultY));
    }

    public void setInitialPortraitX(int value) {
        putPref("initial_portrait_x", Integer.class, Integer.valueOf(value));
    }

    public void setInitialPortraitY(int value) {
        putPref("initial_portrait_y", Integer.class, Integer.valueOf(value));
    }

    // General position
    public int getInitialX() {
        return (Integer) getPref("initial_x", Integer.class, Integer.valueOf(defaultX));
    }

    public int getInitialY() {
        return (Integer) getPref("initial_y", Integer.class, Integer.valueOf(defaultY));
    }

    public void setInitialX(int value) {
        putPref("initial_x", Integer.class, Integer.valueOf(value));
    }

    public void setInitialY(int value) {
        putPref("initial_y", Integer.class, Integer.valueOf(value));
    }

    // Actions
    public String getClickAction() {
        return (String) getPref("click_action", String.class, defaultClickAction);
    }

    public String getLongTouchAction() {
        return (String) getPref("long_touch_action", String.class, defaultLongTouchAction);
    }

    // Margin
    public int getMargin() {
        return (Integer) getPref("margin", Integer.class, Integer.valueOf(defaultMargin));
    }

    public void setMargin(int value) {
        putPref("margin", Integer.class, Integer.valueOf(value));
    }

    // Background rectangle
    public int getRectAlpha() {
        // Alpha is kept under its own key, apart from rect_color. The color picker listener stores
        // only the RGB bits in rect_color, while resetDefaults stores the full 0xFF000000 default.
        return (Integer) getPref("rect_alpha", Integer.class, Integer.valueOf(defaultRectAlpha));
    }

    public void setRectAlpha(int value) {
        putPref("rect_alpha", Integer.class, Integer.valueOf(value));
    }

    public int getRectColor() {
        return (Integer) getPref("rect_color", Integer.class, Integer.valueOf(defaultRectColor));
    }

    public void setRectColor(int value) {
        putPref("rect_color", Integer.class, Integer.valueOf(value));
    }

    public int getRectRound() {
        return (Integer) getPref("rect_round", Integer.class, Integer.valueOf(defaultRectRound));
    }

    public void setRectRound(int value) {
        putPref("rect_round", Integer.class, Integer.valueOf(value));
    }

    // Text
    public int getTextAlpha() {
        // Like the rectangle, text alpha and text color are separate keys. The default alpha of
        // 255 is fully opaque.
        return (Integer) getPref("text_alpha", Integer.class, Integer.valueOf(defaultTextAlpha));
    }

    public void setTextAlpha(int value) {
        putPref("text_alpha", Integer.class, Integer.valueOf(value));
    }

    public int getTextColor() {
        return (Integer) getPref("text_color", Integer.class, Integer.valueOf(defaultTextColor));
    }

    public void setTextColor(int value) {
        putPref("text_color", Integer.class, Integer.valueOf(value));
    }

    public String getTextFont() {
        // The stored value is a bare file name. loadFont prefixes it with fontFolder.
        return (String) getPref("text_font", String.class, defaultFontFile);
    }

    public void setTextFont(String fontFile) {
        putPref("text_font", String.class, fontFile);
    }

    public int getTextSize() {
        // The value is in pixels, not sp or dp, because its default comes from raw screen pixels.
        return (Integer) getPref("text_size", Integer.class, Integer.valueOf(defaultTextSize));
    }

    public void setTextSize(int value) {
        putPref("text_size", Integer.class, Integer.valueOf(value));
    }
}
