package com.oblavo.android.util;

import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Returns false for a null str and throws for a null searchStr. Pattern.quote makes regex
     * metacharacters in searchStr match literally, (?i) makes the match case-insensitive, and (?s)
     * lets it span line breaks.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null) {
            return false;
        }
        if (searchStr == null) {
            throw new IllegalArgumentException("substring was null");
        }
        return str.matches("(?is).*" + Pattern.quote(searchStr) + ".*");
    }

    /**
     * A null src gives false and a null substring throws, in that order. So a null src never
     * reaches the substring check.
     */
    public static boolean containsSubstring(String src, String substring) {
        boolean result = false;

        if (src == null) {
            return result;
        }

        if (substring == null) {
            throw new IllegalArgumentException("substring was null");
        }

        if (src.indexOf(substring) >= 0) {
            result = true;
        }

        return result;
    }

    /**
     * Character.isLetter accepts any Unicode letter, not only ASCII. Null input yields an empty
     * string.
     */
    public static String keepLetters(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            if (Character.isLetter(input.charAt(i))) {
                builder.append(input.charAt(i));
            }
        }
        return builder.toString();
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, not only '0'-'9'. Null input yields an
     * empty string.
     */
    public static String keepDigits(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            if (Character.isDigit(input.charAt(i))) {
                builder.append(input.charAt(i));
            }
        }
        return builder.toString();
    }

    public static String removeSubstring(String input, String toRemove) {
        if (input == null) {
            return "";
        }
        if (toRemove == null) {
            throw new IllegalArgumentException("toRemove was null");
        }
        return input.replace(toRemove, "");
    }

    /**
     * An empty string returns true because the loop never runs. Null returns false.
     */
    public static boolean isAllDigits(String src) {
        boolean result = false;

        if (src == null) {
            return result;
        }

        for (int i = 0; i < src.length(); i++) {
            if (!Character.isDigit(src.charAt(i))) {
                return result;
            }
        }

        return true;
    }

    /**
     * Only a null input is guarded. A null prefix throws from String.startsWith.
     */
    public static boolean startsWith(String input, String prefix) {
        if (input == null) {
            return false;
        }

        return input.startsWith(prefix);
    }

    public static boolean endsWith(String input, String suffix) {
        if (input == null) {
            return false;
        }

        return input.endsWith(suffix);
    }

    /**
     * The output is twice the input length, high nibble first, in lowercase. Masking with 0xF0
     * before the shift drops sign extension: byte 0xAB (-85) becomes 'a','b'.
     */
    public static char[] toHex(byte[] input) {
        final int l = input.length;
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = HEX_DIGITS[(0xF0 & input[i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & input[i]];
        }
        return out;
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f'};

    /**
     * Character.digit accepts upper and lower case. pos is used only in the error message.
     */
    protected static int hexDigitValue(char c, int pos) throws CodecException {
        int result = Character.digit(c, 16);
        if (result == -1) {
            throw new CodecException("Illegal hexadecimal character " + c + " at index " + pos);
        }
        return result;
    }

    /*
     * Converts a character array to a byte array.
     * @param array the character array to convert
     * @return the byte equivalent of the chracter array passed.
     *   first byte in the array corresponds to the first two
     *   characters in the character array.
     * @throws CodecException if the input is invalid.
     */
    public static byte[] fromHex(char[] array) throws CodecException {
        final int l = array.length;
        // Odd lengths are rejected before allocating, since every byte needs exactly two
        // characters.
        if ((l & 0x01) != 0) {
            throw new CodecException("Odd number of characters.");
        }
        final byte[] out = new byte[l >> 1];
        // Each pair of characters represents the hex value
        // of a byte in the output array.
        for (int i = 0, j = 0; j < l; i++) {
            int f = hexDigitValue(array[j], j) << 4;
            j++;
            f = f | hexDigitValue(array[j], j);
            j++;
            // For example "7f" gives 127 and "ff" gives 255, which is stored as byte -1.
            out[i] = (byte) (f & 0xFF);
        }
        return out;
    }

    /**
     * A null str throws. When size is at most str.length(), str is returned unchanged. For example
     * padLeft("42", '0', 5) gives "00042".
     */
    public static String padLeft(final String str, final char filler, final int size) {

        final StringBuilder sb = new StringBuilder(size);
        final int padLength = size - str.length();

        if (padLength > 0) {
            while (sb.length() < padLength) {
                sb.append(filler);
            }
            return sb.append(str).toString();
        } else {
            return str;
        }
    }
}
