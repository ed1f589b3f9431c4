/*
 * Reads a plist-style XML merchant list whose top-level dict holds, for each merchant, a key
 * element carrying its name followed by a dict of key/value pairs. parse stores each merchant
 * through MerchantStore as it goes and rethrows any failure after logging it. parseAndReturn
 * stores nothing, keeps only merchants not marked hidden, and returns whatever it collected before
 * an XML or IO error. Both share parseMerchantSection, which pairs each value element with the
 * latest key and passes the pair to handleMerchantKeyValuePair.
 */
package com.oblavo.android.service.merchants;

import android.util.Xml;

import com.oblavo.android.model.Merchant;
import com.oblavo.android.util.XmlPullParserUtil;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.Ln;

public class MerchantsParser {
    @Inject
    private MerchantStore _merchantStore;

    /**
     * Merchants read before a failure are already persisted, because each one is stored inside the
     * loop rather than at the end.
     */
    public void parse(InputStream inputStream) throws Throwable {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        // Relaxed mode makes the Android parser lenient toward input that strict XML parsing would
        // reject.
        xpp.setFeature(Xml.FEATURE_RELAXED, true);

        try {
            xpp.setInput(new InputStreamReader(inputStream));
            XmlPullParserUtil.nextStartTag(xpp, "plist");
            XmlPullParserUtil.nextStartTag(xpp, "dict");

            Merchant merchant;
            // nextTag returns END_TAG at the closing of the outer dict, which ends the loop; any
            // non-whitespace text there makes nextTag throw.
            while (xpp.nextTag() == XmlPullParser.START_TAG) {
                // Each merchant entry must begin with a key element, otherwise require throws.
                xpp.require(XmlPullParser.START_TAG, null, "key");

                // For each merchant
                merchant = new Merchant();
                parseMerchantSection(merchant, xpp);
                _merchantStore.persist(merchant);
                if (Ln.isDebugEnabled()) {
                    Ln.d("Added merchant: " + merchant.getName());
                }
            }
        } catch (Throwable t) {
            Ln.e("Error while parsing XML. Current text: " + xpp.getText());
            throw t;
        }
    }
    
    /**
     * Only an XmlPullParserException raised while creating or configuring the parser escapes;
     * errors while reading are logged and the partial list is returned.
     */
    public ArrayList<Merchant> parseAndReturn(InputStream inputStream) throws XmlPullParserException {
        ArrayList<Merchant> changedMerchants = new ArrayList<Merchant>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setFeature(Xml.FEATURE_RELAXED, true);

        try {
            xpp.setInput(new InputStreamReader(inputStream));
            XmlPullParserUtil.nextStartTag(xpp, "plist");
            XmlPullParserUtil.nextStartTag(xpp, "dict");

            Merchant merchant;
            while (xpp.nextTag() == XmlPullParser.START_TAG) {
                xpp.require(XmlPullParser.START_TAG, null, "key");

                // For each merchant
                merchant = new Merchant();
                parseMerchantSection(merchant, xpp);
                // Merchants hidden by a negative SymbologyCode are left out of the returned list.
                if (!merchant.isHidden()) {
                    changedMerchants.add(merchant);
                }
                if (Ln.isDebugEnabled()) {
                    Ln.d("Added merchant: " + merchant.getName());
                }
            }
        } catch (XmlPullParserException e) {
                Ln.e(e, "Error parsing merchant updates: " + xpp.getText());
        } catch (IOException e) {
                Ln.e(e, "Failed to parse merchant updates");
        }
        
        return changedMerchants;
    }

    /**
     * Expects the parser on a key start tag whose text is the merchant name, and leaves it on the
     * end tag of that merchant's dict.
     */
    private static void parseMerchantSection(Merchant merchant, XmlPullParser xpp) throws XmlPullParserException, IOException {
        xpp.require(XmlPullParser.START_TAG, null, "key");
         merchant.setName(xpp.nextText());
        XmlPullParserUtil.nextStartTag(xpp, "dict");

        String name;
        String lastKey = null;
        String lastValue;

        // lastKey carries over between iterations, so each value element is paired with the most
        // recent key, and a second value after one key reuses that key.
        while (xpp.nextTag() == XmlPullParser.START_TAG) {
            name = xpp.getName();
            if (name.equals("key")) {
                lastKey = xpp.nextText();
            } else if (name.equals("string") || name.equals("integer")) {
                lastValue = xpp.nextText();
                handleMerchantKeyValuePair(merchant, lastKey, lastValue);
            } else {
                // Any other element, for example a nested dict or array, is skipped together with
                // its whole subtree.
                logSkip(xpp);
            }
        }
        xpp.require(XmlPullParser.END_TAG, null, "dict");
    }

    /**
     * Keys are compared ignoring case; unknown keys are logged at info level and dropped.
     */
    private static void handleMerchantKeyValuePair(Merchant merchant, String lastKey, String lastValue) {
        if (lastKey.equalsIgnoreCase("Group")) {
            merchant.setGroup(lastValue);
        } else if (lastKey.equalsIgnoreCase("Login")) {
            merchant.setLogin(lastValue);
        } else if (lastKey.equalsIgnoreCase("Logo")) {
            merchant.setAlternateLogo(lastValue);
        } else if (lastKey.equalsIgnoreCase("MerchantCode")) {
            try {
                // The value is parsed as a long and its sign flipped before narrowing, so "-42"
                // becomes 42, while values beyond int range wrap when cast.
                long merchantCode = Long.parseLong(lastValue);
                if (merchantCode < 0) {
                    merchantCode = 0 - merchantCode;
                }
                merchant.setCode((int) merchantCode);
            } catch (NumberFormatException e) {
                Ln.e(e, "Failed to parse MerchantCode.");
            }
        } else if (lastKey.equalsIgnoreCase("Phone")) {
            merchant.setPhone(lastValue);
        } else if (lastKey.equalsIgnoreCase("Symbology")) {
            merchant.setSymbology(lastValue);
        } else if (lastKey.equalsIgnoreCase("SymbologyCode")) {
            try {
                int sCode = Integer.valueOf(lastValue);
                merchant.setSymbologyCode(sCode);
                // A negative symbology code marks the merchant hidden, which keeps it out of
                // parseAndReturn results and, once persisted, out of the store's list queries.
                if(sCode < 0) {
                	merchant.setHidden(true);
                }
            } catch (NumberFormatException e) {
                Ln.e(e, "Failed to parse SymbologyCode");
            }
        } else if (lastKey.equalsIgnoreCase("Web")) {
            merchant.setWeb(lastValue);
        } else if (lastKey.equalsIgnoreCase("Logo")) {
        	// ignored
        } else if (lastKey.equalsIgnoreCase("CardNumber")) {
            // ignored
        } else if (lastKey.equalsIgnoreCase("SignUp")) {
            merchant.setSignUp(lastValue);
        } else if (lastKey.equalsIgnoreCase("ZipCodes")) {
            merchant.setZipCodes(lastValue);
        } else {
            Ln.i("Unhandled Merchant Key-Value Pair: " + lastKey + "=" + lastValue);
        }
    }

    /**
     * Logs the element name before skipping it, so unhandled markup shows up in warnings.
     */
    private static void logSkip(XmlPullParser xpp) {
        Ln.w("Unhandled element: " + xpp.getName());
        XmlPullParserUtil.skipSubTree(xpp);
    }
}
