package app.text;

import a.b.h.g.Ca;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shared string-building helpers.
 */
public class TextHelper {

    /**
     * Equivalent to {@code sb.append(ca.i()).toString()}
     */
    public static String appendToBuilder(Ca ca, StringBuilder sb) {
        // Appends to the caller's builder, so the returned string includes anything already in it.
        sb.append(ca.i());
        return sb.toString();
    }

    /**
     * Equivalent to {@code prefix + obj}
     */
    public static String concat(String prefix, Object obj) {
        return prefix + obj;
    }

    /**
     * Equivalent to {@code prefix + obj + suffix}
     */
    public static String concat3(String prefix, Object obj, String suffix) {
        return prefix + obj + suffix;
    }

    /**
     * Equivalent to {@code prefix + str}
     */
    public static String concat2(String prefix, String str) {
        return prefix + str;
    }

    /**
     * Equivalent to {@code sb.append(parser.getPositionDescription()).append(suffix).toString()}
     */
    public static String appendPosition(XmlPullParser parser, StringBuilder sb, String suffix) {
        // Adds to and returns the caller's builder contents, so repeated calls on one builder
        // accumulate.
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Equivalent to {@code new StringBuilder(prefix)}
     * @return {@code new StringBuilder(prefix)}
     */
    public static StringBuilder newBuilder(String prefix) {
        // A null prefix is appended as the text "null" rather than throwing.
        return new StringBuilder().append(prefix);
    }

    /**
     * Equivalent to {@code Log.v(tag, prefix + value)}
     */
    public static void logVerbose(String prefix, Object value, String tag) {
        // The message is concatenated before the call, even when verbose logging is off.
        Log.v(tag, prefix + value);
    }
}
