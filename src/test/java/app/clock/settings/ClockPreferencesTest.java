/*
 * Checks the preferences singleton: first-run defaults, reuse of the stored values by a later
 * instance, typed reads and writes through putPref and getPref, and the font list chosen by the
 * static locale flag. Every test starts from a fresh singleton over the Robolectric application.
 */
package app.clock.settings;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClockPreferencesTest {
    Application app;

    @Before
    public void setUp() {
        // Clearing the static singleton keeps one test's object from leaking into the next, since
        // getInstance would otherwise return the earlier instance.
        ClockPreferences.instance = null;
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void defaultsAreWrittenOnFirstRunOnly() {
        ClockPreferences settings = ClockPreferences.getInstance(app);
        assertTrue(settings.prefs.contains("text_size"));
        assertEquals(ClockPreferences.defaultTextSize, settings.getTextSize());
        assertEquals("Baloo-Regular-Number.ttf", settings.getTextFont());
        assertEquals("transparency_50", settings.getClickAction());
        assertEquals("settings", settings.getLongTouchAction());
        assertTrue(settings.isAutoStartAfterBoot());
        assertSame(settings, ClockPreferences.getInstance(app));

        settings.setTextSize(77);
        settings.setMargin(3);
        // A new instance over the same storage keeps 77 and 3, so defaults are written only when
        // text_size is absent, not on every construction.
        ClockPreferences.instance = null;
        ClockPreferences again = ClockPreferences.getInstance(app);
        assertNotSame(settings, again);
        assertEquals(77, again.getTextSize());
        assertEquals(3, again.getMargin());
    }

    @Test
    public void prefsAreReadAndWrittenByType() {
        ClockPreferences settings = ClockPreferences.getInstance(app);
        settings.putPref("b", Boolean.TYPE, true);
        settings.putPref("f", Float.class, 1.5f);
        settings.putPref("i", Integer.TYPE, 7);
        settings.putPref("l", Long.class, 1L << 40);
        settings.putPref("s", String.class, "text");
        // A type outside the handled ones is stored by its string form, which is why it reads back
        // as "built" through String.class.
        settings.putPref("o", StringBuilder.class, new StringBuilder("built"));
        assertEquals(true, settings.getPref("b", Boolean.class, false));
        assertEquals(1.5f, settings.getPref("f", Float.TYPE, 0f));
        assertEquals(7, settings.getPref("i", Integer.class, 0));
        assertEquals(1L << 40, settings.getPref("l", Long.TYPE, 0L));
        assertEquals("text", settings.getPref("s", String.class, ""));
        assertEquals("built", settings.getPref("o", String.class, ""));
        assertEquals(9, settings.getPref("missing", Integer.class, 9));
        // A missing key returns the default converted to the requested type, so the Integer 5
        // comes back as "5".
        assertEquals("5", settings.getPref("missing", String.class, 5));
        assertThrows(ClassCastException.class, () -> settings.getPref("s", Integer.class, 0));
    }

    @Test
    public void fontsComeFromTheLocaleFolderAndFallBackToDefault() {
        ClockPreferences settings = ClockPreferences.getInstance(app);
        assertArrayEquals(new String[] {"Baloo-Regular-Number.ttf"}, settings.fontFiles);
        assertNotSame(Typeface.DEFAULT, settings.loadFont("Baloo-Regular-Number.ttf"));
        assertSame(Typeface.DEFAULT, settings.loadFont("missing.ttf"));
        // Only index 0 exists in the one-entry list, so index 1 falls back to the default typeface
        // just like a missing file name.
        assertSame(Typeface.DEFAULT, settings.loadFontByIndex(1));

        // isKorean is static, so it is saved and restored in finally to keep other tests on the
        // default font folder.
        boolean korean = ClockPreferences.isKorean;
        ClockPreferences.isKorean = true;
        try {
            assertArrayEquals(new String[] {"Jua-Regular-Number.ttf"}, new ClockPreferences(app).fontFiles);
        } finally {
            ClockPreferences.isKorean = korean;
        }
    }
}
