package com.oblavo.android.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlPullParserUtil {

	/**
	 * Intended to skip the subtree of the current start tag; currently does nothing.
	 * @param xpp
	 */
	public static void skipSubTree(XmlPullParser xpp) {
	}
	
	/**
	 * Advances with nextTag until the current element name equals find. A null find returns
	 * without moving the parser.
	 */
	public static void nextStartTag(XmlPullParser xpp, String find) throws XmlPullParserException, IOException {
		if (find == null) {
			return;
		}
		while (!find.equals(xpp.getName())) {
			xpp.nextTag();
		}
	}
}
