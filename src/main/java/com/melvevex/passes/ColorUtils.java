/*
 * Pure helpers over packed ARGB ints: two weighted measures of lightness, and two shades that
 * rework red, green and blue while keeping alpha.
 */
package com.melvevex.passes;

import android.graphics.Color;

/**
 * Brightness measures and shades of ARGB colours.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** Relative luminance, 0 (black) to 255 (white). */
	public static int luminance(int color) {
		// The weights sum to 1, so the result stays in 0..255 and is truncated; pure green gives
		// 0.7152 × 255 = 182.
		return (int) (0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color));
	}

	/** Perceived brightness, 0 (black) to 255 (white). */
	public static int perceivedLuminance(int color) {
		int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
		// The squared channels are weighted, then square-rooted; pure red gives sqrt(0.299 × 255²)
		// ≈ 139.4, truncated to 139.
		return (int) Math.sqrt(0.299 * r * r + 0.587 * g * g + 0.114 * b * b);
	}

	/** Scales each channel by 1 + variance; variance from -1 (black) to 0 (unchanged). */
	public static int darken(int color, double variance) {
		// Example: variance -0.25 gives factor 0.75, so a red of 200 becomes 150.
		double factor = 1 + variance;
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
				(int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
	}

	/** Moves each channel towards white by 1 - factor; factor from 0 (white) to 1 (unchanged). */
	public static int brighten(int color, double factor) {
		return Color.argb(Color.alpha(color), towardsWhite(Color.red(color), factor),
				towardsWhite(Color.green(color), factor), towardsWhite(Color.blue(color), factor));
	}

	private static int towardsWhite(int channel, double factor) {
		// Adds the share 1 - factor of the gap to 255 and truncates; factor 0.5 takes 100 to 100 +
		// 155 × 0.5 = 177.
		return (int) (channel + (255 - channel) * (1 - factor));
	}
}
