/*
 * Holds the symbology lookup tables. Its methods turn single characters, Code 128 values or digit
 * pairs into element strings a renderer can draw, and clean up text before encoding. The pattern
 * methods are pure lookups with no state, so they can be called in any order. Run prepare first,
 * because the character lookups match case exactly. The UPC tables are the same array objects as
 * the EAN ones, so editing one edits both.
 */
package com.oblavo.common.barcode;

import java.util.Locale;

/**
 * The symbology tables the encoders draw from, and the helpers that get card data ready for them.
 * Digit patterns are seven modules of '1' (bar) and '0' (space). Patterns of 'w' (wide) and 'n'
 * (narrow) elements alternate bar and space, starting with a bar.
 */
public class BarcodeStringEditor {

    /** UPC-E parity of the six digits ('E' even, 'O' odd), indexed by the check digit. */
    public static final String[] upcEParity = {"EEEOOO", "EEOEOO", "EEOOEO", "EEOOOE", "EOEEOO", "EOOEEO", "EOOOEE", "EOEOEO", "EOEOOE", "EOOEOE"};

    /**
     * Left-hand EAN digit patterns with odd parity, indexed by digit; the left digits of UPC-A
     * reuse this array.
     */
    public static final String[] eanLeftOdd = {"0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011", "0110111", "0001011"};

    /**
     * Even-parity left-hand patterns, indexed by digit; the even digits of UPC-E use this same
     * array.
     */
    public static final String[] eanLeftEven = {"0100111", "0110011", "0011011", "0100001", "0011101", "0111001", "0000101", "0010001", "0001001", "0010111"};

    /**
     * Right-hand patterns, indexed by digit; UPC-A shares them.
     */
    public static final String[] eanRight = {"1110010", "1100110", "1101100", "1000010", "1011100", "1001110", "1010000", "1000100", "1001000", "1110100"};

    /** EAN-13 parity of the six left digits ('0' odd, '1' even), indexed by the first digit. */
    public static final String[] eanParity = {"000000", "001011", "001101", "001110", "010011", "011001", "011100", "010101", "010110", "011010"};

    /**
     * These three are aliases of the EAN arrays, not copies.
     */
    public static final String[] upcLeft = eanLeftOdd;

    public static final String[] upcRight = eanRight;

    public static final String[] upcEEven = eanLeftEven;

    /** Code 128 values of the ASCII characters: [0] code set A, [1] code set B. */
    public static final int[][] codeSetValues = new int[2][128];

    static {
        // In set A, control characters 0-31 get 64-95, characters 32-95 get c-32 and 96-127 get 0:
        // 'A' (65) gives 33 and carriage return (13) gives 77. In set B, 32-127 get c-32, so 'a'
        // (97) gives 65, and control characters get 0.
        for (int c = 0; c < 128; c++) {
            codeSetValues[0][c] = c < 32 ? c + 64 : (c < 96 ? c - 32 : 0);
            codeSetValues[1][c] = c < 32 ? 0 : c - 32;
        }
    }

    /**
     * A character's position in this string is its index into code39Patterns, so the two must stay
     * aligned.
     */
    private static final String code39Characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";

    private static final String[] code39Patterns = {
            "nnnwwnwnn", "wnnwnnnnw", "nnwwnnnnw", "wnwwnnnnn", "nnnwwnnnw", "wnnwwnnnn", "nnwwwnnnn", "nnnwnnwnw", "wnnwnnwnn", "nnwwnnwnn",
            "wnnnnwnnw", "nnwnnwnnw", "wnwnnwnnn", "nnnnwwnnw", "wnnnwwnnn", "nnwnwwnnn", "nnnnnwwnw", "wnnnnwwnn", "nnwnnwwnn", "nnnnwwwnn",
            "wnnnnnnww", "nnwnnnnww", "wnwnnnnwn", "nnnnwnnww", "wnnnwnnwn", "nnwnwnnwn", "nnnnnnwww", "wnnnnnwwn", "nnwnnnwwn", "nnnnwnwwn",
            "wwnnnnnnw", "nwwnnnnnw", "wwwnnnnnn", "nwnnwnnnw", "wwnnwnnnn", "nwwnwnnnn", "nwnnnnwnw", "wwnnnnwnn", "nwwnnnwnn", "nwnwnwnnn",
            "nwnwnnnwn", "nwnnnwnwn", "nnnwnwnwn", "nwnnwnwnn"};

    /**
     * A character's position in this string is its index into codabarPatterns, so the two must
     * stay aligned.
     */
    private static final String codabarCharacters = "0123456789-$:/.+ABCD";

    private static final String[] codabarPatterns = {
            "nnnnnww", "nnnnwwn", "nnnwnnw", "wwnnnnn", "nnwnnwn", "wnnnnwn", "nwnnnnw", "nwnnwnn", "nwwnnnn", "wnnwnnn",
            "nnnwwnn", "nnwwnnn", "wnnnwnw", "wnwnnnw", "wnwnwnn", "nnwnwnw", "nnwwnwn", "nwnwnnw", "nnnwnww", "nnnwwwn"};

