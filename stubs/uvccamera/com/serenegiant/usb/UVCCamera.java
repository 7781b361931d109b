// Plain stand-in for the USB (UVC) camera library: only the members this app calls.
package com.serenegiant.usb;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A USB camera opened over a {@link USBMonitor.UsbControlBlock}. With no camera hardware, capture
 * delivers a generated moving test pattern as NV21 frames of the preview size, about 30 a second,
 * to the frame callback. Nothing is drawn on the preview surface.
 */
public class UVCCamera {
    private static List<Size> supportedSizes =
            List.of(new Size(320, 240), new Size(640, 480), new Size(1280, 720));
    private static final long FRAME_INTERVAL_MS = 1000 / 30;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private int width = 640;
    private int height = 480;
    private boolean previewing;
    private volatile IFrameCallback frameCallback;
    private Thread captureThread;

    /** The host's part: the sizes the plugged-in camera offers. */
    public static void setStandInSizes(List<Size> sizes) {
        supportedSizes = sizes;
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) {
            throw new IllegalArgumentException("no USB device to open");
        }
        this.ctrlBlock = ctrlBlock;
    }

    public List<Size> getSupportedSizeList() {
        return supportedSizes;
    }

    /**
     * The format argument is ignored in this stub, whereas the real library uses it to pick the
     * frame format it asks the camera for.
     */
    public synchronized void setPreviewSize(int width, int height, int format) {
        checkOpen();
        for (Size size : supportedSizes) {
            if (size.width == width && size.height == height) {
                this.width = width;
                this.height = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        checkOpen();
    }

    public synchronized void startPreview() {
        checkOpen();
        previewing = true;
    }

    /**
     * The pixel format is ignored here and frames always arrive as NV21, whereas the real library
     * converts each frame to the requested format.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    public synchronized void startCapture(Surface surface) {
        if (!previewing) {
            throw new IllegalStateException("preview not started");
        }
        if (captureThread != null) {
            return;
        }
        final int w = width;
        final int h = height;
        captureThread = new Thread(() -> {
            ByteBuffer frame = ByteBuffer.allocateDirect(w * h * 3 / 2);
            long next = System.currentTimeMillis();
            for (int n = 0; !Thread.currentThread().isInterrupted(); n++) {
                fillTestPattern(frame, w, h, n);
                IFrameCallback callback = frameCallback;
                if (callback != null) {
                    callback.onFrame(frame);
                }
                next += FRAME_INTERVAL_MS;
                try {
                    Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "UVCCamera-capture");
        captureThread.start();
    }

    public void stopCapture() {
        Thread thread;
        synchronized (this) {
            thread = captureThread;
            captureThread = null;
        }
        if (thread == null) {
            return;
        }
        thread.interrupt();
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void stopPreview() {
        stopCapture();
        synchronized (this) {
            previewing = false;
        }
    }

    public void close() {
        stopPreview();
        synchronized (this) {
            ctrlBlock = null;
        }
    }

    private void checkOpen() {
        if (ctrlBlock == null) {
            throw new IllegalStateException("camera not open");
        }
    }

    // NV21: a full-size luma plane of diagonal bands moving with n, then neutral interleaved
    // chroma at half resolution.
    private static void fillTestPattern(ByteBuffer frame, int w, int h, int n) {
        frame.clear();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                frame.put((byte) (x + y + 4 * n));
            }
        }
        while (frame.hasRemaining()) {
            frame.put((byte) 128);
        }
        frame.clear();
    }
}
