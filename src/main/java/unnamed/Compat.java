package unnamed;

import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Compat {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** Trace.TRACE_TAG_APP, once looked up. */
    public static long traceTagApp;

    /** Trace.isTagEnabled, once looked up; null before. */
    public static Method isTagEnabledMethod;

    private Compat() {}

    /** Logs that [name] could not be called by reflection. */
    public static void logReflectionFailure(String name, Exception e) {
        Log.v("Trace", "Unable to call " + name + " via reflection", e);
    }

    /** The name as a trace section takes it: at most 127 characters. */
    public static String truncateSectionName(String name) {
        return name.length() <= 127 ? name : name.substring(0, 127);
    }

    /**
     * The {@code <font>} entries of a {@code <font-family>} XML; null when there is no
     * font-family tag.
     */
    public static List<FontEntry> readFontFamily(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
        int type;
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
        if (type != XmlPullParser.START_TAG || !"font-family".equals(parser.getName())) {
            return null;
        }
        List<FontEntry> entries = new ArrayList<>();
        AttributeSet attributes = Xml.asAttributeSet(parser);
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG && "font".equals(parser.getName())) {
                int font = attributes.getAttributeResourceValue(ANDROID_NS, "font", 0);
                if (font != 0) {
                    entries.add(new FontEntry(font,
                            attributes.getAttributeIntValue(ANDROID_NS, "fontWeight", 400),
                            attributes.getAttributeIntValue(ANDROID_NS, "fontStyle", 0) == 1));
                }
            }
        }
        return entries;
    }
}
