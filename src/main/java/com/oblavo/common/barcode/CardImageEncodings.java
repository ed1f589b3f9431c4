/*
 * Builds bar-and-space module strings for the barcode symbologies that card images draw.
 * substituteNumbers first rewrites a code for particular merchants by trimming it, padding it or
 * adding fixed prefixes and suffixes. Each encoder then pads short input, adds a computed check
 * digit where the symbology has one, and adds guard or start and stop characters. It joins
 * per-character patterns from BarcodeStringEditor's tables, and where the code writes modules
 * itself, '1' is a bar and '0' a space. UPCE, UPCA, EAN8 and EAN13 return null for lengths they
 * cannot handle, while code39, code128, codabar and interleaved return an empty string for empty
 * input; no method keeps any state.
 */
package com.oblavo.common.barcode;

import com.oblavo.android.util.Text;

/**
 * Holds only static package-private helpers and declares no fields.
 */
public abstract class CardImageEncodings {

    /**
     * The merchant name is compared exactly and case-sensitively, and only the first matching
     * branch applies; an unmatched or null merchant returns the code unchanged. length is read
     * once from the input, so each test inside a branch refers to the original length, not to a
     * value already rewritten. A null code throws on length().
     */
    static String substituteNumbers(String code, String merchant) {
        int length = code.length();
        if ("Tesco".equals(merchant)) {
        // A longer code keeps only its last 12 characters before the prefix, so 12345678901234
        // becomes 9794345678901234; a shorter code gets the prefix as it is.
        if (length > 12) {
            String nc = code.substring(length - 12, length);
            code = "9794" + nc;
        } else {
            code = "9794" + code;
        }
    } else if ("King Soopers".equals(merchant)) {

        // Use the last 8 digits when long numbers are entered
        if (length > 8) {
            // For example, 1234567890 keeps 34567890 and becomes 490345678908, twelve characters.
            String nc = code.substring(length - 8, length);
            code = ("490" + nc) + "8";
        } else {
            code = ("490" + code) + "8";
        }
    } else if ("Dominick's".equals(merchant)) {

        // Use the last 10 digits when long numbers are entered
        if (length > 10) {
            String nc = code.substring(length - 10, length);
            // A 12-character code keeps its last ten and yields 11 characters; shorter codes are
            // only prefixed.
            code = "4" + nc;
        } else {
            code = "4" + code;
        }
    } else if ("Save Mart".equals(merchant)) {

        // Use the last 12 digits when long numbers are entered
        if (length > 12) {
            String nc = code.substring(length - 12, length);
            code = nc;
        }
    } else if ("Stanford University Faculty".equals(merchant)) {

        // Use the last 10 digits when long numbers are entered
        if (length > 10) {
            String nc = code.substring(length - 10, length);
            code = nc;
        }
    } else if ("Ukrop's".equals(merchant)) {

        // Keep characters 6 to 10 of an 18 character code
        if (length == 18) {
            String nc = code.substring(6, 11);
            code = nc;
        }
    } else if ("Ace Hardware".equals(merchant)) {

        // Pad 11 and 12 character codes to 13 characters
        if (length == 11) {
            // Both paddings end at 13 characters; any other length passes through unchanged.
            code = "04" + code;
        } else if (length == 12) {
            code = "0" + code;
        }

    } else if ("Mountain Eqiupment Co-Op".equals(merchant)) {

        // Prepend the leading 0 and append trailing 6
        code = ("0" + code) + "6";

    } else if ("Publix-Upromise".equals(merchant)) {

        // Prepend 41 if the card is 10 digits long
        if (length == 10) {
            code = "41" + code;
        }
    } else if ("Shoppers Drug Mart".equals(merchant)) {

        // Prepend 41 if the card is 9 digits long
        if (length == 9) {
            code = "41" + code;
        }

    } else if ("Price Chopper".equals(merchant) || "HBC Rewards ".equals(merchant) || "Acme".equals(merchant)) {

        // Pad 9, 10 and 11 digit codes to 12 digits
        if (length == 9) {
            // Each padding ends at 12 characters, so 123456789 becomes 040123456789.
            code = "040" + code;
        } else if (length == 10) {
            code = "04" + code;
        } else if (length == 11) {
            code = "0" + code;
        }

    } else if ("Rite-Aid".equals(merchant)) {
        // The prefix is added only when it is missing, so running this again on an already
        // rewritten code does not double it.
        if (!Text.startsWith(code, "MK")) {
            code = "MK" + code;
        }

    } else if ("Movie Gallery".equals(merchant)) {
        if (!Text.startsWith(code, "/")) {
            code = "/" + code;
        }

    } else if ("Binny's Beverage Depot".equals(merchant)) {
        // The wrapping is unconditional, so a code that already carries this prefix and suffix
        // gets them twice.
        code = "FS" + code + "*";

    } else if ("Jewel-Osco".equals(merchant)) {

        // If the code is 11 digits long then no substitutions are needed (it's a UPCA)
        if (length != 11) {

            // Trim last 2 digits if longer than 11, prepend a 4 if 10 digits long
            if (length > 11) {
                // A 13-character code loses its last two and becomes 11. The test below uses the
                // original length, so a 12-character code cut to 10 is not prefixed.
                code = code.substring(0, length - 2);
            }
            if (length == 10) {
                code = "4" + code;
            }
        }

    } else if ("Tom Thumb".equals(merchant) || "Randalls".equals(merchant) || "Simon David".equals(merchant)) {

        // Take the first 11 digits of a 13 digit code, prepend a 0 to a 12 digit code
        if (length == 13) {
            String nc = code.substring(0, 11);
            code = nc;
        } else if (length == 12) {
            code = "0" + code;
        }

    } else if ("National Pharmacies".equals(merchant)) {

        // Prepend 000 and append 0 if the card is 7 digits long
        if (length == 7) {
            code = ("000" + code) + "0";
        }

    } else if ("CVS".equals(merchant) || "CVS/pharmacy".equals(merchant) || "Ralphs".equals(merchant)) {
        // A 12-character code becomes 13 characters; other lengths are left alone.
        if (length == 12) {
            code = "0" + code;
        }

    } else if ("Modell's".equals(merchant) || "BJ's".equals(merchant)) {

        // Prepend a 00 if the card is 9 digits long, or 0 if the card is 10 digits long
        if (length == 9) {
            code = "00" + code;
        } else if (length == 10) {
            code = "0" + code;
        }

    } else if ("Ollies Bargain Outlet".equals(merchant)) {

        // Prepend 000 if the card is 8 digits long
        if (length == 8) {
            code = "000" + code;
        }

    } else if ("Saks Fifth Ave OFF 5TH".equals(merchant)) {

        // Prepend 0000 if the card is 10 digits long
        if (length == 10) {
            code = "0000" + code;
        }

    } else if ("H Mart".equals(merchant)) {

        // Strip the first digit
        if (length > 0) {
            // Without the length check, an empty code would make substring(1) throw.
            code = code.substring(1);
        }

    } else if ("Mr. Clean Car Wash".equals(merchant) || "Jax Kar Wash".equals(merchant)) {
        code = "$C" + code;

    } else if ("Boat US".equals(merchant)) {
        code = "V" + code;

    } else if ("Hertfordshire Library".equals(merchant)) {

        // Strip the first digit
        if (length > 0) {
            code = code.substring(1);
        }
    }


        return code;
    }

