/*
 * Renders barcodes with BarcodeGenerator and reads them back with zxing, so each check compares
 * what a scanner decodes, not how the bars were drawn. Further tests cover how the generator picks
 * a format from the merchant and the data, how BarcodeTextFormatter groups digits for display, and
 * the case-insensitive text helpers. decode is the shared step: every rendering test passes its
 * bitmap through it and compares the "FORMAT:text" string.
 */
package com.oblavo.common.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.oblavo.android.model.Card2;
import com.oblavo.android.util.StringUtils;
import com.oblavo.android.util.Text;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeGeneratorTest {

    private final BarcodeGenerator generator = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BarcodeGenerator.class);

    /** Reads the drawn strip with zxing, with white margins around it: "FORMAT:text". */
    static String decode(Bitmap strip) throws Exception {
        // Adds 40 white pixels on each side as a quiet zone and copies only the strip's top row
        // into 10 identical rows. A 300-pixel strip gives a 380 by 10 buffer, with row y starting
        // at y * 380 + 40.
        int width = strip.getWidth() + 80;
        int[] pixels = new int[width * 10];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < 10; y++) {
            strip.getPixels(pixels, y * width + 40, width, 0, 0, strip.getWidth(), 1);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Keeps Codabar's start and stop letters in the decoded text, which is why the Codabar
        // cases expect "C12345D" and "B67890C".
        hints.put(DecodeHintType.RETURN_CODABAR_START_END, Boolean.TRUE);
        Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, 10, pixels))), hints);
        return result.getBarcodeFormat() + ":" + result.getText();
    }

    @Test
    public void drawsEachSymbologyWithTheRealBars() throws Exception {
        // Each case is format name, data and expected decode. UPCA gets its check digit appended,
        // turning 11 digits into 12, and Code 39P gains a check character at the end.
        String[][] cases = {
                {"EAN 13", "4006381333931", "EAN_13:4006381333931"},
                {"EAN 8", "55123457", "EAN_8:55123457"},
                {"UPCA", "03600029145", "UPC_A:036000291452"},
                {"UPCE", "01234565", "UPC_E:01234565"},
                {"Code 39", "HELLO-42", "CODE_39:HELLO-42"},
                {"Code 39P", "ABC", "CODE_39:ABCX"},
                {"Code 128", "Ab-1234567", "CODE_128:Ab-1234567"},
                {"EAN 128", "0112345678901231", "CODE_128:0112345678901231"},
                {"Interleaved", "1234567890", "ITF:1234567890"},
                {"Codabar", "12345", "CODABAR:C12345D"},
                {"Codabar BC", "67890", "CODABAR:B67890C"}};
        for (String[] c : cases) {
            // "C" and "D" are passed for every case; plain Codabar uses them as start and stop,
            // while "Codabar BC" still comes out with B and C.
            assertEquals(c[2], decode(generator.renderBitmapWithOptions("Other", c[1], c[0], false, "C", "D")));
        }
        // the card's Inverted flag draws the bars mirrored
        assertEquals("EAN_13:4006381333931", decode(generator.renderBitmapWithOptions("Other", "4006381333931", "EAN 13", true, null, null)));
        // quoted data skips the clean-up, so the check character counts lowercase letters too
        assertEquals("CODE_39:ABCX", decode(generator.renderBitmapWithOptions("Other", "\"abc\"", "Code 39P", false, null, null)));
        // nothing to draw: the placeholder image
        assertTrue(generator.renderBitmapWithOptions("Other", "123", "N/A", false, null, null).getHeight() > 1);
    }

    @Test
    public void theOlderCode39EncoderCountsLowercaseLettersInTheCheckCharacter() {
        // Uppercase and lowercase input give identical encodings when the check flag is on.
        assertEquals(CardImageEncodings.code39("ABC", true), CardImageEncodings.code39("abc", true));
    }

    @Test
    public void textChecksFindTheSubstringAtTheStartAndAcrossLines() {
        assertTrue(StringUtils.containsSubstring("Other", "Other"));
        // Both helpers match case-insensitively even when the searched text spans a newline.
        assertTrue(StringUtils.containsIgnoreCase("Main St\nCity Library", "city library"));
        assertTrue(Text.containsIgnoreCase("Main St\nCity Library", "city library"));
    }

    @Test
    public void drawsACardInTheFormatItsMerchantUses() throws Exception {
        Card2 card = new Card2();
        card.setMerchant("Corner Pharmacy");
        card.setCode("CP-1234");

        // No format is set on the card, so the merchant alone decides on Code 39.
        assertEquals("CODE_39:CP-1234", decode(generator.renderBitmap(card)));
    }

    @Test
    public void guessesTheFormatFromTheMerchantAndTheDigits() {
        // The merchant wins over the data: "Green Grocer" gets UPCA even for "ABC123". For "Other"
        // or no merchant, 13 digits give EAN 13 and 12 give UPCA. "Unknown Shop" with 8 digits
        // gets Code 39, and "Other" with 9 digits gets Code 128.
        assertEquals("UPCA", generator.encode("Green Grocer", "ABC123"));
        assertEquals("Codabar AA", generator.encode("City Library", "1234"));
        assertEquals("EAN 13", generator.encode("Other", "4006381333931"));
        assertEquals("UPCA", generator.encode("", "036000291452"));
        assertEquals("Code 39", generator.encode("Unknown Shop", "12345678"));
        assertEquals("Code 128", generator.encode("Other", "123456789"));
    }

    @Test
    public void groupsTheDigitsForDisplay() {
        // UPCA is split 1, 5, 5, 1 and EAN 13 is split 1, 6, 6, with two spaces after the first
        // group and before a lone last digit.
        assertEquals("0  12345 67890  5", BarcodeTextFormatter.formatForDisplay("012345678905", "Other", "UPCA"));
        assertEquals("4  006381 333931", BarcodeTextFormatter.formatForDisplay("4006381333931", "Other", "EAN 13"));
        // For Codabar AA the A and B end letters are dropped and the 14 digits are grouped 1, 4,
        // 5, 4; the short "A1234B" comes back unchanged.
        assertEquals("1  2345 67890  1234", BarcodeTextFormatter.formatForDisplay("A12345678901234B", "City Library", "Codabar AA"));
        assertEquals("A1234B", BarcodeTextFormatter.formatForDisplay("A1234B", "City Library", "Codabar AA"));
    }
}
