/*
 * Declares barcode bitmap rendering from a stored card or from loose fields, and symbology
 * guessing from a merchant and code.
 */
package com.oblavo.common.barcode;

import android.graphics.Bitmap;

import com.oblavo.android.model.Card;

public interface CardImageService {
    Bitmap getBarcodeImageFromCard(Card card);

    Bitmap getOthersBarcodeImage(String merchant, String code, String symbology, boolean inverted, String codabarStart, String codabarEnd);

    String getSymbology(String merchant, String code);
}
