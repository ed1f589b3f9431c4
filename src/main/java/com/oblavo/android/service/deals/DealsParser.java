/*
 * Reads a property-list XML stream of deal groups, turning each entry under the "CardStar" key
 * into a Receipt sponsor and each entry under any other key into an Offer. parse walks the
 * top-level dict one key at a time and hands the shared pull parser to parseSponsor or parseDeal.
 * Each of those walks a nested dict of entries, fills one object per entry through
 * applySponsorField or applyDealField, and hands it to the injected SponsorService or
 * DealRepository as soon as its dict closes. The parser's position is the only state the methods
 * share: every helper must leave it on the end tag of whatever it consumed, so that the caller's
 * next nextTag lands on the following key. Objects already handed to the stores stay handed over
 * if a later error is logged and rethrown.
 */
package com.oblavo.android.service.deals;

import android.util.Xml;

import com.oblavo.android.util.Dates;
import com.oblavo.android.util.XmlUtils;
import com.oblavo.android.model.GeoPoint;
import com.oblavo.android.model.Offer;
import com.oblavo.android.model.Receipt;
import com.oblavo.android.service.sponsors.SponsorService;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.Ln;

public class DealsParser
{
  @Inject
  private SponsorService sponsorStore;

  @Inject
  private DealRepository dealStore;

  protected DealsParser()
  {
  }

