/*
 * Exercises the string helpers: concatenation, a builder seeded with null, appending to a caller's
 * builder, parser position text and verbose logging captured by Robolectric's log shadow.
 */
package app.text;

import static org.junit.Assert.*;

import a.b.h.g.Ca;

import android.util.Log;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class TextHelperTest {
    @Test
    public void buildsStrings() throws Exception {
        assertEquals("a1", TextHelper.concat("a", 1));
        assertEquals("a1b", TextHelper.concat3("a", 1, "b"));
        assertEquals("ab", TextHelper.concat2("a", "b"));
        // A null seed becomes the text "null", as String.valueOf would give.
        assertEquals("null!", TextHelper.newBuilder(null).append('!').toString());

        StringBuilder sb = new StringBuilder("x:");
        assertEquals("x:" + new Ca().i(), TextHelper.appendToBuilder(new Ca(), sb));

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<a/>"));
        parser.next();
        sb = new StringBuilder("at ");
        String first = TextHelper.appendPosition(parser, sb, ";");
        assertEquals("at " + parser.getPositionDescription() + ";", first);
        // The same builder is reused, so the second call returns the first result plus another
        // position and separator.
        assertEquals(first + parser.getPositionDescription() + ";", TextHelper.appendPosition(parser, sb, ";"));

        TextHelper.logVerbose("level ", 5, "Clock");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Clock").get(0);
        assertEquals(Log.VERBOSE, item.type);
        // The message is the two parts joined with no separator between them.
        assertEquals("level 5", item.msg);
    }
}
