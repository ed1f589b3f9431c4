/*
 * Reads merchant data from a plist-style XML stream, where the top-level dict holds pairs of a key
 * element (the merchant name) followed by a dict of that merchant's fields. importMerchants
 * persists each merchant as soon as it is parsed, while parseUpdates collects them into a list and
 * swallows parse errors. Both hand each merchant to parseMerchant, which maps fields into
 * ContentValues through putValue.
 */
package com.oblavo.android.service.merchants;

import android.content.ContentValues;
import android.util.Xml;

import com.oblavo.android.util.XmlUtils;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.Ln;

public class MerchantParser {

    @Inject private MerchantsDao merchantStore;

    public void importMerchants(InputStream stream) throws IOException, XmlPullParserException {
        ContentValues values;
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // Relaxed mode lets the parser accept markup that strict XML would reject.
        parser.setFeature(Xml.FEATURE_RELAXED, true);
        try {
            parser.setInput(new InputStreamReader(stream));

            XmlUtils.requireElement(parser, "plist");
            XmlUtils.requireElement(parser, "dict");


            // Each pass consumes one key plus its dict, so nextTag then lands on the next key or
            // on the closing tag that ends the loop.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "key");
                values = parseMerchant(parser);
                // Merchants are stored one at a time, so those parsed before a failure stay
                // persisted.
                merchantStore.persist(values);
            }
        }
        catch (Throwable t) {
            // The error is logged with the parser's current text, then rethrown unchanged to the
            // caller.
            Ln.e("Error while parsing XML. Current text: " + parser.getText());
            throw t;
        }
    }

    public ArrayList<ContentValues> parseUpdates(InputStream stream) throws XmlPullParserException {
        ArrayList<ContentValues> updates = new ArrayList<ContentValues>();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(Xml.FEATURE_RELAXED, true);
        try {
            parser.setInput(new InputStreamReader(stream));

            XmlUtils.requireElement(parser, "plist");
            XmlUtils.requireElement(parser, "dict");

            while (parser.nextTag() == XmlPullParser.START_TAG) {
                updates.add(parseMerchant(parser));
            }
        }
        catch (XmlPullParserException e) {
            Ln.e(e, "Error parsing merchant updates: " + parser.getText());
        }
        catch (IOException e) {
            Ln.e(e, "Failed to parse merchant updates");
        }
        return updates;
    }

    private static ContentValues parseMerchant(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "key");

        ContentValues values = new ContentValues();
        // After nextText the parser sits on the key's end tag, so the following dict can be
        // required next.
        String merchantName = parser.nextText();
        Ln.d("Merchant: " + merchantName);
        values.put("Name", merchantName);

        XmlUtils.requireElement(parser, "dict");

        // Holds the most recent key, which putValue applies to the next non-key element.
        String key = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("key")) {
                key = parser.nextText();
            }
            else {
                putValue(key, parser, values);
            }
        }
        // The loop stops at an end tag, and this check makes sure it closed the merchant's dict.
        parser.require(XmlPullParser.END_TAG, null, "dict");

        return values;
    }

    private static void putValue(String key, XmlPullParser parser, ContentValues values) throws IOException,
            XmlPullParserException {
        // Partners is skipped as a whole subtree because nextText could not read a nested element.
        if (key.equalsIgnoreCase("Partners")) {
            // Unhandled
            skipUnhandled(parser);
        }
        else {
            String value = parser.nextText();
            if ("Group".equalsIgnoreCase(key)) {
                values.put("CategoryGroup", value);
            }
            else if ("MerchantCode".equalsIgnoreCase(key)) {
                try {
                    long merchantCode = Long.parseLong(value);
                    // Negative codes are stored as their absolute value, so -42 becomes 42.
                    values.put("MerchantCode", merchantCode < 0 ? 0 - merchantCode : merchantCode);
                }
                catch (NumberFormatException e) {
                    Ln.e(e, "Failed to parse MerchantCode.");
                }
            }
            else if ("SymbologyCode".equalsIgnoreCase(key)) {
                try {
                    int symbologyCode = Integer.valueOf(value);
                    values.put("SymbologyCode", symbologyCode);
                }
                catch (NumberFormatException e) {
                    Ln.e(e, "Failed to parse SymbologyCode");
                }
            }
            else if (!key.equalsIgnoreCase("CardNumber") && !key.equalsIgnoreCase("SignUp")) {
                values.put(key, value);
            }
        }
    }

    private static void skipUnhandled(XmlPullParser parser) {
        Ln.w("Unhandled element: " + parser.getName());
        XmlUtils.skipSubtree(parser);
    }
}
