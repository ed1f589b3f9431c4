/*
 * Renders a card's barcode as a bitmap. Requests from a Card or from loose fields both go through
 * getBarcodeImage, which attaches Codabar letters, resolves an "(Auto)" symbology through
 * getSymbology, applies merchant substitutions while it is still unresolved, cleans the code, and
 * builds the module string with the matching CardImageEncodings method. CardImage draws that
 * string at a scale taken from the display size, and a bundled placeholder drawable is used when
 * rendering yields null. The merchant service, resources and window manager are injected, and the
 * providers are resolved on each render.
 */
package com.oblavo.common.barcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.WindowManager;

import com.oblavo.android.model.Card;
import com.oblavo.android.service.merchants.MerchantService;
import com.oblavo.android.util.Text;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class CardImageServiceImpl implements CardImageService {
    /**
     * Tells whether a merchant is a listed one and gives its stored symbology code, which
     * getSymbology turns into an index.
     */
    @Inject
    private MerchantService _merchantService;
    @Inject
    private Provider<Resources> _resourcesProvider;
    @Inject
    private Provider<WindowManager> _windowManagerProvider;

    @Override
    public Bitmap getBarcodeImageFromCard(final Card card) {
        return getBarcodeImage(card.getMerchant(), card.getCode(), card.getSymbology(), card.isInverted(),
                card.getCodabarStart(), card.getCodabarEnd());
    }

    @Override
    public Bitmap getOthersBarcodeImage(String merchant, String code, String symbology, boolean inverted, String codabarStart,
            String codabarEnd) {
        return getBarcodeImage(merchant, code, symbology, inverted, codabarStart, codabarEnd);
    }

    /**
     * For a merchant that isOtherMerchant does not flag, maps an index derived from the stored
     * code to a symbology name. Otherwise, or for an index outside 0 to 14, it guesses from the
     * code alone.
     */
    @Override
    public String getSymbology(final String merchantName, String code) {
        // Sniff the symbology from the merchant name if it's available
        if (!_merchantService.isOtherMerchant(merchantName)) {
        // The second character of the name is subtracted from the stored code, and the result is
        // divided by the name length with integer division. A stored code of 'b' + 3*4 for a
        // three-letter name whose second letter is b gives index 4, UPCA. A name shorter than two
        // characters makes charAt throw.
        final int symbologyIndex = (_merchantService.getSymbologyCode(merchantName) - merchantName.charAt(1)) / merchantName.length();
        switch (symbologyIndex) {
            case 0:
                return "N/A";
            case 1:
                return "Code 39";
            case 2:
                return "Code 128";
            case 3:
                return "EAN 13";
            case 4:
                return "UPCA";
            case 5:
                return "EAN 128";
            case 6:
                return "Codabar AA";
            case 7:
                return "Codabar AB";
            case 8:
                return "(Auto)";
            case 9:
                return "Interleaved";
            case 10:
                return "Codabar BB";
            case 11:
                return "EAN 8";
            case 12:
                return "Code 39P";
            case 13:
                return "UPCE";
            case 14:
                return "Codabar BC";
            default:
                // unknown index, fall through to code sniffing
                break;
            }
        }

        // With no usable merchant index, a null code cannot be sniffed and stays "(Auto)".
        if (code == null) {
            return "(Auto)";
        } else {
            int length = code.length();

            // Sniff the symbology from the code
            if (!Text.isNumeric(code)) {
                return "Code 128";
            }

            // For example, 13 digits give EAN 13, 11 or 12 give UPCA, 12345 gives Code 39, and
            // 1234 or 14 digits give Code 128.
            if (length == 13) {
                return "EAN 13";
            }

            if ((length == 11) || (length == 12)) {
                return "UPCA";
            }

            // Return Code 39 symbology for short strings of an odd length.
            if ((length < 11) && (length % 2 == 1)) {
                return "Code 39";
            }

            return "Code 128";
        }
    }

    /**
     * Codabar letters are attached before the symbology lookup. The symbology is resolved before
     * substitution, so substitution runs only when the lookup still returns "(Auto)" and
     * Text.contains finds no "Other" in the merchant name. May return null when rendering fails
     * and the placeholder drawable is missing.
     */
    private Bitmap getBarcodeImage(String merchant, String code, String symbology, boolean inverted, String codabarStart, String codabarEnd) {
        // Ensure codabar codes are properly formatted prior to rendering.
        if ("Codabar".equals(symbology)) {
        // This runs before substitution and stripping, so the start and end letters also pass
        // through prepare. A null start or end is concatenated as the text "null".
        code = codabarStart + code + codabarEnd;
    }

        // Check -- does the merchant need something to be encoded with this
        // code?
        // Merchant Substitutions
        // Side effects: Sets a temporary symbology
        if ("(Auto)".equals(symbology)) {
            // This yields "(Auto)" again for merchant index 8 or a null code, which is the only
            // way the substitution below runs.
            symbology = getSymbology(merchant, code);
        }

        if ("(Auto)".equals(symbology)) {
            if (!Text.contains(merchant, "Other")) {
            code = CardImageEncodings.substituteNumbers(code, merchant);
        }
        }

        // Remove the quotes from the code if it's quoted or Code 39
        if ((code.startsWith("\"") && code.endsWith("\"")) || "Code 39".equals(symbology)) {
            // Quoted codes and Code 39 codes only have their double quotes removed and skip
            // prepare.
            code = Text.removeAllOccurences(code, "\"");
        } else {

            // Real-world barcode encoding strip invalid chars for this symbology
            code = BarcodeStringEditor.prepare(code, symbology);
        }

        CardImage cardImage = new CardImage(code);

        String binary = null;

        // Symbology names must match exactly. Any other value, including an unresolved "(Auto)",
        // leaves binary null when it reaches renderWithBinary. The lettered Codabar variants add
        // their start and stop through addStartStop, while plain Codabar relies on the letters
        // attached at the top.
        if ("Code 39".equals(symbology)) {
            binary = CardImageEncodings.code39(code, false);
        } else if ("Code 39P".equals(symbology)) {
            binary = CardImageEncodings.code39(code, true);
        } else if ("UPCE".equals(symbology)) {
            binary = CardImageEncodings.UPCE(code);
        } else if ("UPCA".equals(symbology)) {
            binary = CardImageEncodings.UPCA(code);
        } else if ("Code 128".equals(symbology)) {
            binary = CardImageEncodings.code128(code, false);
        } else if ("EAN 8".equals(symbology)) {
            binary = CardImageEncodings.EAN8(code);
        } else if ("EAN 13".equals(symbology)) {
            binary = CardImageEncodings.EAN13(code);
        } else if ("EAN 128".equals(symbology)) {
            binary = CardImageEncodings.EAN128(code);
        } else if ("Codabar".equals(symbology)) {
            binary = CardImageEncodings.codabar(code);
        } else if ("Codabar AA".equals(symbology)) {
            binary = CardImageEncodings.codabar(BarcodeStringEditor.addStartStop(code, "A", "A"));
        } else if ("Codabar AB".equals(symbology)) {
            binary = CardImageEncodings.codabar(BarcodeStringEditor.addStartStop(code, "A", "B"));
        } else if ("Codabar BB".equals(symbology)) {
            binary = CardImageEncodings.codabar(BarcodeStringEditor.addStartStop(code, "B", "B"));
        } else if ("Codabar BC".equals(symbology)) {
            binary = CardImageEncodings.codabar(BarcodeStringEditor.addStartStop(code, "B", "C"));
        } else if ("Interleaved".equals(symbology)) {
            binary = CardImageEncodings.interleaved(code);
        }

        WindowManager wm = _windowManagerProvider.get();
        Display defaultDisplay = wm.getDefaultDisplay();

        // The smaller side is rounded down to a multiple of 160 and divided by 160, so a 720 by
        // 1280 display gives 640 / 160 = 4.0, and a side under 160 gives a scale of 0.
        int displayWidth = Math.min(defaultDisplay.getWidth(), defaultDisplay.getHeight());

        // This uses the smaller of the display width and height to choose the scale factor
        cardImage.scale = (displayWidth - (displayWidth % 160)) / 160.0;
        Bitmap barcodeImage = cardImage.renderWithBinary(binary);
        if (null == barcodeImage) {
            // The placeholder can itself be null, so callers must handle a null bitmap.
            barcodeImage = getNoImageBitmap();
        }
        return barcodeImage;
    }

    private Bitmap getNoImageBitmap() {
        Resources resources = _resourcesProvider.get();
        int imageId = resources.getIdentifier("com.oblavo.android:drawable/noimage", null, null);
        // getIdentifier returns 0 when the drawable is absent, and in that case null is returned
        // instead of decoding anything.
        return (imageId != 0) ? BitmapFactory.decodeResource(resources, imageId) : null;
    }

}