    /**
     * Non-digits are dropped first, and then only an 8-digit value starting with 0 is encoded;
     * anything else returns null. Digits 0 and 7 are not drawn. Digit 7 is taken as given, not
     * recomputed, and through upcEParity it chooses the table for each of digits 1 to 6. The bars
     * close with the literal 010101 guard.
     */
    static String UPCE(String code) {
        code = Text.stripNonNumericCharacters(code);
        StringBuffer binary = new StringBuffer();
        String result = null;
        if (code.length() == 8) {
            if (code.startsWith("0")) {
                binary.append("101");
                char[] ld = code.toCharArray();
                if (ld != null) {
                    for (int i = 1; i < 7; i++) {

                        // The upcEParity entry for digit 7 is read at positions 0 to 5; 'E'
                        // selects upcEEven and any other character selects upcLeft.
                        if (BarcodeStringEditor.upcEParity[ld[7] - '0'].charAt(i - 1) == 'E') {
                            binary.append(BarcodeStringEditor.upcEEven[ld[i] - '0']);
                        } else {
                            binary.append(BarcodeStringEditor.upcLeft[ld[i] - '0']);
                        }
                    }
                }
                binary.append("010101");
                result = binary.toString();
            }
        }
        return result;
    }

    /**
     * Accepts 10 to 12 characters and returns null for any other length. A 10-character code has a
     * 0 appended, not prepended, and then gets a check digit like an 11-character code. A
     * 12-character code is encoded as given, without checking its last digit. Each character
     * indexes the pattern tables by its offset from '0', so a non-digit gives an index outside 0
     * to 9.
     */
    static String UPCA(String code) {
        StringBuffer binary = new StringBuffer();
        String result = null;
        if ((code.length() >= 10) && (code.length() <= 12)) {

            // Add a 0 if the code is 10 digits long
            if (code.length() == 10) {
                code = code + "0";
            }

            // Calculate the checksum and append if the code is 11 digits long
            if (code.length() == 11) {
                // Digits at even positions 0, 2 … 10 are weighted 3 and the rest 1. For
                // 03600029145 this gives 3*14 + 16 = 58, so the check digit is 10 - 8 = 2 and the
                // result is 036000291452.
                int checksum = 0;
                char[] cd = code.toCharArray();
                if (cd.length > 0) {
                    for (int i = 0; i < 11; i++) {
                        int sum = cd[i] - '0';
                        if ((i % 2) == 0) {
                            sum *= 3;
                        }
                        checksum += sum;
                    }
                }
                int checksum1 = 10 - (checksum % 10);
                // The extra % 10 turns a remainder of 0 into check digit 0 instead of 10.
                code = code + String.valueOf((checksum1 % 10));
            }

            // Encode the bar code if we have a 12 digit long code.
            if (code.length() == 12) {
                binary.append("101");

                // Left digits (0-5) only
                String leftDigits = code.substring(0, 6);
                char[] ld = leftDigits.toCharArray();
                if (ld.length > 0) {
                    for (int i = 0; i < 6; i++) {
                        binary.append(BarcodeStringEditor.upcLeft[ld[i] - '0']);
                    }
                }

                // Center UPC-A
                binary.append("01010");

                // Right digits (6-11) only
                code = code.substring(6, code.length());
                char[] rd = code.toCharArray();
                if (rd != null) {
                    for (int i = 0; i < 6; i++) {
                        binary.append(BarcodeStringEditor.upcRight[rd[i] - '0']);
                    }
                }

                // End UPC-A
                binary.append("101");
            }
            // Every accepted length has reached 12 characters by this point, so input of 10 to 12
            // characters always yields a non-null string.
            result = binary.toString();
        }
        return result;
    }