  public void parse(InputStream inputStream) throws IOException, XmlPullParserException {
    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
    XmlPullParser parser = pullParserFactory.newPullParser();
    // Relaxed mode lets the Android parser accept input that is not strictly well-formed XML.
    parser.setFeature(Xml.FEATURE_RELAXED, true);
    try
    {
      // Decodes with the platform default charset; the stream is not closed here, so the caller
      // keeps ownership of it.
      parser.setInput(new InputStreamReader(inputStream));

      // Descends to the root dict; its children alternate between a group key and that group's
      // dict.
      XmlUtils.skipToStartTag(parser, "plist");
      XmlUtils.skipToStartTag(parser, "dict");

      // Each pass consumes one key and its whole value dict; the loop ends when nextTag reaches
      // the end tag of the root dict.
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        // Throws if the element is not a key, so a stray value at the top level aborts the parse
        // instead of being misread as a group name.
        parser.require(XmlPullParser.START_TAG, null, "key");
        String dealKey = parser.nextText();
        // The "CardStar" group holds sponsors; every other key names a merchant group of deals.
        if (dealKey.equals("CardStar"))
          parseSponsor(parser);
        else
          parseDeal(dealKey, parser);
      }
    }
    catch (XmlPullParserException e)
    {
      // getText at the failure point can be null for tag events, which then appears as "null" in
      // the log.
      Ln.e("Error parsing deals: " + parser.getText());
      throw e;
    }
    catch (IOException e)
    {
      Ln.e("Error parsing deals");
      throw e;
    }
  }

  private void parseSponsor(XmlPullParser parser) throws IOException, XmlPullParserException
  {
    Receipt sponsor;
    XmlUtils.skipToStartTag(parser, "dict");
    // Declared outside the loop, so the last key seen carries over from one sponsor entry into the
    // next.
    String currentKey = null;
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      sponsor = new Receipt();
      // Reads the entry's own key element, then moves into the dict of its fields.
      sponsor.setKey(parser.nextText());
      XmlUtils.skipToStartTag(parser, "dict");

      while (parser.nextTag() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        // Only string and integer values are applied; any other value element, such as a nested
        // dict, is skipped with its whole subtree.
        if (name.equals("key"))
        currentKey = parser.nextText();
        else if (name.equals("string") || name.equals("integer"))
          applySponsorField(sponsor, currentKey, parser.nextText());
        else
          skipElement(parser);
      }
      // Throws unless the inner loop stopped on the entry's closing dict tag, so a malformed entry
      // is never saved.
      parser.require(XmlPullParser.END_TAG, null, "dict");
      // Saved as soon as its dict closes, one call per entry.
      sponsorStore.saveSponsor(sponsor);
    }
  }

  /**
   * Keys match case-insensitively. Start and End go through Dates. Unknown keys are logged
   * and dropped.
   */
  private void applySponsorField(Receipt sponsor, String key, String value) {
    if (key.equalsIgnoreCase("Title"))
      sponsor.setTitle(value);
    else if (key.equalsIgnoreCase("Background"))
      sponsor.setBackground(value);
    else if (key.equalsIgnoreCase("Type"))
      sponsor.setType(value);
    else if (key.equalsIgnoreCase("Banner"))
      sponsor.setBanner(value);
    else if (key.equalsIgnoreCase("BannerHash"))
      sponsor.setBannerHash(value);
    else if (key.equalsIgnoreCase("HiBanner"))
      sponsor.setHiBanner(value);
    else if (key.equalsIgnoreCase("HiBannerHash"))
      sponsor.setHiBannerHash(value);
    else if (key.equalsIgnoreCase("CallToAction"))
      sponsor.setCallToAction(value);
    else if (key.equalsIgnoreCase("Start"))
      sponsor.setStart(Dates.convertDateStringToLong(value));
    else if (key.equalsIgnoreCase("End"))
      sponsor.setEnd(Dates.convertDateStringToLong(value));
    else if (key.equalsIgnoreCase("Identifier"))
      sponsor.setIdentifier(value);
    else if (key.equalsIgnoreCase("Link"))
      sponsor.setLink(value);
    else
      Ln.d("Unhandled Sponsor Key-Value Pair: " + key + "=" + value);
  }

  /**
   * Every deal in the group stores the group key through setMerchantName.
   */
  private void parseDeal(String dealKey, XmlPullParser parser) throws IOException, XmlPullParserException
  {
    // Opens the group's dict, whose children alternate between a deal key and that deal's dict.
    XmlUtils.skipToStartTag(parser, "dict");
    String currentKey = null;

    while (parser.nextTag() == XmlPullParser.START_TAG) {
      Offer deal = new Offer();
      deal.setMerchantName(dealKey);

      parser.nextText(); // key of the deal entry, not used
      XmlUtils.skipToStartTag(parser, "dict");

      // The fields alternate key then value; applyDealField must consume exactly one value so that
      // this loop sees the next key.
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        if (parser.getName().equals("key"))
          currentKey = parser.nextText();
        else
          applyDealField(deal, currentKey, parser);
      }
      // Throws unless the deal's dict closed cleanly, so a half-read deal is not saved.
      parser.require(XmlPullParser.END_TAG, null, "dict");
      dealStore.saveDeal(deal);
    }
  }

  /**
   * Must consume exactly one value element, so that the caller's next nextTag lands on the
   * following key. Each plist key is stored through the Offer setter of its name, except Number
   * through setBarcodeValue. Changing a branch moves the value into a different Offer field. Start,
   * End, Expires and Locales match case-sensitively, unlike the other keys. For an unknown key,
   * nextText throws if the value contains child elements.
   */
  private void applyDealField(Offer deal, String key, XmlPullParser parser) throws IOException, XmlPullParserException
  {
    if (key.equalsIgnoreCase("Title"))
      deal.setTitle(parser.nextText());
    else if (key.equalsIgnoreCase("Description"))
      deal.setDescription(parser.nextText());
    else if (key.equalsIgnoreCase("Type")) {
      String dealType = parser.nextText();
      Ln.v("Deal Type: " + dealType);
      deal.setType(dealType);
    }
    else if (key.equalsIgnoreCase("Merchants"))
      deal.setMerchants(parser.nextText());
    else if (key.equalsIgnoreCase("Banner"))
      deal.setBanner(parser.nextText());
    else if (key.equalsIgnoreCase("BannerHash"))
      deal.setBannerHash(parser.nextText());
    else if (key.equalsIgnoreCase("HiBanner"))
      deal.setHiBanner(parser.nextText());
    else if (key.equalsIgnoreCase("HiBannerHash"))
      deal.setHiBannerHash(parser.nextText());
    else if (key.equalsIgnoreCase("CallToAction"))
      deal.setCallToAction(parser.nextText());
    else if (key.equalsIgnoreCase("Identifier"))
      deal.setIdentifier(parser.nextText());
    else if (key.equalsIgnoreCase("Symbology"))
      deal.setSymbology(parser.nextText());
    else if (key.equalsIgnoreCase("Number"))
      deal.setBarcodeValue(parser.nextText());
    else if (key.equalsIgnoreCase("RedemptionCode"))
      deal.setRedemptionCode(parser.nextText());
    else if (key.equalsIgnoreCase("Link"))
      deal.setLink(parser.nextText());
    else if (key.equalsIgnoreCase("Icon"))
      deal.setIcon(parser.nextText());
    else if (key.equalsIgnoreCase("IconHash"))
      deal.setIconHash(parser.nextText());
    else if (key.equalsIgnoreCase("HiIcon"))
      deal.setHiIcon(parser.nextText());
    else if (key.equalsIgnoreCase("HiIconHash"))
      deal.setHiIconHash(parser.nextText());
    else if (key.equalsIgnoreCase("Flags"))
      deal.setFlags(parser.nextText());
    else if (key.equals("Start"))
      deal.setStartDate(Dates.convertDateStringToLong(parser.nextText()));
    else if (key.equals("End"))
      deal.setEndDate(Dates.convertDateStringToLong(parser.nextText()));
    else if (key.equals("Expires"))
      deal.setExpires(Dates.convertDateStringToLong(parser.nextText()));
    else if (key.equals("Locales"))
    {
      // Clearing first makes a Locales value replace any locations set earlier on this deal
      // instead of appending to them.
      deal.clearLocations();

      String localKey = null;
      // Depth of the Locales value element, kept so that the error path below can unwind to its
      // end tag.
      int depth = parser.getDepth();
      try
      {
        // Each child of the Locales value is one location dict.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
          // Missing fields default to zero: a dict holding only Latitude 40.5 becomes
          // GeoPoint(40.5, 0.0, 0.0).
          double latitude = 0.0D;
          double longitude = 0.0D;
          float radius = 0.0F;

          while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();

            if (name.equalsIgnoreCase("key")) {
              localKey = parser.nextText();
            }
            else if (name.equalsIgnoreCase("real")) {
              // Values are read only from real elements, so a Radius given as an integer is
              // skipped and stays 0.
              if (localKey.equalsIgnoreCase("Latitude"))
                latitude = Double.parseDouble(parser.nextText());
              else if (localKey.equalsIgnoreCase("Longitude"))
                longitude = Double.parseDouble(parser.nextText());
              else if (localKey.equalsIgnoreCase("Radius"))
                radius = Float.parseFloat(parser.nextText());
              else
                skipElement(parser);
            }
            else {
              skipElement(parser);
            }
          }

          // Added even when the dict held no recognised fields.
          deal.addLocation(new GeoPoint(latitude, longitude, radius));
        }
      }
      catch (NumberFormatException e) {
        // Locations added before the malformed number are kept; the rest of the value is skipped,
        // so that the parser ends on its end tag.
        Ln.e(e);
        // Example: with the value at depth d and each location dict at d+1, a bad real at d+2
        // fails after nextText leaves the parser on its end tag at d+2; the loop advances until it
        // reaches an end tag at depth d, which is the value's own end tag.
        while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth)
          parser.next();
      }

    }
    else
      Ln.d("Unhandled Deal Key-Value Pair: " + key + "=" + parser.nextText());
  }

  /**
   * The callers' loops need the parser left on this element's end tag afterwards, so the next
   * nextTag finds the following sibling.
   */
  private void skipElement(XmlPullParser parser)
  {
    Ln.w("Unhandled element: " + parser.getName());
    XmlUtils.skipSubtree(parser);
  }
}
