/*
 * Reads a property-list XML feed of sponsors and deals with a pull parser and hands each parsed
 * object straight to a service for storage. parseDealXML walks the top-level dict key by key,
 * sending the fixed sponsor key to parseSponsor and treating every other key as a merchant name
 * for parseDeals. Both walk a dict of nested dicts, pair each value element with the key read just
 * before it, and pass the pair to a handle method that sets the matching field. Objects are
 * persisted one at a time, so those parsed before a failure stay stored.
 */
package com.oblavo.android.service.deal;

import android.util.Xml;

import com.oblavo.android.model.Deal;
import com.oblavo.android.model.Sponsor;
import com.oblavo.android.service.sponsor.SponsorService;
import com.oblavo.android.util.Dates;
import com.oblavo.android.util.XmlPullParserUtil;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.Ln;

public class DealsParser {

    @Inject
    private DealsService _dealService;

    @Inject
    private SponsorService _sponsorService;

    /**
     * The two service fields are set only by Guice injection, so an instance built outside the
     * injector has null services.
     */
    protected DealsParser() {
    }

    /**
     * The stream is read with the platform default charset and is never closed here, so the caller
     * keeps ownership of it.
     */
    public void parseDealXML(InputStream xmlStream) throws XmlPullParserException, IOException {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();

        xpp.setFeature(Xml.FEATURE_RELAXED, true);

        try {
            xpp.setInput(new InputStreamReader(xmlStream));

            // Inside <plist><dict>, each <key> is either "CardStar" (followed by the
            // sponsors <dict>) or a merchant name (followed by that merchant's deals <dict>).
            XmlPullParserUtil.nextStartTag(xpp, "plist");
            XmlPullParserUtil.nextStartTag(xpp, "dict");

            // nextTag skips whitespace and returns START_TAG for the next key or END_TAG at the
            // closing dict, which ends the loop; any other content makes it throw.
            while (xpp.nextTag() == XmlPullParser.START_TAG) // should be the keys
            {
                xpp.require(XmlPullParser.START_TAG, null, "key");

                // nextText returns the key's text and leaves the parser on </key>, ready for the
                // handler to move on to the following dict.
                String identifierKey = xpp.nextText();

                if (identifierKey.equals("CardStar"))
                {
                    parseSponsor(xpp);
                }
                else
                {
                    parseDeals(identifierKey, xpp);
                }
            }
        }
        catch (XmlPullParserException ex)
        {
            // Logs the text at the current parser position for context, then rethrows so the
            // caller sees the original exception.
            Ln.e("Error parsing deals: " + xpp.getText());
            throw ex;
        }
        catch (IOException ex)
        {
            Ln.e("Error parsing deals");
            throw ex;
        }
    }

    /**
     * Expects the parser on the sponsor </key>; each inner key is a sponsor type followed by a
     * dict of properties. Example: <key>Gold</key><dict><key>Title</key><string>Hi</string></dict>
     * yields a Sponsor with type Gold and title Hi, persisted once its dict closes.
     */
    private void parseSponsor(XmlPullParser xpp) throws XmlPullParserException, IOException
    {
        // Declared outside both loops, so each value pairs with the most recent key seen, even one
        // from an earlier sponsor.
        String lastKey = null;

        XmlPullParserUtil.nextStartTag(xpp, "dict");

        while (xpp.nextTag() == XmlPullParser.START_TAG) // at next sponsor key
        {
            Sponsor sponsor = new Sponsor();

            // Sponsor type
            String sponsorType = xpp.nextText();

            sponsor.setSponsorType(sponsorType);

            XmlPullParserUtil.nextStartTag(xpp, "dict");
            while (xpp.nextTag() == XmlPullParser.START_TAG)
            {
                String tagName = xpp.getName();

                // A key only records its name; the next string or integer element supplies the
                // value, and integers are passed on as text.
                if (tagName.equals("key")) {
                    lastKey = xpp.nextText();
                }
                else if (tagName.equals("string") || tagName.equals("integer"))
                {
                    String lastValue = xpp.nextText();
                    handleSponsorKeyValuePair(sponsor, lastKey, lastValue);
                }
                else
                {
                    logSkip(xpp);
                }
            }

            // The inner loop stops on an end tag; this confirms it closed the sponsor's dict and
            // throws otherwise.
            xpp.require(XmlPullParser.END_TAG, null, "dict");

            _sponsorService.persist(sponsor);
        }
    }