    /**
     * There is no length check up front. Six characters get a leading 0, seven get a check digit,
     * and only a resulting length of 8 is encoded; anything else returns null. An 8-character
     * input is encoded without checking its last digit.
     */
    static String EAN8(String code) {
        StringBuffer binary = new StringBuffer();
        String result = null;

        // Prepend a leading 0
        if (code.length() == 6) {
            code = "0" + code;
        }

        // Calculate the checksum and append if the code is 7 digits long
        if (code.length() == 7) {
            // Positions 0, 2, 4 and 6 carry weight 3, and the loop direction does not affect the
            // sum. For 5512345 this gives 3*14 + 11 = 53, so the check digit is 7 and the result
            // is 55123457.
            int checksum = 0;
            char[] cd = code.toCharArray();
            if (cd != null) {
                for (int i = 6; i >= 0; i--) {
                    int sum = cd[i] - '0';
                    if (i % 2 == 0) {
                        sum *= 3;
                    }
                    checksum += sum;
                }
            }
            int checksum1 = 10 - (checksum % 10);
            code = code + String.valueOf((checksum1 % 10));
        }

        // Encode the bar code if we have a 8 digit long code.
        if (code.length() == 8) {
            binary.append("101");
            char[] cd = code.toCharArray();
            if (cd != null) {

                // Left digits only
                String leftDigits = code.substring(0, 4);
                char[] ld = leftDigits.toCharArray();
                if (ld != null) {
                    for (int i = 0; i < 4; i++) {
                        // All four left digits use the odd table, because EAN-8 has no
                        // parity-selecting digit.
                        binary.append(BarcodeStringEditor.eanLeftOdd[ld[i] - '0']);
                    }
                }

                binary.append("01010");

                // Right digits only
                String code1 = code.substring(4, 4 + 4);
                char[] rd = code1.toCharArray();
                if (rd != null) {
                    for (int i = 0; i < 4; i++) {
                        binary.append(BarcodeStringEditor.eanRight[rd[i] - '0']);
                    }
                }
            }
            binary.append("101");
            result = binary.toString();
        }
        return result;
    }

