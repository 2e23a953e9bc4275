/*
 * Only NV21 data is converted; any other format returns false and writes nothing. The crop
 * rectangle selects which source pixels are read, and the JPEG has the rectangle's size. Each
 * pixel reads its own luma byte and the V,U pair shared by its 2x2 block, converts them to clamped
 * RGB, and stores them at the pixel's position relative to the rectangle's top-left corner.
 */
package com.gallalio.android.urgazeaoa;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The phone's JPEG encoder for YuvImage, which Robolectric lacks (its compressToJpeg writes
 * nothing): NV21 is turned into RGB with the BT.601 formulas and compressed by Bitmap.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] data = real.getYuvData();
        int width = real.getWidth(), frame = width * real.getHeight();
        int[] pixels = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // After the luma plane, NV21 has one interleaved V,U pair per 2x2 block. Row y/2
                // of that plane starts at frame + (y / 2) * width, and x & ~1 rounds x down to the
                // pair's first byte. With width 4, height 2, x 3 and y 1, this gives frame + 0 + 2
                // = 10.
                int chroma = frame + (y / 2) * width + (x & ~1);
                // Luma is studio range: Y 16 maps to 0, and Y 200 maps to 1.164 * 184 ≈ 214.
                float l = 1.164f * ((data[y * width + x] & 0xFF) - 16);
                // Within each pair V comes first and U second, both centred on 128.
                int v = (data[chroma] & 0xFF) - 128, u = (data[chroma + 1] & 0xFF) - 128;
                pixels[(y - rect.top) * rect.width() + x - rect.left] = 0xFF000000
                        | clamp(l + 1.596f * v) << 16 | clamp(l - 0.813f * v - 0.391f * u) << 8 | clamp(l + 2.018f * u);
            }
        }
        return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * The rounded value is limited to 0..255 so that an overshoot such as 300 cannot spill into
     * the next channel's bits once shifted.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
