/*
 * Turns the JSON description of a pass into a PassDefinition by walking a Gson JsonReader token by
 * token. parsePass reads the top-level object and hands nested values to helpers: locations go to
 * parseLocations and parseLocation, the barcode goes to parseBarcode, and a template object goes
 * to parseFieldGroups, which builds ordered field maps through parseFieldMap and parseField.
 * parseField first reads a field's properties and then reformats its value as currency, number or
 * date/time for the default locale, using dateStyleToCode to choose the DateFormat style. After
 * the loop, parsePass fills in default foreground and label colours. The parser keeps no state
 * between calls.
 */
package com.melvevex.passes.pass;

import android.graphics.Color;
import android.text.TextUtils;

import com.melvevex.dates.IsoDateUtils;
import com.melvevex.passes.ColorUtils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import roboguice.util.Ln;

/**
 * This class parses the JSON description of a .pkpass pass.
 *
 */
@Singleton
class PassParser {

    /**
     * Constructor
     */
    @Inject
    private PassParser() {
    }

    /**
     * Parses the provided JsonReader data and constructs a Pass object.
     *
     * @param reader JsonReader instance
     * @return Pass instance constructed from stream
     */
    public PassDefinition parsePass(JsonReader reader) throws PassException, IOException {
        PassDefinition pass = new PassDefinition();

        // These flags record whether the key appeared at all, not whether its colour parsed, so
        // the defaults after the loop apply only when the key is absent.
        boolean foregroundFound = false;
        boolean labelFound = false;

        // The reader must be positioned at the start of the pass object, and each branch below
        // consumes exactly one value so that the next nextName() call lands on a key.
        reader.beginObject();

        while (reader.hasNext()) {

            String fieldName = reader.nextName();
            if ("passTypeIdentifier".equals(fieldName)) {
                pass.setTypeIdentifier(reader.nextString());

            } else if ("description".equals(fieldName)) {
                // The description is stepped over without being stored.
                reader.skipValue();

            } else if ("formatVersion".equals(fieldName)) {
                pass.setVersion(reader.nextInt());

            } else if ("organizationName".equals(fieldName)) {
                pass.setOrganizationName(reader.nextString());

            } else if ("serialNumber".equals(fieldName)) {
                pass.setSerialNumber(reader.nextString());

            } else if ("teamIdentifier".equals(fieldName)) {
                pass.setTeamIdentifier(reader.nextString());

            } else if ("webServiceURL".equals(fieldName)) {
                pass.setWebServiceUrl(reader.nextString());

            } else if ("authenticationToken".equals(fieldName)) {
                pass.setAuthenticationToken(reader.nextString());

            } else if ("locations".equals(fieldName)) {
                // A PassException from any single location propagates out and aborts the whole
                // parse.
                pass.setLocations(parseLocations(reader));

            } else if ("relevantDate".equals(fieldName)) {
                // A date that fails to parse is logged and the relevant date is left unset; the parse
                // carries on.
                String str = reader.nextString();
                try {
                    pass.setRelevantDate(IsoDateUtils.parseDate(str));
                } catch (ParseException e) {
                    Ln.e(e, "Failed to parse relevantDate: " + str);
                }

            } else if ("barcode".equals(fieldName)) {
                // parseBarcode handles its own IOException, so a damaged barcode object yields a
                // partly filled summary here instead of an exception.
                pass.setBarcode(parseBarcode(reader));

            } else if ("logoText".equals(fieldName)) {
                pass.setLogoText(reader.nextString());

            } else if ("foregroundColor".equals(fieldName)) {
                String str = reader.nextString();

                // The flag is set on both success and failure, so an invalid foreground colour
                // still suppresses the black default below.
                try {
                    // Catching Exception covers every way parseColor can fail: PassException for
                    // too few rgb parts, NumberFormatException for non-integer parts, and
                    // IllegalArgumentException from Color.parseColor for a bad hex string.
                    pass.setForegroundColor(parseColor(str));
                    foregroundFound = true;
                } catch (Exception e) {
                    foregroundFound = true;
                    Ln.d(e, "Pass contains invalid foregroundColor: " + str);
                }

            } else if ("backgroundColor".equals(fieldName)) {
                String str = reader.nextString();

                try {
                    // An invalid background sets no flag and leaves the definition's existing
                    // background, and that background is what the luminance after the loop is
                    // computed from.
                    pass.setBackgroundColor(parseColor(str));
                } catch (Exception e) {
                    Ln.d(e, "Pass contains invalid backgroundColor: " + str);
                }

            } else if ("labelColor".equals(fieldName)) {
                String str = reader.nextString();

                try{
                    pass.setLabelColor(parseColor(str));
                    labelFound = true;
                } catch (Exception e) {
                    Ln.d(e, "Pass contains invalid labelColor: " + str);
                    labelFound = true;
                }

            } else if ("coupon".equals(fieldName)) {
                // Each template key sets the pass type and parses its nested object into the same
                // definition. If several template keys appear, the last one decides the type,
                // while each one overwrites only the field groups it contains.
                pass.setTemplate(PassType.Coupon);
                parseFieldGroups(reader, pass);

            } else if ("storeCard".equals(fieldName)) {
                pass.setTemplate(PassType.StoreCard);
                parseFieldGroups(reader, pass);

            } else if ("generic".equals(fieldName)) {
                pass.setTemplate(PassType.Generic);
                parseFieldGroups(reader, pass);

            } else if ("eventTicket".equals(fieldName) || "sportingEventTicket".equals(fieldName)) {
                pass.setTemplate(PassType.EventTicket);
                parseFieldGroups(reader, pass);

            } else if ("boardingPass".equals(fieldName)) {
                // Throwing here stops the parse part-way, so the caller gets no PassDefinition at
                // all.
                throw new PassException("boardingPass pass type is not supported");

            } else {
                Ln.d("Unknown Pass field: " + fieldName);
                // skipValue discards the whole value, including any nested objects or arrays,
                // which keeps the reader aligned on the next key.
                reader.skipValue();
            }
        }

        reader.endObject();

        // Default the foreground color to black when none was given.
        int luminance = ColorUtils.luminance(pass.getBackgroundColor());
        // The luminance is computed from whatever background the definition ends up with, whether
        // or not a backgroundColor key was present.
        Ln.v("Background luminance:" + luminance);
        if (!foregroundFound) {
            Ln.d("Setting foreground color to BLACK");
            pass.setForegroundColor(Color.BLACK);
        }

        // Check that we have label color and that it provides some contrast.
        if (!labelFound) {
            Ln.v("Updating Label Color");
            // Backgrounds with luminance above 128 get a label from ColorUtils.darken with
            // variance (128 - luminance) / 128, which is negative in this branch: luminance 192
            // gives -0.5 and 255 gives about -0.99.
            if(luminance > 128){
                double variance = (128.0-luminance)/128.0;
                pass.setLabelColor(ColorUtils.darken(pass.getBackgroundColor(),variance));
            } else if (luminance < 64) {
                Ln.d("Setting label color to WHITE");
                pass.setLabelColor(Color.WHITE);
            } else {
                Ln.d("Setting label color to WHITE");
                pass.setLabelColor(Color.WHITE);
            }
        }

        return pass;
    }