    /**
     * Accepts 11 to 13 characters and returns null otherwise. Eleven characters are padded with a
     * leading 0 and twelve get a check digit, so the encoding step always sees 13.
     */
    static String EAN13(String code) {
        StringBuffer binary = new StringBuffer();
        String result = null;
        if ((code.length() >= 11) && (code.length() <= 13)) {

            // Prepend a leading 0 if the code is 11 digits long
            if (code.length() == 11) {
                code = "0" + code;
            }

            // Calculate the checksum and append if the code is 12 digits
            // long
            if (code.length() == 12) {
                // Odd positions carry weight 3 here, so a UPC-A number with a 0 prepended gets the
                // same check digit as in UPCA. For 400638133393 the sum is 3*23 + 20 = 89, so the
                // check digit is 1.
                int checksum = 0;
                char[] cd = code.toCharArray();
                if (cd != null) {
                    for (int i = 11; i >= 0; i--) {
                        int sum = cd[i] - '0';
                        if (i % 2 == 1) {
                            sum *= 3;
                        }
                        checksum += sum;
                    }
                }
                int checksum1 = 10 - (checksum % 10);
                code = code + String.valueOf((checksum1 % 10));
            }

            // Encode the bar code if we have a 13 digit long code.
            if (code.length() == 13) {
                binary.append("101");
                char[] cd = code.toCharArray();
                if (cd != null) {
                    // The first digit is not drawn as bars. Instead it picks odd ('0') or even
                    // parity for each left digit from eanParity.
                    int countryCode = cd[0] - '0';
                    String leftDigits = code.substring(1, 1 + 6);
                    char[] ld = leftDigits.toCharArray();
                    if (ld != null) {
                        for (int i = 0; i < 6; i++) {

                            // The eanParity entry is read at positions 0 to 5, one per left digit;
                            // any character other than '0' selects the even table.
                            if (BarcodeStringEditor.eanParity[countryCode].charAt(i) == '0') {
                                binary.append(BarcodeStringEditor.eanLeftOdd[ld[i] - '0']);
                            } else {
                                binary.append(BarcodeStringEditor.eanLeftEven[ld[i] - '0']);
                            }
                        }
                    }
                    binary.append("01010");
                    // Digits 7 to 12, including the check digit, all use the right table.
                    String code1 = code.substring(7, 7 + 6);
                    char[] rd = code1.toCharArray();
                    if (rd != null) {
                        for (int i = 0; i < 6; i++) {
                            binary.append(BarcodeStringEditor.eanRight[rd[i] - '0']);
                        }
                    }
                }
                binary.append("101");
            }
            result = binary.toString();
        }
        return result;
    }

    /**
     * This is Code 128 with FNC1, value 102, placed right after the start character, as GS1-128
     * requires.
     */
    static String EAN128(String code) {
        return code128(code, true);
    }

