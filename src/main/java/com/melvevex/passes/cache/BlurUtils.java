/*
 * Reads the bitmap's pixels into an array, runs a one-dimensional box average along rows and then
 * along columns, and writes the result to a new ARGB_8888 bitmap.
 */
package com.melvevex.passes.cache;

import android.graphics.Bitmap;

/**
 * Box blur of a bitmap, one horizontal and one vertical pass.
 */
public final class BlurUtils {

	private BlurUtils() {
	}

	/** Returns a new, blurred bitmap; the source is left as it is. */
	public static Bitmap blur(Bitmap src, int radius) {
		int width = src.getWidth(), height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] pass = new int[pixels.length];
		// Rows: each line is width long, its pixels 1 apart, and lines start width apart.
		boxBlur(pixels, pass, width, height, radius, 1, width);
		// Columns: sizes and steps swapped, reading the row result and writing back into pixels.
		boxBlur(pass, pixels, height, width, radius, width, 1);
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		return out;
	}

	/** Averages each pixel with its neighbours within radius along lines of length steps. */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int radius,
			int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				// The window is clipped at the edges, so with radius 2 the first pixel averages
				// indices 0 to 2 only (count 3).
				for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++) {
					int p = in[base + j * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					count++;
				}
				// Each channel is averaged on its own and truncated; radius 0 copies each pixel
				// unchanged.
				out[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
			}
		}
	}
}