    /**
     * Indexed by digit; each entry has five wide/narrow elements, which interleavedPattern weaves
     * with another digit's.
     */
    private static final String[] interleavedDigits = {"nnwwn", "wnnnw", "nwnnw", "wwnnn", "nnwnw", "wnwnn", "nwwnn", "nnnww", "wnnwn", "nwnwn"};

    /** Code 128 bar and space widths of the values 0 to 106 (106 is the stop symbol). */
    private static final String[] code128Widths = {
            "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
            "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
            "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
            "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
            "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
            "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
            "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
            "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
            "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
            "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
            "114131", "311141", "411131", "211412", "211214", "211232", "2331112"};

    /** The nine elements of a Code 39 character and the narrow gap after it; "" if it has none. */
    public static String code39Pattern(char c) {
        // indexOf is case-sensitive, so a lowercase letter finds no pattern unless prepare has
        // upper-cased it.
        int index = code39Characters.indexOf(c);
        // The appended narrow element is the gap between characters, so returned patterns can be
        // joined directly.
        return index < 0 ? "" : code39Patterns[index] + "n";
    }

    /** The seven elements of a Codabar character and the narrow gap after it; "" if it has none. */
    public static String codabarPattern(char c) {
        int index = codabarCharacters.indexOf(c);
        // Case-sensitive like code39Pattern, so Codabar start/stop letters must be upper case; the
        // trailing narrow element is the gap between characters.
        return index < 0 ? "" : codabarPatterns[index] + "n";
    }

    /**
     * Code 93 elements are one to four modules wide, which a pattern of wide and narrow elements
     * cannot hold, so no character has one here.
     */
    public static String code93Pattern(char c) {
        return "";
    }

    /** The modules of a Code 128 value. */
    public static String code128Pattern(int value) {
        StringBuilder modules = new StringBuilder();
        // Nothing checks the value, so one outside 0-106 throws ArrayIndexOutOfBoundsException.
        String widths = code128Widths[value];
        for (int i = 0; i < widths.length(); i++) {
            // Each digit is a run length in modules. Even positions are bars and odd positions
            // spaces, so widths that begin 2,1,3 start with 11 0 111. The seven-width stop symbol
            // works the same way and ends on a bar.
            for (int w = widths.charAt(i) - '0'; w > 0; w--) {
                modules.append(i % 2 == 0 ? '1' : '0');
            }
        }
        return modules.toString();
    }

    /** A digit pair of Interleaved 2 of 5: the bars of the first digit between the spaces of the second. */
    public static String interleavedPattern(int pair) {
        // pair must be 0-99: the tens digit supplies the bars and the units digit the spaces. For
        // example, 47 takes its bars from digit 4 and its spaces from digit 7. A negative or
        // larger pair indexes outside the table and throws.
        String bars = interleavedDigits[pair / 10];
        String spaces = interleavedDigits[pair % 10];
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Alternates a bar of the first digit with a space of the second, giving ten elements
            // for the two digits.
            pattern.append(bars.charAt(i)).append(spaces.charAt(i));
        }
        return pattern.toString();
    }

    /** Drops the characters the format cannot draw; data of other formats comes back as it is. */
    public static String prepare(String data, String format) {
        String allowed;
        // Numeric formats keep digits only, so "12-ab3" for EAN 13 becomes "123".
        if ("UPCA".equals(format) || "UPCE".equals(format) || "EAN 8".equals(format) || "EAN 13".equals(format)
                || "Interleaved".equals(format)) {
            allowed = "0123456789";
        } else if (format != null && format.startsWith("Codabar")) {
            allowed = codabarCharacters;
        } else if (format != null && format.startsWith("Code 39")) {
            allowed = code39Characters;
        } else if ("Code 128".equals(format) || "EAN 128".equals(format)) {
            // null stands for Code 128, which keeps every character from space to 127 unchanged,
            // case included.
            allowed = null;
        } else {
            // Unknown or null formats skip filtering and get the same string back.
            return data;
        }
        StringBuilder kept = new StringBuilder();
        for (char c : data.toCharArray()) {
            // The other formats test the upper-cased character and keep it upper case. So "ab-1"
            // for Code 39 becomes "AB-1", and Codabar's lowercase a-d become its start/stop
            // letters.
            if (allowed == null ? c >= 32 && c < 128 : allowed.indexOf(Character.toUpperCase(c)) >= 0) {
                kept.append(allowed == null ? c : Character.toUpperCase(c));
            }
        }
        return kept.toString();
    }

    /** Puts the Codabar start and stop characters around the data unless it already has them. */
    public static String addStartStop(String data, String start, String stop) {
        // The upper-cased copy is taken once and fixed to Locale.US, so lowercase start or stop
        // letters already present count. start and stop must themselves be upper case to ever
        // match. Example: "123" with A and B gives "A123B", while "a123b" is returned as it is.
        String upper = data.toUpperCase(Locale.US);
        if (!upper.startsWith(start)) {
            data = start + data;
        }
        if (!upper.endsWith(stop)) {
            data = data + stop;
        }
        return data;
    }
}
