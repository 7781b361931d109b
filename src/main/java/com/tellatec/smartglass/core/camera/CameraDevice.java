package com.tellatec.smartglass.core.camera;

import android.os.Handler;
import android.view.Surface;

import java.util.List;

/**
 * A camera device that can be used to capture images.
 */
public abstract class CameraDevice {
    /**
     * Every callback receives the device itself, so one listener can serve several cameras.
     */
    public interface Listener {
        /**
         * Codes passed as the error argument of onError. They run from 1 to 5, so no code is 0.
         */
        int ERROR_CAMERA_IN_USE = 1;
        int ERROR_MAX_CAMERAS_IN_USE = 2;
        int ERROR_CAMERA_DISABLED = 3;
        int ERROR_CAMERA_DEVICE = 4;
        int ERROR_CAMERA_SERVICE = 5;

        void onOpened(CameraDevice cameraDevice);

        void onDisconnected(CameraDevice cameraDevice);

        void onError(CameraDevice cameraDevice, int error);

        void onClosed(CameraDevice cameraDevice);
    }

    /**
     * Get a string identifier for this camera device.
     *
     * @return the device id
     */
    public abstract String getId();

    /**
     * Create a new capture session.
     *
     * @param outputs  surfaces to capture into
     * @param listener listener for session events
     * @param handler  instance of {@link Handler} specifying the thread used for callbacks
     */
    public abstract void createCaptureSession(List<Surface> outputs, CaptureSession.Listener listener, Handler handler);

    /**
     * Create a custom capture request.
     *
     * @return builder for capture requests
     */
    public abstract CaptureRequest.Builder createCaptureRequest(int templateType);

    /**
     * Request template for barcode capture.
     */
    public static final int TEMPLATE_BARCODE = 0x10000000;

    /**
     * Request template for video recording.
     */
    public static final int TEMPLATE_RECORD = 3;

    /**
     * Request template for still image capture.
     */
    public static final int TEMPLATE_STILL_CAPTURE = 2;

    /**
     * Request template for preview.
     */
    public static final int TEMPLATE_PREVIEW = 1;

    /**
     * Close this camera device.
     */
    public abstract void close();
}
