/*
 * Contract for turning a card, or a merchant, number and format, into a barcode bitmap, and for
 * rewriting a number for a store or merchant.
 */
package com.oblavo.common.barcode;

import android.graphics.Bitmap;

import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Store;

public interface BarcodeGenerator {

    Bitmap renderBitmap(Card2 card);

    Bitmap renderBitmapWithOptions(String merchant, String barcode, String format, boolean inverted, String codabarStart, String codabarEnd);

    String encodeFor(Store store, String barcode);

    String encode(String merchant, String barcode);
}
