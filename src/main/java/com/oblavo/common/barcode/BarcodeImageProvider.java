/*
 * Chooses a barcode format for a card or an entered code and draws it as a bitmap. encode and
 * encodeFor choose a format name, taken from the store's data when the merchant is known and
 * otherwise from the code's length and digits. buildBitmap turns that name into a binary bar
 * string through BarcodeEncoder and passes it to BarcodeBitmapRenderer, with the bar width scaled
 * to the screen. When no bitmap results, a bundled placeholder drawable is returned instead.
 * Format names are plain strings compared exactly.
 */
package com.oblavo.common.barcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Store;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.oblavo.android.util.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class BarcodeImageProvider implements BarcodeGenerator {

    /**
     * Looks stores up by name and tells whether a name is the "other" merchant.
     */
    @Inject
    private MerchantRepository merchantService;
    /**
     * Read each time a bitmap is built, to get the display size that sets the bar width.
     */
    @Inject
    private Provider<WindowManager> windowManagerProvider;
    /**
     * Used only to load the placeholder drawable.
     */
    @Inject
    private Provider<Resources> resourcesProvider;

    @Override
    public Bitmap renderBitmap(Card2 card) {
        return buildBitmap(card.getMerchant(), card.getCode(), card.getFormat(), card.isInverted(), card.getStartChar(), card.getEndChar());
    }

    @Override
    public Bitmap renderBitmapWithOptions(String merchant, String barcode, String format, boolean inverted, String codabarStart, String codabarEnd) {
        return buildBitmap(merchant, barcode, format, inverted, codabarStart, codabarEnd);
    }

    @Override
    public String encodeFor(Store store, String code) {
        String encoding = null;

        String name = store.getName();

        if (!merchantService.isOtherMerchant(name)) {
            // Derive the format index from the store's data
            int category = (store.getSymbologyCode() - name.charAt(1));
            // Integer division: for the name "Bo" ('o' is 111, length 2) with symbology code 117,
            // (117 - 111) / 2 = 3, which gives EAN 13; the name needs at least two characters, or
            // charAt(1) throws.
            int categoryLength = category / name.length();

            // A result outside 0 to 14 leaves encoding null, so the shape-based fallback below
            // decides; 0 gives "N/A", which is not null and skips the fallback.
            switch (categoryLength) {
                case 0:
                    encoding = "N/A";
                    break;
                case 1:
                    encoding = "Code 39";
                    break;
                case 2:
                    encoding = "Code 128";
                    break;
                case 3:
                    encoding = "EAN 13";
                    break;
                case 4:
                    encoding = "UPCA";
                    break;
                case 5:
                    encoding = "EAN 128";
                    break;
                case 6:
                    encoding = "Codabar AA";
                    break;
                case 7:
                    encoding = "Codabar AB";
                    break;
                case 8:
                    encoding = "(Auto)";
                    break;
                case 9:
                    encoding = "Interleaved";
                    break;
                case 10:
                    encoding = "Codabar BB";
                    break;
                case 11:
                    encoding = "EAN 8";
                    break;
                case 12:
                    encoding = "Code 39P";
                    break;
                case 13:
                    encoding = "UPCE";
                    break;
                case 14:
                    encoding = "Codabar BC";
                    break;
                default:
                    break;
            }
        }
        if (encoding == null) {
            // Fall back to the shape of the code itself
            if (code == null) {
                encoding = "(Auto)";
            } else {
                int nchars = code.length();

                // Any non-digit means Code 128; otherwise length decides: 13 gives EAN 13, 11 or
                // 12 gives UPCA, an odd length under 11 (e.g. "12345") gives Code 39, and other
                // lengths such as 8 or 14 give Code 128.
                if (!StringUtils.isAllDigits(code)) {
                    encoding = "Code 128";
                } else if (nchars == 13) {
                    encoding = "EAN 13";
                } else if (nchars == 11 || nchars == 12) {
                    encoding = "UPCA";
                } else if (nchars < 11 && nchars % 2 == 1) {
                    encoding = "Code 39";
                } else {
                    encoding = "Code 128";
                }
            }
        }
        return encoding;
    }

    /**
     * Try to decode what barcode we're dealing with based on what the user entered.
     *
     * @param merchant  input
     * @param inputData input
     * @return barcodeType
     */
    @Override
    public String encode(String merchant, String inputData) {
        String encoding;
        Store store = merchantService.findMerchant(merchant);
        // Empty names, "other" merchants and names with no stored store are decided by length
        // alone, with no digit check; inputData must not be null here.
        if (TextUtils.isEmpty(merchant) || merchantService.isOtherMerchant(merchant) || store == null) {
            // Use the length of the entered data to decide
            int nchars = inputData.length();
            if (nchars == 13) {
                encoding = "EAN 13";
            } else if (nchars == 11 || nchars == 12) {
                encoding = "UPCA";
            } else if (nchars <= 10 && nchars % 2 == 0) {
                encoding = "Code 39";
            } else {
                encoding = "Code 128";
            }
        } else {
            encoding = encodeFor(store, inputData);
        }

        return encoding;
    }

    /**
     * Prepares the code for the format, encodes it into a binary bar pattern and renders that;
     * "(Auto)" first resolves a concrete format through encode.
     */
    private Bitmap buildBitmap(String merchant, String strBarcode, String encoding, boolean inverted, String codabarStart, String codabarEnd) {
        // Plain "Codabar" is wrapped with the caller's start and stop characters; the AA, AB, BB
        // and BC variants add fixed ones further down instead.
        if ("Codabar".equals(encoding)) {
            strBarcode = codabarStart + strBarcode + codabarEnd;
        }

        boolean addCheckDigit = false;
        // Auto mode resolves the format and reformats the code for the retailer unless the
        // merchant name contains "Other". It also makes the UPCA, EAN 8 and EAN 13 encoders add a
        // check digit.
        if ("(Auto)".equals(encoding)) {
            encoding = encode(merchant, strBarcode);
            if (!StringUtils.containsSubstring(merchant, "Other")) {
                strBarcode = BarcodeEncoder.formatForRetailer(strBarcode, merchant);
            }
            addCheckDigit = true;
        }

        // Quoted input and all Code 39 input only have their quote characters removed; every other
        // case goes through BarcodeStringEditor.prepare for its format.
        if ((strBarcode.startsWith("\"") && strBarcode.endsWith("\"")) || "Code 39".equals(encoding)) {
            // Remove the quotes
            strBarcode = StringUtils.removeSubstring(strBarcode, "\"");
        } else {
            strBarcode = BarcodeStringEditor.prepare(strBarcode, encoding);
        }

        // Get the rendering options
        BarcodeBitmapRenderer renderer = new BarcodeBitmapRenderer(strBarcode, inverted);

        // Barcoded Data to binary string.
        String binary_string = null;
        // A format that none of these branches matches, such as "N/A", leaves binary_string null
        // when it reaches the renderer.
        if ("Code 39".equals(encoding)) {
            binary_string = BarcodeEncoder.encodeCode39(strBarcode, false);
        } else if ("Code 39P".equals(encoding)) {
            binary_string = BarcodeEncoder.encodeCode39(strBarcode, true);
        } else if ("UPCE".equals(encoding)) {
            binary_string = BarcodeEncoder.encodeUpcE(strBarcode);
        } else if ("UPCA".equals(encoding)) {
            binary_string = BarcodeEncoder.encodeUpcA(strBarcode, addCheckDigit);
        } else if ("Code 128".equals(encoding)) {
            binary_string = BarcodeEncoder.encodeCode128(strBarcode, false);
        } else if ("EAN 8".equals(encoding)) {
            binary_string = BarcodeEncoder.encodeEan8(strBarcode, addCheckDigit);
        } else if ("EAN 13".equals(encoding)) {
            binary_string = BarcodeEncoder.encodeEan13(strBarcode, addCheckDigit);
        } else if ("EAN 128".equals(encoding)) {
            binary_string = BarcodeEncoder.encodeCode128Auto(strBarcode);
        } else if ("Codabar".equals(encoding)) {
            binary_string = BarcodeEncoder.encodeCodabar(strBarcode);
        } else if ("Codabar AA".equals(encoding)) {
            strBarcode = BarcodeStringEditor.addStartStop(strBarcode, "A", "A");
            binary_string = BarcodeEncoder.encodeCodabar(strBarcode);
        } else if ("Codabar AB".equals(encoding)) {
            strBarcode = BarcodeStringEditor.addStartStop(strBarcode, "A", "B");
            binary_string = BarcodeEncoder.encodeCodabar(strBarcode);
        } else if ("Codabar BB".equals(encoding)) {
            strBarcode = BarcodeStringEditor.addStartStop(strBarcode, "B", "B");
            binary_string = BarcodeEncoder.encodeCodabar(strBarcode);
        } else if ("Codabar BC".equals(encoding)) {
            strBarcode = BarcodeStringEditor.addStartStop(strBarcode, "B", "C");
            binary_string = BarcodeEncoder.encodeCodabar(strBarcode);
        } else if ("Interleaved".equals(encoding)) {
            binary_string = BarcodeEncoder.encodeInterleaved2of5(strBarcode);
        }

        Display display = windowManagerProvider.get().getDefaultDisplay();
        // Bar width is the shorter screen side divided by 160, truncated: a 720x1280 display gives
        // 720 / 160 = 4 pixels, and a side under 160 gives 0.
        int orientationSize = Math.min(display.getWidth(), display.getHeight());
        int multiplier = orientationSize / 160;
        renderer.moduleWidth = multiplier;
        Bitmap bmp = renderer.renderBitmap(binary_string);
        // A null bitmap from the renderer is replaced by the placeholder, which can itself be
        // null.
        if (bmp == null) {
            bmp = loadPlaceholderImage();
        }
        return bmp;
    }

    private Bitmap loadPlaceholderImage() {
        Bitmap bmp = null;
        Resources res = resourcesProvider.get();
        // The drawable is looked up by its full name at runtime; getIdentifier returns 0 when it
        // is absent, and null is then returned.
        int id = res.getIdentifier("com.oblavo.android:drawable/noimage", null, null);
        if (id != 0) {
            bmp = BitmapFactory.decodeResource(res, id);
        }
        return bmp;
    }
}