    /**
     * Adds '*' start and stop characters when they are missing. When useChecksum is set, it
     * inserts a mod-43 check character before the final '*'. Each character's pattern is read as
     * ten symbols: 'w' gives two modules and 'n' one, with even positions drawn as bars and odd
     * positions as spaces. An empty code yields an empty string.
     */
    static String code39(String code, boolean useChecksum) {
        StringBuilder binary = new StringBuilder();
        if (code.length() > 0) {
            if (!Text.startsWith(code, "*")) {
                code = "*" + code;
            }
            if (!Text.endsWith(code, "*")) {
                code = code + "*";
            }
            if (useChecksum) {
                char[] charSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".toCharArray();
                // Each character between the asterisks adds its index in charSet, and characters
                // not found add 0. For ABC the sum is 10 + 11 + 12 = 33, so the check character is
                // charSet[33], X, and the result is *ABCX*.
                int check = 0;
                char[] d = code.toUpperCase().toCharArray();
                for (int i = 1; i < code.length() - 1; i++) { // do not check the
                    // 2 asterisk chars.
                    for (int j = 0; j < 43; j++) {
                        if (d[i] == charSet[j]) {
                            check += j;
                            break;
                        }
                    }
                }
                check = check % 43;
                char checksumChar = charSet[check];
                // Replace the last asterisk by the calculated checksum_char
                code = code.substring(0, code.length() - 1) + checksumChar + "*";
            }
            // Upper-casing here means lower-case letters are drawn as capitals, matching the
            // upper-cased characters used for the checksum.
            StringBuffer ucode = new StringBuffer(code.toUpperCase());
            if (ucode.charAt(0) != '*') {
                ucode.insert(0, '*');
            }
            if (ucode.charAt(ucode.length() - 1) != '*') {
                ucode.append('*');
            }
            char[] d = ucode.toString().toCharArray();
            if (d != null) {
                for (int i = 0; i < ucode.length(); i++) {
                    String pattern = BarcodeStringEditor.code39Pattern(d[i]);
                    char[] p = pattern.toCharArray();
                    if (p != null) {
                        for (int j = 0; j < 10; j++) {
                            if (p[j] == 'w') {
                                if (j % 2 == 0) {
                                    binary.append("11");
                                } else {
                                    binary.append("00");
                                }
                            } else if (p[j] == 'n') {
                                if (j % 2 == 0) {
                                    binary.append("1");
                                } else {
                                    binary.append("0");
                                }
                            }
                        }
                    }
                }
            }
        }
        return binary.toString();
    }

    /**
     * Uses only set B (subset 1) and set C (subset 2, digit pairs), because nothing here ever
     * selects subset 0. The check value is the start value plus each later symbol's value times
     * its position from 1, taken mod 103, and the stop symbol 106 follows it. For 123456 the start
     * is C (105), and 105 + 12*1 + 34*2 + 56*3 = 353; 353 % 103 = 44.
     */
    static String code128(String code, boolean isGs1) {
        StringBuffer binary = new StringBuffer();
        if (code.length() > 0) {
            int len = code.length();
            int subset = -1;
            int nextSubset = -1;
            int barLength = 35; // 103 + checkchar + end
            int weight = 1;
            int sum = 0;
            StringBuffer encoded = new StringBuffer("");
            char[] d = code.toCharArray();
            if (d.length > 0) {
                for (int index = 0; index < len; index++) {
                    if (Character.isDigit(d[index])) {
                        if (subset == 2) {
                            // In set C, a digit that is last or is followed by a non-digit cannot
                            // form a pair, so the code switches back to B before encoding it.
                            if ((index == len - 1) || (!Character.isDigit(d[index + 1]))) {
                                nextSubset = 1;
                            }
                        } else {
                            // The scan stops at a non-digit or at the last index, so j - index is
                            // the run length, or one less when the run ends the code. 1234A
                            // therefore switches to C, 1234 alone does not, and 12345 does.
                            int j = index;
                            while (Character.isDigit(d[j]) && (j < len - 1)) {
                                j++;
                            }
                            if (j - index > 3) {
                                nextSubset = 2;
                            }
                        }
                    } else if ((subset == 0) || (subset == 2)) {
                        nextSubset = 1;
                    }

                    if (subset == -1) {

                        if (nextSubset == -1) {
                            nextSubset = 1;
                        }

                        // Start symbols are 103 + set, so 104 for B and 105 for C, and the start
                        // value enters the sum unweighted.
                        sum = 103 + nextSubset;
                        encoded.append(BarcodeStringEditor.code128Pattern(sum));
                        if (isGs1) {
                            // FNC1 takes weight 1, which shifts the weight of every data symbol up
                            // by one.
                            encoded.append(BarcodeStringEditor.code128Pattern(102));
                            sum += weight * 102;
                            weight++;
                        }
                        subset = nextSubset;

                    } else if (subset != nextSubset) {

                        // Value 99 switches from B to C and value 100 from C to B, and each switch
                        // symbol is weighted like data.
                        if (subset == 1) {

                            if (nextSubset == 2) {
                                encoded.append(BarcodeStringEditor.code128Pattern(99));
                                sum += weight * 99;
                                weight++;
                            }

                        } else if ((subset == 2) && (nextSubset == 1)) {

                            encoded.append(BarcodeStringEditor.code128Pattern(100));
                            sum += weight * 100;
                            weight++;

                        }
                        subset = nextSubset;

                    }

                    // In set C, the next two characters are read as one value from 00 to 99, and
                    // the index++ below skips the second of them. Otherwise the value comes from
                    // codeSetValues, indexed by the character.
                    int value = (subset == 2) ? Integer.valueOf(code.substring(index, index + 2)) : BarcodeStringEditor.codeSetValues[subset][d[index]];
                    String pattern = BarcodeStringEditor.code128Pattern(value);
                    encoded.append(pattern);
                    sum += value * weight;
                    weight++;
                    if (subset == 2) {
                        index++;
                    }
                }

                encoded.append(BarcodeStringEditor.code128Pattern(sum % 103));
                encoded.append(BarcodeStringEditor.code128Pattern(106));
            }
            barLength += (weight - 1) * 11;
            binary = encoded;
        }
        return binary.toString();
    }

