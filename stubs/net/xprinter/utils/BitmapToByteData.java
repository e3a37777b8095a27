/*
 * Replacement for the printer vendor's image helper: turns a bitmap into the ESC/POS raster image
 * command GS v 0 (mode, width in bytes, height, one bit a dot, 1 = black), dithering it to black
 * and white first (Floyd-Steinberg on the luminance, transparent pixels taken as white paper).
 */
package net.xprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapToByteData {

	public enum BmpType {
		Dithering
	}

	public static byte[] rasterBmpToSendData(int mode, Bitmap bitmap, BmpType type) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		float[] gray = new float[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			float alpha = Color.alpha(p) / 255f;
			float luma = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p);
			gray[i] = luma * alpha + 255f * (1 - alpha);
		}
		int widthBytes = (width + 7) / 8;
		byte[] data = new byte[8 + widthBytes * height];
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = 0x30;
		data[3] = (byte) mode;
		data[4] = (byte) (widthBytes % 256);
		data[5] = (byte) (widthBytes / 256);
		data[6] = (byte) (height % 256);
		data[7] = (byte) (height / 256);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				boolean black = gray[i] < 128;
				float error = gray[i] - (black ? 0 : 255);
				if (black) {
					data[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
				if (x + 1 < width) gray[i + 1] += error * 7 / 16;
				if (y + 1 < height) {
					if (x > 0) gray[i + width - 1] += error * 3 / 16;
					gray[i + width] += error * 5 / 16;
					if (x + 1 < width) gray[i + width + 1] += error / 16;
				}
			}
		}
		return data;
	}
}
