/*
 * Replaces YuvImage.compressToJpeg for NV21 data. Each pixel inside the rectangle is converted to
 * ARGB from its luma byte and the chroma pair it shares with its 2x2 block, and the resulting
 * bitmap is compressed as JPEG at the requested quality into the stream.
 */
package com.ixbevo.remoteeye;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The host's JPEG encoder for NV21 images under Robolectric, whose native graphics lack the one a
 * device has: the pixels are converted to RGB and compressed as a bitmap.
 */
@Implements(YuvImage.class)
public class HostYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] nv21 = image.getYuvData();
        int width = image.getWidth();
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                // The interleaved V,U plane follows the luma plane; one pair serves two rows and
                // two columns, so y is halved and x rounded down to even.
                int chroma = width * image.getHeight() + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xFF) - 128;
                int u = (nv21[chroma + 1] & 0xFF) - 128;
                // The JPEG YCbCr-to-RGB coefficients; with neutral chroma (both bytes 128) r, g
                // and b all equal the luma.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        // Rounds, then pins to 0..255, since the sums can overshoot for saturated colours.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
