/*
 * Replaces Robolectric's camera for the app's legacy Camera use. getParameters adds zoom support,
 * addCallbackBuffer queues the app's buffers, and startPreview starts a loop on the main looper
 * that, while previewing, takes one queued buffer every 66 ms (about 15 a second), paints the
 * moving pattern into it and hands it to the preview callback. takePicture paints the current
 * frame at picture size, encodes it as JPEG through YuvImage and delivers the shutter and JPEG
 * callbacks 300 ms later on the same looper. The frame counter is shared, so a still shows the
 * pattern where the preview last stood.
 */
package com.ixbevo.remoteeye;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The host's phone camera under Robolectric: it zooms, while previewing it fills the app's
 * callback buffers with a moving NV21 pattern at about 15 frames a second, and a still capture
 * hands back a JPEG of that pattern 300 ms later.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    @RealObject
    private Camera camera;
    /**
     * Buffers the app has handed over, used first in, first out; a tick with none queued skips its
     * frame but keeps the loop going.
     */
    private final Deque<byte[]> buffers = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Frames drawn so far, which shift the pattern; a still capture reads it but does not advance
     * it.
     */
    private int frames;

    private final Runnable preview = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once preview stops; a later startPreview posts it again.
            if (!isPreviewing()) return;
            byte[] buffer = buffers.poll();
            if (buffer != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                fill(buffer, size.width, size.height, frames++);
                invokePreviewCallback(buffer);
            }
            handler.postDelayed(this, 66);
        }
    };

    /** The phone's camera 0: a back camera whose sensor is turned 90 degrees. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "60");
        return parameters;
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        buffers.add(buffer);
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        handler.post(preview);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPictureSize();
        // NV21 needs one luma byte per pixel plus half as much again for chroma, e.g. 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        fill(nv21, size.width, size.height, frames);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
        handler.postDelayed(() -> {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
        }, 300);
    }

    /** Diagonal grey bands that move with the frame number; neutral colour. */
    private static void fill(byte[] nv21, int width, int height, int frame) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Masking with 0xC0 leaves four grey levels (0, 64, 128, 192), so the bands are 64
                // steps wide along x+y and shift 8 steps per frame.
                nv21[y * width + x] = (byte) ((x + y + 8 * frame) & 0xC0);
            }
        }
        // Chroma of 128 means zero colour difference, so every pixel is grey.
        for (int i = width * height; i < nv21.length; i++) nv21[i] = (byte) 128;
    }
}
