/*
 * Renders a string of bar digits into a one-pixel-high bitmap, one bar per character, with the bar
 * width taken from scale and the colours swapped when invert is set. The package-private fields
 * are the settings renderWithBinary reads; its only change to them is doubling scale when a
 * non-native render is too wide.
 */
package com.oblavo.common.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class CardImage {

	private final String code;
	
	double height = 163;
	double width = 300;
	double scale = 2;
	boolean nativeImage = true;
	boolean invert = false;
	boolean pad = false;
	boolean transparent = false;
	boolean gs1 = false;

	public CardImage(String string) {
		this.code = string;
	}
	
	Bitmap renderWithBinary(String binaryStringIn) {
		if (binaryStringIn == null || binaryStringIn.length() == 0) {
			return null;
		}
		
		// Width is the rounded scale times the digit count: "10110" at scale 2 gives 10 px. height
		// is only checked for zero here; the bitmap itself is one row high.
		int width_tmp = (int) (Math.round(scale) * binaryStringIn.length());
		int height_tmp = (int) height;
		int finalWidth = (int) width;

		if (width_tmp == 0 || height_tmp == 0 || finalWidth == 0) {
			return null;
		}
		if (!nativeImage && width_tmp > finalWidth) {
			// Doubles the field itself, so the larger scale stays for later calls on this object.
			scale *= 2; // hardcoded, assumes bigger will always fit
			width_tmp = (int) (Math.round(scale) * binaryStringIn.length());
		}
		// a single-row bitmap; one bar per binary digit
		final Bitmap bm = Bitmap.createBitmap(width_tmp, 1, Bitmap.Config.RGB_565);

		Canvas c = new Canvas(bm);

		Paint blackPaint = new Paint();
		Paint whitePaint = new Paint();
		if (invert) {
			blackPaint.setColor(Color.WHITE);
			whitePaint.setColor(Color.BLACK);
		} else {
			blackPaint.setColor(Color.BLACK);
			whitePaint.setColor(Color.WHITE);
		}

		blackPaint.setStyle(Paint.Style.FILL);
		whitePaint.setStyle(Paint.Style.FILL);

		int x = 0;
		// convert the string to an array of characters
		char[] barcodeArray = binaryStringIn.toCharArray();
		
		if (barcodeArray.length > 0) { // might never happen
			for (int i = 0; i < binaryStringIn.length(); ++i) {
				// Only '1' or 'b' paints the bar colour; any other character paints a space.
				if ((barcodeArray[i] == '1') || (barcodeArray[i] == 'b')) {
					c.drawRect(x, 0, (int) (x + scale), 1, blackPaint);
				} else {
					c.drawRect(x, 0, (int) (x + scale), 1, whitePaint);
				}
				x = (int) (x + scale);
			}
		}
		return bm;
	}
}