    /**
     * Same walk as parseSponsor, but every deal takes the merchant name from the enclosing key,
     * its own key text is discarded, and each deal goes to DealsService.persistDeal, which may
     * still drop it.
     */
    private void parseDeals(String dealMerchant, XmlPullParser xpp) throws XmlPullParserException, IOException
    {
        String lastKey = null;

        XmlPullParserUtil.nextStartTag(xpp, "dict");

        while (xpp.nextTag() == XmlPullParser.START_TAG) // should be at next deal key
        {
            Deal deal = new Deal();

            deal.setMerchant(dealMerchant);

            // Deal key; its text is not used
            xpp.nextText();

            XmlPullParserUtil.nextStartTag(xpp, "dict");
            while (xpp.nextTag() == XmlPullParser.START_TAG)
            {
                String tagName = xpp.getName();

                if (tagName.equals("key")) {
                    lastKey = xpp.nextText();
                }
                else if (tagName.equals("string") || tagName.equals("integer"))
                {
                    String lastValue = xpp.nextText();
                    handleDealKeyValuePair(deal, lastKey, lastValue);
                }
                else
                {
                    logSkip(xpp);
                }
            }

            xpp.require(XmlPullParser.END_TAG, null, "dict");

            _dealService.persistDeal(deal);
        } // while dict
    }

	/**
	 * Logs the unexpected element's name, then hands it to XmlPullParserUtil.skipSubTree to move
	 * past its contents.
	 */
	private void logSkip(XmlPullParser xpp)
	{
		Ln.w("Unhandled element: " + xpp.getName());
		XmlPullParserUtil.skipSubTree(xpp);
	}

    /**
     * Matches the key ignoring case; Start and End go through Dates to become longs, and unknown
     * keys are only logged at debug level.
     */
    protected void handleSponsorKeyValuePair(Sponsor sponsor, String lastKey, String lastValue)
    {
        if (lastKey.equalsIgnoreCase("Title"))
        {
            sponsor.setTitle(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Background"))
        {
            sponsor.setBackgroundUrl(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Type"))
        {
            sponsor.setType(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Banner"))
        {
            sponsor.setBannerUrl(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("CallToAction"))
        {
            sponsor.setCallToAction(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Start"))
        {
            sponsor.setStartDate(Dates.convertDateStringToLong(lastValue));
        }
        else if (lastKey.equalsIgnoreCase("End"))
        {
            sponsor.setEndDate(Dates.convertDateStringToLong(lastValue));
        }
        else if (lastKey.equalsIgnoreCase("Identifier"))
        {
            sponsor.setIdentifier(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Link"))
        {
            sponsor.setLink(lastValue);
        }
        else
        {
            Ln.d("Unhandled Sponsor Key-Value Pair: " + lastKey + "=" + lastValue);
        }
    }

    /**
     * Title fills the deal name, Number the barcode value and Link the link URL; Activation and
     * Expiration become longs, and persistDeal later compares the expiration with the current time
     * in milliseconds.
     */
    protected void handleDealKeyValuePair(Deal deal, String lastKey, String lastValue)
    {
        if (lastKey.equalsIgnoreCase("Title"))
        {
            deal.setName(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Description"))
        {
            deal.setDescription(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Type"))
        {
            deal.setType(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Banner"))
        {
            deal.setBannerUrl(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("CallToAction"))
        {
            deal.setCallToAction(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Activation"))
        {
            deal.setActivationDate(Dates.convertDateStringToLong(lastValue));
        }
        else if (lastKey.equalsIgnoreCase("Expiration"))
        {
            deal.setExpirationDate(Dates.convertDateStringToLong(lastValue));
        }
        else if (lastKey.equalsIgnoreCase("Identifier"))
        {
            deal.setIdentifier(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Symbology"))
        {
            deal.setSymbology(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Number"))
        {
            deal.setBarcodeValue(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("RedemptionCode"))
        {
            deal.setRedemptionCode(lastValue);
        }
        else if (lastKey.equalsIgnoreCase("Link"))
        {
            deal.setLinkUrl(lastValue);
        }
        else
        {
            Ln.d("Unhandled Deal Key-Value Pair: " + lastKey + "=" + lastValue);
        }
    }

}
