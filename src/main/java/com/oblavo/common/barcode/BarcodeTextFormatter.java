/*
 * Lists the format names offered for cards and turns a card value into a spaced display string for
 * formats with a fixed digit layout. The merchant repository comes from a static injected
 * provider, so static injection must have run before formatForDisplay is used. Any exception
 * inside, including a missing provider, gives back the value unchanged.
 */
package com.oblavo.common.barcode;

import com.oblavo.android.service.merchants.MerchantRepository;
import com.oblavo.android.util.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class BarcodeTextFormatter {

    /**
     * Contains plain "Codabar" but not the Codabar AA, AB, BB or BC variants, or Code 39P, which
     * BarcodeImageProvider also renders.
     */
    public static final String formatNames[] = {"(Auto)", "Codabar", "Code 39", "Code 128", "EAN 8", "EAN 13", "EAN 128", "Interleaved", "UPCA", "UPCE", "N/A"};

    @Inject
    private static Provider<MerchantRepository> merchantServiceProvider;

    /**
     * Use a different display format for certain formats and merchants.
     *
     * @param value           the card's data value
     * @param merchantName    the name of the retailer
     * @param format          the selected format
     * @return a string that should be displayed in place of value
     */
    public static String formatForDisplay(String value, String merchantName, String format) {
        StringBuilder builder = new StringBuilder();
        try {
            MerchantRepository merchantService = merchantServiceProvider.get();
            // Twelve UPCA digits are split 1-5-5-1: "012345678905" shows as "0  12345 67890  5".
            if ("UPCA".equals(format) && value.length() == 12) {
                builder.append(value.charAt(0));
                builder.append("  ");
                builder.append(value.substring(1, 6));
                builder.append(" ");
                builder.append(value.substring(6, 11));
                builder.append("  ");
                builder.append(value.charAt(11));
            } else if ("EAN 8".equals(format) && value.length() == 8) {
                builder.append(value.substring(0, 4));
                builder.append(" ");
                builder.append(value.substring(4, 8));
            } else if ("EAN 13".equals(format) && value.length() == 13) {
                builder.append(value.charAt(0));
                builder.append("  ");
                builder.append(value.substring(1, 7));
                builder.append(" ");
                builder.append(value.substring(7, 13));
            } else if (StringUtils.containsIgnoreCase(merchantName, merchantService.getLibraryMerchantName()) && format.contains("Codabar") && value.length() == 16) {
                builder.append(value.charAt(1));
                builder.append("  ");
                builder.append(value.substring(2, 6));
                builder.append(" ");
                builder.append(value.substring(6, 11));
                builder.append("  ");
                builder.append(value.substring(11, 15));
            }
        } catch (Exception e) {
            // Throws away any partial output, so the check below returns the raw value.
            builder.setLength(0);
        }
        // if nothing was set, use the original value
        if (builder.length() == 0) {
            builder.append(value);
        }
        return builder.toString();
    }
}
