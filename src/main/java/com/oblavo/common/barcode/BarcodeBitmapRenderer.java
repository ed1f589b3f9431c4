/*
 * Draws a module string as a one-pixel-high strip: each '1' or 'b' is painted black and every
 * other character white, with one block per character that is moduleWidth pixels wide when
 * moduleWidth is a whole number. The constructor sets the default sizes and the drawing direction,
 * and renderBitmap reads them on every call. When fitToMaxWidth is false and the strip is wider
 * than maxWidth, renderBitmap doubles moduleWidth on the instance itself, so later calls start
 * from the wider modules.
 */
package com.oblavo.common.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class BarcodeBitmapRenderer {

    /**
     * Defaults to true, which turns off the width-doubling step in renderBitmap.
     */
    boolean fitToMaxWidth;
    boolean reverseOrder;
    boolean showText;
    boolean drawBorder;
    boolean invertColors;
    /**
     * height and maxWidth only stop rendering when they truncate to 0, and maxWidth also sets the
     * doubling threshold; the bitmap is one pixel high whatever height holds.
     */
    double moduleWidth, height, maxWidth;

    public BarcodeBitmapRenderer(String barcode, boolean reversed) {
        height = 163.0f;
        maxWidth = 300.0f;
        moduleWidth = 2;
        fitToMaxWidth = true;
        reverseOrder = false;
        showText = false;
        drawBorder = false;
        invertColors = false;
        // reversed overrides the reverseOrder default set just above, so the string is
        // drawn from its end back toward its start.
        reverseOrder = reversed;
    }

    /**
     * Returns null for null or empty input, or when height or maxWidth truncates to 0.
     * Otherwise the width is round(moduleWidth) pixels per character: 95 characters at moduleWidth
     * 2 give 190 pixels.
     */
    Bitmap renderBitmap(String encodedBarcode) {
        Bitmap bitmap = null;
        if(encodedBarcode != null && encodedBarcode.length() != 0){
            int lenBarcode = (int) (Math.round(moduleWidth) * encodedBarcode.length());
            int height = (int) this.height;
            int maxWidth = (int) this.maxWidth;
            if (lenBarcode != 0 && height != 0 && maxWidth != 0) {
                // Doubling widens the strip rather than shrinking it. With fitToMaxWidth false,
                // 200 characters at width 2 give 400 pixels, more than the default 300, so the
                // width becomes 4 and the strip 800 pixels.
                if (!fitToMaxWidth && lenBarcode > maxWidth) {
                    moduleWidth *= 2;
                    lenBarcode = (int) (Math.round(moduleWidth) * encodedBarcode.length());
                }
                // one pixel high strip, one module per encoded character
                bitmap = Bitmap.createBitmap(lenBarcode, 1, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                Paint spacePaint = new Paint();
                Paint barPaint = new Paint();
                barPaint.setColor(Color.BLACK);
                spacePaint.setColor(Color.WHITE);
                barPaint.setStyle(android.graphics.Paint.Style.FILL);
                spacePaint.setStyle(android.graphics.Paint.Style.FILL);
                char[] charBarcode = encodedBarcode.toCharArray();
                if (charBarcode.length > 0)
                    if (!reverseOrder) {
                        int left = 0;
                        for(int index = 0; index < encodedBarcode.length(); index++)
                        {
                            // Anything other than '1' or 'b', such as '0' or a stray character, is
                            // drawn as a white space.
                            if (charBarcode[index] == '1' || charBarcode[index] == 'b')
                            {
                                canvas.drawRect(left, 0.0F, (int)(left + moduleWidth), 1.0F, barPaint);
                            } else
                            {
                                canvas.drawRect(left, 0.0F, (int)(left + moduleWidth), 1.0F, spacePaint);
                            }
                            // With the default width of 2, left steps through 0, 2, 4 and so on,
                            // and ends at lenBarcode.
                            left = (int)(left + moduleWidth);
                        }
                    } else
                    {
                        // draws from the last character down to the first one
                        int left = 0;
                        for(int index = encodedBarcode.length() - 1; index >= 0; index--)
                        {
                            if (charBarcode[index] == '1' || charBarcode[index] == 'b')
                            {
                                canvas.drawRect(left, 0.0F, (int)(left + moduleWidth), 1.0F, barPaint);
                            } else
                            {
                                canvas.drawRect(left, 0.0F, (int)(left + moduleWidth), 1.0F, spacePaint);
                            }
                            left = (int)(left + moduleWidth);
                        }
                    }
            }
        }

        return bitmap;
    }
}