    /**
     * The code is expected to carry any start and stop letters already. Each character's pattern
     * is read as eight symbols: 'w' gives two modules and 'n' one, with bars at even positions and
     * spaces at odd positions. The first pass only counts modules to presize the buffer, and the
     * second writes them.
     */
    static String codabar(String code) {
        StringBuffer binary = new StringBuffer();
        if (code.length() > 0) {
            char[] d = code.toCharArray();
            if (d.length > 0) {
                int blen = 0;
                for (int i = 0; i < d.length; i++) {
                    String pattern = BarcodeStringEditor.codabarPattern(d[i]);
                    char[] p = pattern.toCharArray();
                    if (p.length > 0) {
                        for (int j = 0; j < 8; j++) {
                            if (p[j] == 'w') {
                                blen += 2;
                            } else if (p[j] == 'n') {
                                blen++;
                            }
                        }
                    }
                }
                binary = new StringBuffer(blen);
                for (int i = 0; i < d.length; i++) {
                    String pattern = BarcodeStringEditor.codabarPattern(d[i]);
                    char[] p = pattern.toCharArray();
                    if (p.length > 0) {
                        for (int j = 0; j < 8; j++) {
                            if (p[j] == 'w') {
                                if (j % 2 == 0) {
                                    binary.append("11");
                                } else {
                                    binary.append("00");
                                }
                            } else if (p[j] == 'n') {
                                if (j % 2 == 0) {
                                    binary.append("1");
                                } else {
                                    binary.append("0");
                                }
                            }
                        }
                    }
                }
            }
        }

        return binary.toString();
    }

    /**
     * An odd-length code gets a leading 0 because digits are encoded in pairs, so 123 becomes 0123
     * and is drawn as the pairs 01 and 23. Each pair's value selects a ten-symbol pattern with
     * bars at even positions and spaces at odd positions, framed by 1010 and 1101. A pair that is
     * not numeric makes parseInt throw NumberFormatException; an empty code yields an empty
     * string.
     */
    static String interleaved(String code) {
        StringBuffer binary = new StringBuffer();
        int len = code.length();
        if (len > 0) {
            if (len % 2 > 0) {
                code = "0" + code;
                len++;
            }
        }
        if (len > 0) {
            int hlen = len / 2;
            char[] d = code.toCharArray();
            if (d.length > 0) {
                int blen = 8;
                for (int i = 0; i < hlen; i++) {
                    String co = code.substring(i * 2, (i * 2) + 2);
                    int value = Integer.parseInt(co);
                    String pattern = BarcodeStringEditor.interleavedPattern(value);
                    char[] p = pattern.toCharArray();
                    if (p.length > 0) {
                        for (int j = 0; j < 10; j++) {
                            if (p[j] == 'w') {
                                blen += 2;
                            } else if (p[j] == 'n') {
                                blen++;
                            }
                        }
                    }
                }
                binary.append("1010");
                for (int i = 0; i < hlen; i++) {
                    String co = code.substring(i * 2, (i * 2) + 2);
                    int value = Integer.parseInt(co);
                    String pattern = BarcodeStringEditor.interleavedPattern(value);
                    char[] p = pattern.toCharArray();
                    if (p.length > 0) {
                        for (int j = 0; j < 10; j++) {
                            if (p[j] == 'w') {
                                if (j % 2 == 0) {
                                    binary.append("11");
                                } else {
                                    binary.append("00");
                                }
                            } else if (p[j] == 'n') {
                                if (j % 2 == 0) {
                                    binary.append("1");
                                } else {
                                    binary.append("0");
                                }
                            }
                        }
                    }
                }
                binary.append("1101");
            }
        }
        return binary.toString();
    }

}
