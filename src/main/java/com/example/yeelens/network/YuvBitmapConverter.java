package com.example.yeelens.network;

import android.graphics.Bitmap;

/**
 * Converts a planar YUV 4:2:0 frame (Y, then U, then V) to a Bitmap with the same coefficients as
 * the renderers' shader.
 */
public final class YuvBitmapConverter {

	public static Bitmap toBitmap(byte[] i420, int width, int height) {
		int[] colors = new int[width * height];
		int uStart = width * height;
		int vStart = uStart + uStart / 4;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int chroma = (row / 2) * (width / 2) + col / 2;
				float y = i420[row * width + col] & 0xFF;
				float u = (i420[uStart + chroma] & 0xFF) - 128;
				float v = (i420[vStart + chroma] & 0xFF) - 128;
				int r = clamp(y + 1.13983f * v);
				int g = clamp(y - 0.39465f * u - 0.58060f * v);
				int b = clamp(y + 2.03211f * u);
				colors[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
