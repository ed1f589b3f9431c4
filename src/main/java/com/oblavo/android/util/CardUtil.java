/*
 * Holds shared string constants whose names mark them as keys for card data, such as barcode,
 * merchant, symbology, inversion and Codabar start and end characters.
 */
package com.oblavo.android.util;

public class CardUtil {
	public static final String CARD_INTENT_EXTRA = "com.oblavo.android.NewCard";
	public static final String BARCODE_EXTRA = "bardcode";
	public static final String MERCHANT_EXTRA = "merchant";
	public static final String SYMBOLOGY_EXTRA = "symbology";
	public static final String INVERTED_EXTRA = "inverted";
	public static final String SCANNED_EXTRA = "scanned";
	public static final String CODABAR_START_EXTRA = "codabar_start";
	public static final String CODABAR_END_EXTRA = "codabar_end";
	public static final String SCANNED_CARD = "scanned card";
	/**
	 * Has the same value as MERCHANT_EXTRA, so both name one key.
	 */
	public static final String SELECTED_MERCHANT = "merchant";
	public static final String TAB_HOST = "tab host";
}
