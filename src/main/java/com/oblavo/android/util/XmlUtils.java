package com.oblavo.android.util;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import roboguice.util.Ln;

public final class XmlUtils {

    /**
     * Only acts when the parser is on a named event. It advances to the END_TAG with the same
     * name and depth, or to END_DOCUMENT. Parse and IO errors are logged and swallowed, leaving the parser
     * where it failed.
     */
    public static void skipSubtree(XmlPullParser parser) {
        String tag = parser.getName();
        if (!TextUtils.isEmpty(tag)) {
            Ln.v("Start skipping subtree for: " + tag);
            try {
                int event = parser.getEventType();
                int depth = parser.getDepth();
                while (event != XmlPullParser.END_DOCUMENT
                        && !(event == XmlPullParser.END_TAG && tag.equals(parser.getName()) && parser.getDepth() == depth)) {
                    event = parser.next();
                }
                Ln.v("Completed skipping subtree for: " + tag);
            } catch (XmlPullParserException e) {
                Ln.e(e, "Error skipping to: " + tag);
            } catch (IOException e) {
                Ln.e(e, "Error skipping to: " + tag);
            }
        }
    }

    /**
     * Does not move if already on the wanted START_TAG. Otherwise it stops on it, or at
     * END_DOCUMENT when absent. A null tag does nothing.
     */
    public static void skipToStartTag(XmlPullParser parser, String tag)
            throws IOException, XmlPullParserException {

        if (tag != null) {
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT
                    && !(parser.getEventType() == XmlPullParser.START_TAG && tag.equals(parser.getName()))) {
                parser.next();
            }
        }
    }

    /**
     * Moves to the next tag, which must be the START_TAG of the named element, or throws.
     */
    public static void requireElement(XmlPullParser parser, String name)
            throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, name);
    }
}
