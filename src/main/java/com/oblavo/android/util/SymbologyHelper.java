/*
 * Maps an integer symbol type to the display label of its symbology, and returns N/A for any type
 * that is not listed.
 */
package com.oblavo.android.util;

/**
 * Names the symbology of a scanned barcode (its zbar symbol type) with the labels the card
 * screens use.
 */
public class SymbologyHelper {

    public static String fromSymbolType(int symbolType) {
        // These labels are the names BarcodeStringEditor.prepare compares, by equality or prefix,
        // so renaming one changes what prepare filters.
        switch (symbolType) {
            case 38:
                return "Codabar";
            case 128:
                return "Code 128";
            case 39:
                return "Code 39";
            case 13:
                return "EAN 13";
            case 8:
                return "EAN 8";
            case 12:
                return "UPCA";
            case 9:
                return "UPCE";
            case 25:
                return "Interleaved";
            default:
                return "N/A";
        }
    }
}
