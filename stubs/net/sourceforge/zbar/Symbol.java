/*
 * Stand-in for the ZBar Android bindings' net.sourceforge.zbar.Symbol (native, served by no
 * registry): one barcode ImageScanner found, its text and its zbar symbol type (8 EAN-8, 9 UPC-E,
 * 12 UPC-A, 13 EAN-13, 25 Interleaved 2 of 5, 38 Codabar, 39 Code 39, 93 Code 93, 128 Code 128).
 */
package net.sourceforge.zbar;

/**
 * Keeps only the text and type; zbar's Symbol also gives location and quality.
 */
public class Symbol {

    private final String data;
    private final int type;

    Symbol(String data, int type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
