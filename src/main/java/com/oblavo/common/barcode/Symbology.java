/*
 * Holds display names for barcode symbologies and formats a code into spaced digit groups for
 * display. The formatter chooses a grouping from the symbology and the exact code length. The
 * Codabar case also depends on the merchant name matching the library merchant name from the
 * injected merchant service. Whenever no grouping applies or any step throws, the unchanged code
 * is returned.
 */
package com.oblavo.common.barcode;

import com.oblavo.android.service.merchants.MerchantService;
import com.oblavo.android.util.Text;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class Symbology
{
    public static final String AUTO = "(Auto)";

    public static final String NA = "N/A";

    public static final String SCANNED = "(Scanned)";

    public static final String CODE39 = "Code 39";

    public static final String CODE39P = "Code 39P";

    public static final String CODE128 = "Code 128";

    public static final String EAN8 = "EAN 8";

    public static final String EAN13 = "EAN 13";

    public static final String UPCA = "UPCA";

    public static final String UPCE = "UPCE";

    public static final String EAN128 = "EAN 128";

    public static final String INTERLEAVED = "Interleaved";

    public static final String CODABAR = "Codabar";

    public static final String CODABAR_AA = "Codabar AA";

    public static final String CODABAR_AB = "Codabar AB";

    public static final String CODABAR_BB = "Codabar BB";

    public static final String CODABAR_BC = "Codabar BC";

    @SuppressWarnings("all")
    @Inject
    private static Provider<MerchantService> _merchantServiceProvider;

    /**
     * Selectable list; the Codabar variants, Code 39P and SCANNED are not in it.
     */
    public static final String[] ALL = { AUTO, CODABAR, CODE39, CODE128, EAN8, EAN13, EAN128, INTERLEAVED, UPCA, UPCE, NA };

    /**
     * Returns a formatted string based on the symbology.
     * Falls back to the unformatted code when no format applies.
     */
    public static String getFormattedCodeForSymbology(String code, String merchant, String symbology)
    {
        StringBuilder res = new StringBuilder();

        try
        {
            MerchantService merchantService = _merchantServiceProvider.get();

            // Example: "036000291452" becomes "0  36000 29145  2".
            if (UPCA.equals(symbology) && code.length() == 12)
            {
                res.append(code.charAt(0));
                res.append("  ");
                res.append(code.substring(1, 6));
                res.append(" ");
                res.append(code.substring(6, 11));
                res.append("  ");
                res.append(code.charAt(11));
            }
            else if (EAN8.equals(symbology) && code.length() == 8)
            {
                // Example: "12345670" becomes "1234 5670".
                res.append(code.substring(0, 4));
                res.append(" ");
                res.append(code.substring(4, 8));
            }
            else if (EAN13.equals(symbology) && code.length() == 13)
            {
                // Example: "4006381333931" becomes "4  006381 333931".
                res.append(code.charAt(0));
                res.append("  ");
                res.append(code.substring(1, 7));
                res.append(" ");
                res.append(code.substring(7, 13));
            }
            else if (Text.containsIgnoreCase(merchant, merchantService.getLibraryMerchantName()) && symbology.contains(CODABAR)
                    && code.length() == 16)
            {
                res.append(code.charAt(1));
                res.append("  ");
                res.append(code.substring(2, 6));
                res.append(" ");
                res.append(code.substring(6, 11));
                res.append("  ");
                res.append(code.substring(11, 15));
            }
        }
        catch (Exception ex)
        {
            // Discards any partly built output so the check below returns the whole raw code
            // instead of a fragment.
            res.setLength(0);
        }

        // Also empty when no branch matched, such as a length mismatch.
        if (res.length() == 0)
        {
            res.append(code);
        }

        return res.toString();
    }
}