    private  PassSummary parseBarcode(JsonReader reader)
    {
        // Barcode keys that are missing from the object leave PassSummary's defaults in place.
        PassSummary summary = new PassSummary();

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String fieldName = reader.nextName();
                if ("message".equals(fieldName)) {
                    summary.setMessage(reader.nextString());
                } else if ("format".equals(fieldName)) {
                    summary.setFormat(reader.nextString());
                } else if ("messageEncoding".equals(fieldName)) {
                    summary.setMessageEncoding(reader.nextString());
                } else if ("altText".equals(fieldName)) {
                    summary.setAltText(reader.nextString());
                }
                else {
                    Ln.d("Unknown Barcode field: " + fieldName);
                    reader.skipValue();
                }
            }
            reader.endObject();

        } catch (IOException e) {
            // Read errors are logged and not rethrown, so the caller receives whatever was set
            // before the error.
            Ln.e(e);
        }

        return summary;
    }



    private GeoLocation[] parseLocations(JsonReader reader) throws PassException, IOException{
        // An empty JSON array yields a zero-length array, not null.
        ArrayList<GeoLocation> locations = new ArrayList<GeoLocation>();

        reader.beginArray();
        while (reader.hasNext()) {
            locations.add(parseLocation(reader));
        }
        reader.endArray();

        return locations.toArray(new GeoLocation[locations.size()]);
    }

    private GeoLocation parseLocation(JsonReader reader) throws PassException, IOException{
        // Keys missing from the location object leave GeoLocation's defaults, and unknown keys are
        // skipped.
        GeoLocation location = new GeoLocation();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("altitude".equals(name)) {
                // nextDouble raises IllegalStateException when the token is neither a number nor a
                // numeric string; it is rethrown as PassException so callers deal with one checked
                // type.
                try {
                    location.setAltitude(reader.nextDouble());
                } catch (IllegalStateException e) {
                    throw new PassException("Error parsing altitude value", e);
                }
            } else if ("longitude".equals(name)) {
                try {
                    location.setLongitude(reader.nextDouble());
                } catch (IllegalStateException e) {
                    throw new PassException("Error parsing longitude value", e);
                }
            } else if ("latitude".equals(name)) {
                try {
                    double lat = reader.nextDouble();
                    // The range check is inside the try, but its PassException is not an
                    // IllegalStateException, so it passes straight out; a latitude of 91.5, for
                    // example, aborts the parse with this message.
                    if (lat < -90 || lat > 90) {
                        throw new PassException("Latitude must be between -90 and 90. Current value: " + lat);
                    }
                    location.setLatitude(lat);
                } catch (IllegalStateException e) {
                    throw new PassException("Error parsing latitude value", e);
                }
            } else if ("relevantText".equals(name)) {
                location.setRelevantText(reader.nextString());
            } else {
                Ln.d("Unknown Location field: " + name);
                reader.skipValue();
            }
        }

        reader.endObject();


        return location;
    }

    private void parseFieldGroups(JsonReader reader, PassDefinition definition) throws IOException{
        // Each recognised group key replaces that group's map on the definition. Groups absent
        // from the object are left untouched, and a group that appears twice keeps only its last
        // occurrence.
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            if ("primaryFields".equals(fieldName)) {
                definition.setPrimaryFields(parseFieldMap(reader));
            } else if ("auxiliaryFields".equals(fieldName)) {
                definition.setAuxiliaryFields(parseFieldMap(reader));
            } else if ("headerFields".equals(fieldName)) {
                definition.setHeaderFields(parseFieldMap(reader));
            } else if ("secondaryFields".equals(fieldName)) {
                definition.setSecondaryFields(parseFieldMap(reader));
            } else if ("backFields".equals(fieldName)) {
                definition.setBackFields(parseFieldMap(reader));
            } else {
                Ln.d("Unknown Field type: " + fieldName);
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    private LinkedHashMap<String,PassField> parseFieldMap(JsonReader reader) throws IOException{
        // LinkedHashMap keeps fields in array order, which is the order they are later laid out
        // in.
        LinkedHashMap<String,PassField> map = new LinkedHashMap<String,PassField>();

        reader.beginArray();
        while (reader.hasNext()) {
            PassField next = parseField(reader);
            // A repeated key replaces the earlier field but keeps the earlier position, and a
            // field without a "key" property is stored under a null key.
            map.put(next.getName(), next);
        }
        reader.endArray();

        return map;
    }

    private PassField parseField(JsonReader reader) {
        // Works in two phases: the loop records the raw properties and which formatting keys
        // appeared, and the block after it rewrites the value. Only one formatting applies, chosen
        // in order: currency, then number style, then date/time.
        PassField field = new PassField();

        boolean isCurrency = false;
        boolean isDate = false;
        boolean isTime = false;
        boolean isNumberStyle = false;

        try {
            // An IOException part-way through the object is logged in the catch below, and the
            // half-read field still goes through the formatting phase and is returned.
            reader.beginObject();
            while (reader.hasNext()) {
                String fieldName = reader.nextName();

                if ("key".equals(fieldName)) {
                    field.setName(reader.nextString());
                } else if ("label".equals(fieldName)) {
                    field.setLabel(reader.nextString());
                } else if ("value".equals(fieldName)) {
                    // JsonReader.nextString also accepts a JSON number and returns its text, so
                    // numeric values reach the formatting below as strings.
                    field.setValue(reader.nextString());
                } else if ("textAlignment".equals(fieldName)) {
                    String type = reader.nextString();

                    if ("PKTextAlignmentLeft".equals(type)) {
                        field.setAlignment(TextAlignment.Left);

                    } else if ("PKTextAlignmentCenter".equals(type)) {
                        field.setAlignment(TextAlignment.Center);

                    } else if ("PKTextAlignmentRight".equals(type)) {
                        field.setAlignment(TextAlignment.Right);

                    } else if ("PKTextAlignmentJustified".equals(type)) {
                        field.setAlignment(TextAlignment.Justified);

                    } else if ("PKTextAlignmentNatural".equals(type)) {
                        field.setAlignment(TextAlignment.Natural);

                    } else {
                        // An unrecognised alignment is logged, and the field keeps its default
                        // alignment.
                        Ln.d("Unsupported text alignment:" + type);
                    }

                } else if ("currencyCode".equals(fieldName)) {
                    isCurrency = true;
                    field.setCurrencyCode(reader.nextString());

                } else if ("numberStyle".equals(fieldName)) {
                    // isNumberStyle is set as soon as the key appears, even when the style name
                    // below is not recognised.
                    isNumberStyle = true;
                    String type = reader.nextString();

                    if ("PKNumberStyleDecimal".equals(type)) {
                        isNumberStyle = true;
                        field.setNumberStyle(NumberStyle.Decimal);

                    } else if ("PKNumberStylePercent".equals(type)) {
                        isNumberStyle = true;
                        field.setNumberStyle(NumberStyle.Percent);

                    } else if ("PKNumberStyleScientific".equals(type)) {
                        isNumberStyle = true;
                        field.setNumberStyle(NumberStyle.Scientific);

                    } else if ("PKNumberStyleSpellOut".equals(type)) {
                        isNumberStyle = true;
                        field.setNumberStyle(NumberStyle.SpellOut);

                    } else {
                        Ln.d("Unsupported number style: " + type);
                    }

                } else if ("changeMessage".equals(fieldName)) {
                    // "%@" placeholders become "%s", which the update notice replaces with the new value.
                    field.setChangeMessage(reader.nextString().replace("%@", "%s"));

                } else if ("dateStyle".equals(fieldName)) {
                    // isDate is likewise set on the key alone, whatever style name follows.
                    isDate = true;
                    String type = reader.nextString();

                    if ("PKDateStyleNone".equals(type)) {
                        isDate = true;
                        field.setDateStyle(DateStyle.None);
                    } else if ("PKDateStyleShort".equals(type)) {
                        isDate = true;
                        field.setDateStyle(DateStyle.Short);
                    } else if ("PKDateStyleMedium".equals(type)) {
                        isDate = true;
                        field.setDateStyle(DateStyle.Medium);
                    } else if ("PKDateStyleLong".equals(type)) {
                        isDate = true;
                        field.setDateStyle(DateStyle.Long);
                    } else if ("PKDateStyleFull".equals(type)) {
                        isDate = true;
                        field.setDateStyle(DateStyle.Full);
                    } else {
                        Ln.d("Unknown date style: " + type);
                    }

                } else if ("timeStyle".equals(fieldName)) {
                    isTime = true;

                    // Time styles accept both PKTimeStyle and PKDateStyle names, and each pair
                    // maps to the same DateStyle.
                    String type = reader.nextString();
                    if ("PKTimeStyleNone".equals(type)) {
                        isTime = true;
                        field.setTimeStyle(DateStyle.None);
                    } else if ("PKTimeStyleShort".equals(type)) {
                        isTime = true;
                        field.setTimeStyle(DateStyle.Short);
                    } else if ("PKTimeStyleMedium".equals(type)) {
                        isTime = true;
                        field.setTimeStyle(DateStyle.Medium);
                    } else if ("PKTimeStyleLong".equals(type)) {
                        isTime = true;
                        field.setTimeStyle(DateStyle.Long);
                    } else if ("PKTimeStyleFull".equals(type)) {
                        isTime = true;
                        field.setTimeStyle(DateStyle.Full);
                    } else if ("PKDateStyleNone".equals(type)) {
                        isTime = true;
                        field.setTimeStyle(DateStyle.None);
                    } else if ("PKDateStyleShort".equals(type)) {
                        isTime = true;
                        field.setTimeStyle(DateStyle.Short);
                    } else if ("PKDateStyleMedium".equals(type)) {
                        isTime = true;
                        field.setTimeStyle(DateStyle.Medium);
                    } else if ("PKDateStyleLong".equals(type)) {
                        isTime = true;
                        field.setTimeStyle(DateStyle.Long);
                    } else if ("PKDateStyleFull".equals(type)) {
                        isTime = true;
                        field.setTimeStyle(DateStyle.Full);
                    } else {
                        Ln.d("Unknown time style: " + type);
                    }
                } else if ("isRelative".equals(fieldName)) {
                    // isRelative may arrive as a boolean or a number. Any number above zero counts
                    // as true, so 1 gives true while 0 or -1 give false; any other token type is
                    // skipped and leaves the default.
                    JsonToken type = reader.peek();

                    if (type.equals(JsonToken.BOOLEAN)) {
                        field.setRelative(reader.nextBoolean());

                    } else if (type.equals(JsonToken.NUMBER)) {
                        field.setRelative(reader.nextInt() > 0);
                    }
                    else {
                        Ln.d("Unknown isRelative value type: " + type);
                        reader.skipValue();
                    }
                }
                else {
                    Ln.d("Unknown Field name: " + fieldName);
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            Ln.e(e);
        }

        if (isCurrency) {

            try {
                // The value is parsed as a float and rewritten as the currency's symbol for the
                // default locale followed by two decimals; for example, "12.5" becomes the symbol
                // then "12.50".
                float num = Float.parseFloat(field.getValue());

                // This section determines the best currency to display the value in. In this case we attempt to read
                // the currency code from the field, and failing that determine the currency from the current locale.
                Currency currency;
                try {
                    // A code that Currency does not recognise throws IllegalArgumentException, and
                    // the default locale's currency is used instead.
                    currency = Currency.getInstance(field.getCurrencyCode());
                } catch (IllegalArgumentException e) {
                    currency = Currency.getInstance(Locale.getDefault());
                }

                field.setValue(String.format("%s%.2f", currency.getSymbol(), num));
            } catch (NumberFormatException e) {
                // A non-numeric value is logged and left exactly as given.
                Ln.e(e, "Failed to convert to Currency: " + field.getValue());
            }

        } else if (isNumberStyle) {
            String vStr = field.getValue();

            // Only Decimal and Percent rewrite the value; Scientific and SpellOut leave it
            // unchanged.
            switch (field.getNumberStyle()) {
                case Decimal:
                    try {
                        double dec = Double.parseDouble(vStr);
                        // Grouping and separators follow the default locale, so "1234.5" becomes
                        // "1,234.5" in an English locale.
                        NumberFormat numberFormat = DecimalFormat.getNumberInstance(Locale.getDefault());
                        field.setValue(numberFormat.format(dec));
                    } catch (NumberFormatException e) {
                        Ln.e(e, "Failed to convert to Decimal: " + field.getValue());
                    }
                    break;

                case Percent:
                    try {
                        double p = Double.parseDouble(vStr);
                        // The percent formatter multiplies by 100, so "0.25" becomes "25%" and
                        // "25" becomes "2,500%" in an English locale.
                        NumberFormat numberFormat = DecimalFormat.getPercentInstance(Locale.getDefault());
                        field.setValue(numberFormat.format(p));
                    } catch (NumberFormatException e) {
                        Ln.e(e, "Failed to convert to Percent: " + field.getValue());
                    }
                    break;

            }

        } else if (isDate || isTime) {
            try {

                // A None style drops that part from the output. If both parts are dropped, the
                // final else still runs and formats the time with dateStyleToCode(None), which
                // yields MEDIUM.
                if (isDate && field.getDateStyle()== DateStyle.None) {
                    isDate = false;
                }
                if (isTime && field.getTimeStyle()== DateStyle.None) {
                    isTime = false;
                }

                // Only fields whose isRelative() is false are reformatted. Otherwise the raw value
                // is kept.
                if (!field.isRelative()) {

                    // A value that IsoDateUtils cannot read throws ParseException, which the catch
                    // below handles.
                    Date date = IsoDateUtils.parseDate(field.getValue());

                    String value;
                    if (isDate && isTime) {
                        DateFormat formatter = DateFormat.getDateTimeInstance(dateStyleToCode(field.getDateStyle()),
                                dateStyleToCode(field.getTimeStyle()), Locale.getDefault());
                        value = formatter.format(date);
                    } else if (isDate) {
                        DateFormat formatter = DateFormat.getDateInstance(dateStyleToCode(field.getDateStyle()),
                                Locale.getDefault());
                        value = formatter.format(date);
                    } else {
                        DateFormat formatter = DateFormat.getTimeInstance(dateStyleToCode(field.getTimeStyle()),
                                Locale.getDefault());
                        value = formatter.format(date);
                    }

                    field.setValue(value);
                }
            }
            catch (ParseException e) {
                Ln.e(e, "Failed to convert to Date/Time: " + field.getValue());
                // Unlike the number branches, which keep the raw text, an unparseable date is
                // replaced with an empty string.
                field.setValue("");
            }
        }

        return field;
    }

    /**
     * Maps a DateStyle to the matching java.text.DateFormat constant; None and any other unlisted
     * style fall through to MEDIUM.
     */
    public static int dateStyleToCode(DateStyle style)
    {
        switch (style) {
            case Short:
                return DateFormat.SHORT;
            case Medium:
                return DateFormat.MEDIUM;
            case Long:
                return DateFormat.LONG;
            case Full:
                return DateFormat.FULL;
        }

        return DateFormat.MEDIUM;
    }

    /**
     * Parses color based on string in either hex format, or in rgb(r,g,b) format.
     *
     * @param colorString String in hex or rgb format
     * @return color value
     * @throws PassException thrown if we cannot parse the color property
     */
    private int parseColor(String colorString) throws PassException {
        int color;

        // A null or empty string yields white instead of an error.
        if (TextUtils.isEmpty(colorString)) {
            color = Color.WHITE;
        }
        else if (colorString.startsWith("#")) {
            // Strings starting with "#" go to Color.parseColor, which throws
            // IllegalArgumentException for an unknown format.
            color = Color.parseColor(colorString);
        }
        else {
            // Anything else is read as rgb(r,g,b): the first four characters and the last one are
            // cut off, so "rgb(10, 20, 30)" leaves "10, 20, 30". A string shorter than five
            // characters throws StringIndexOutOfBoundsException here.
            String rgb = colorString.substring(4, colorString.length() - 1);
            String[] parts = rgb.split(",");

            // Fewer than three comma-separated parts throws PassException, parts after the third
            // are ignored, and a non-integer part throws NumberFormatException from parseInt.
            if (parts.length < 3) {
                throw new PassException("Invalid color: " + rgb);
            }

            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());
            // Alpha is fixed at fully opaque, and the components are not range-checked here.
            color = Color.argb(0xFF, r, g, b);
        }

        return color;
    }

}
