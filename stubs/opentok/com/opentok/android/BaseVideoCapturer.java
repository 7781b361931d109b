package com.opentok.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plain stand-in for the video SDK's capturer base: only the members this app calls. The last frame
 * handed to provideByteArrayFrame is kept with its size and a count, and drawn on the publisher's
 * view on the main thread.
 */
public abstract class BaseVideoCapturer {

    public static class CaptureSettings {
        public int width;
        public int height;
        public int fps;
        public int format;
        public int expectedDelay;
    }

    public interface CaptureSwitch {
        void cycleCamera();

        int getCameraIndex();

        void swapCamera(int index);
    }

    // Frame formats the capturers hand over: NV21, or ARGB as 4 bytes a pixel (B, G, R, A in memory).
    private static final int NV21 = 1;
    private static final int ARGB = 2;

    // Not the capturer's own monitor: capturers hold it while they wait for their camera thread,
    // which delivers the frames.
    private final Object frameLock = new Object();
    private byte[] lastFrame;
    private int lastFormat;
    private int lastWidth;
    private int lastHeight;
    private int lastRotation;
    private boolean lastMirrored;
    private long frameCount;
    private boolean drawPending;
    /** The publisher's view, set by the publisher. */
    volatile ImageView view;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /** Keeps a copy of the frame (capturers reuse their buffers) and schedules one redraw. */
    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        synchronized (frameLock) {
            lastFrame = data.clone();
            lastFormat = format;
            lastWidth = width;
            lastHeight = height;
            lastRotation = rotation;
            lastMirrored = mirrorX;
            frameCount++;
            if (drawPending || view == null) return;
            drawPending = true;
        }
        Session.runOnMain(this::draw);
    }

    public byte[] getLastFrame() {
        synchronized (frameLock) {
            return lastFrame;
        }
    }

    public int getLastFrameWidth() {
        synchronized (frameLock) {
            return lastWidth;
        }
    }

    public int getLastFrameHeight() {
        synchronized (frameLock) {
            return lastHeight;
        }
    }

    public long getFrameCount() {
        synchronized (frameLock) {
            return frameCount;
        }
    }

    private void draw() {
        byte[] frame;
        int format, width, height, rotation;
        boolean mirrored;
        synchronized (frameLock) {
            drawPending = false;
            frame = lastFrame;
            format = lastFormat;
            width = lastWidth;
            height = lastHeight;
            rotation = lastRotation;
            mirrored = lastMirrored;
        }
        ImageView target = view;
        int[] pixels = toPixels(frame, format, width, height);
        if (target == null || pixels == null) return;
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (rotation != 0 || mirrored) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            if (mirrored) matrix.postScale(-1, 1);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        target.setImageBitmap(bitmap);
    }

    /** The frame's pixels as ARGB ints, or null when the format is unknown or the frame too short. */
    private static int[] toPixels(byte[] frame, int format, int width, int height) {
        if (width <= 0 || height <= 0) return null;
        int[] pixels = new int[width * height];
        if (format == ARGB && frame.length >= pixels.length * 4) {
            ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels);
        } else if (format == NV21 && frame.length >= pixels.length * 3 / 2) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int lum = frame[y * width + x] & 0xff;
                    int vu = pixels.length + (y / 2) * width + (x & ~1);
                    int v = (frame[vu] & 0xff) - 128;
                    int u = (frame[vu + 1] & 0xff) - 128;
                    int r = clamp(lum + 1.402f * v);
                    int g = clamp(lum - 0.344f * u - 0.714f * v);
                    int b = clamp(lum + 1.772f * u);
                    pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
        } else {
            return null;
        }
        return pixels;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
