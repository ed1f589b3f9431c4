/*
 * Maps a colour's luminance and a field's text alignment onto display choices: one helper picks
 * between two caller-supplied values, the other turns an alignment and pass section into an
 * Android Gravity constant. Both are stateless static methods, so they can be called in any order.
 */
package com.melvevex.passes.pass;

import android.view.Gravity;

import com.melvevex.passes.ColorUtils;

/**
 * Utility methods for laying out pass fields.
 */
public class PassLayout {

    public static int pickByLuminance(int color, int dark, int light) {
        // Luminance below 57 returns dark and anything from 57 up returns light; for example,
        // luminance 40 returns dark.
        if (ColorUtils.luminance(color) < 57) {
            return dark;
        } else {
            return light;
        }
    }

    // Returns a gravity value (left 3, center 17, right 5) for the alignment.
    public static int gravityFor(PassSection section, TextAlignment alignment)
    {
        int gravity;
        switch (alignment) {
            case Left:
            case Justified:
            default:
                gravity = Gravity.LEFT;
                break;

            case Center:
                gravity = Gravity.CENTER;
                break;

            case Right:
                gravity = Gravity.RIGHT;
                break;

            // Natural alignment depends on the section: header fields go right and every other
            // section goes left.
            case Natural:
                switch (section) {
                    case Header:
                        gravity = Gravity.RIGHT;
                        break;

                    default:
                        gravity = Gravity.LEFT;
                        break;
                }
                break;
        }

        return gravity;
    }


}
