package com.gallalio.android.Encoder;

import java.nio.ByteBuffer;

/**
 * YUV conversions and copies for the capture path, in plain Java. I420 is a full Y plane followed
 * by the U and the V plane at half width and half height; NV21 is the Y plane followed by V,U
 * pairs. Buffers are read and written from index 0, whatever their position.
 */
public class YUVHelper {

	public static void nativeI420toNV21(byte[] i420, byte[] nv21, int width, int height) {
		int ySize = width * height;
		int chromaSize = ySize / 4;
		System.arraycopy(i420, 0, nv21, 0, ySize);
		for (int i = 0; i < chromaSize; i++) {
			nv21[ySize + 2 * i] = i420[ySize + chromaSize + i];
			nv21[ySize + 2 * i + 1] = i420[ySize + i];
		}
	}

	public static void nativeNV21toI420(byte[] nv21, byte[] i420, int width, int height) {
		int ySize = width * height;
		int chromaSize = ySize / 4;
		System.arraycopy(nv21, 0, i420, 0, ySize);
		for (int i = 0; i < chromaSize; i++) {
			i420[ySize + chromaSize + i] = nv21[ySize + 2 * i];
			i420[ySize + i] = nv21[ySize + 2 * i + 1];
		}
	}

	/**
	 * Copies an I420 frame; a negative height copies it upside down.
	 */
	public static void nativeI420BufferCopy(ByteBuffer src, ByteBuffer dst, int width, int height) {
		boolean flip = height < 0;
		height = Math.abs(height);
		int offset = 0;
		// The Y plane, then the U and the V plane at half size.
		for (int plane = 0; plane < 3; plane++) {
			int w = plane == 0 ? width : width / 2;
			int h = plane == 0 ? height : height / 2;
			for (int row = 0; row < h; row++) {
				int from = offset + (flip ? h - 1 - row : row) * w;
				int to = offset + row * w;
				for (int x = 0; x < w; x++) dst.put(to + x, src.get(from + x));
			}
			offset += w * h;
		}
	}

	/**
	 * Puts two width x |height| I420 frames side by side into one 2*width x |height| I420 frame,
	 * left on the left. A negative height turns the right frame upside down.
	 */
	public static void nativeStereoI420Frame(byte[] dst, ByteBuffer left, byte[] right, int width, int height) {
		boolean flipRight = height < 0;
		height = Math.abs(height);
		int srcOffset = 0;
		int dstOffset = 0;
		for (int plane = 0; plane < 3; plane++) {
			int w = plane == 0 ? width : width / 2;
			int h = plane == 0 ? height : height / 2;
			for (int row = 0; row < h; row++) {
				int to = dstOffset + row * 2 * w;
				for (int x = 0; x < w; x++) dst[to + x] = left.get(srcOffset + row * w + x);
				int rightRow = flipRight ? h - 1 - row : row;
				System.arraycopy(right, srcOffset + rightRow * w, dst, to + w, w);
			}
			srcOffset += w * h;
			dstOffset += 2 * w * h;
		}
	}

	/**
	 * Takes the alpha byte of each pixel, as Bitmap.copyPixelsToBuffer lays out ARGB_8888: R, G,
	 * B, A in memory.
	 */
	public static void nativeARGBExtractAlpha(ByteBuffer argb, ByteBuffer alpha, int width, int height) {
		int pixels = width * height;
		for (int i = 0; i < pixels; i++) alpha.put(i, argb.get(4 * i + 3));
	}

	/**
	 * Converts ARGB_8888 pixels (R, G, B, A in memory) to I420 with the BT.601 studio-swing
	 * formulas; each chroma sample is the average of its 2x2 block.
	 */
	public static void nativeARGBToI420(ByteBuffer argb, ByteBuffer i420, int width, int height) {
		int ySize = width * height;
		int chromaWidth = width / 2;
		int chromaSize = chromaWidth * (height / 2);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = 4 * (y * width + x);
				int r = argb.get(p) & 0xFF, g = argb.get(p + 1) & 0xFF, b = argb.get(p + 2) & 0xFF;
				i420.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
			}
		}
		for (int cy = 0; cy < height / 2; cy++) {
			for (int cx = 0; cx < chromaWidth; cx++) {
				int r = 0, g = 0, b = 0;
				for (int dy = 0; dy < 2; dy++) {
					for (int dx = 0; dx < 2; dx++) {
						int p = 4 * ((2 * cy + dy) * width + 2 * cx + dx);
						r += argb.get(p) & 0xFF;
						g += argb.get(p + 1) & 0xFF;
						b += argb.get(p + 2) & 0xFF;
					}
				}
				r /= 4;
				g /= 4;
				b /= 4;
				int c = cy * chromaWidth + cx;
				i420.put(ySize + c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
				i420.put(ySize + chromaSize + c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
			}
		}
	}
}
