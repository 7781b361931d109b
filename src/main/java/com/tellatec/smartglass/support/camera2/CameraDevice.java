/*
 * Abstract camera2-style open camera: it makes request builders from a TEMPLATE_* value and
 * creates capture sessions from plain surfaces or output configurations, with results reported
 * through callbacks on a Handler.
 */
package com.tellatec.smartglass.support.camera2;

import android.os.Handler;
import android.view.Surface;

import com.tellatec.smartglass.support.camera2.params.OutputConfiguration;

import java.util.List;

/**
 * An open camera, phone or headset. Template and error values are the same on both stacks.
 */
@Deprecated
public abstract class CameraDevice implements AutoCloseable {
    public static final int TEMPLATE_PREVIEW = 1;
    public static final int TEMPLATE_STILL_CAPTURE = 2;
    public static final int TEMPLATE_RECORD = 3;

    public abstract String getId();

    public abstract CaptureRequest.Builder createCaptureRequest(int templateType)
            throws CameraAccessException;

    /**
     * No session is returned; it reaches the caller through CameraCaptureSession.StateCallback.
     */
    public abstract void createCaptureSession(List<Surface> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException;

    public abstract void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException;

    /**
     * Redeclared without throws, so try-with-resources on a device needs no catch for close.
     */
    @Override
    public abstract void close();

    /**
     * onOpened, onDisconnected and onError must be implemented, while onClosed is empty by
     * default; the ERROR_* values are the codes onError receives.
     */
    public abstract static class StateCallback {
        public static final int ERROR_CAMERA_IN_USE = 1;
        public static final int ERROR_MAX_CAMERAS_IN_USE = 2;
        public static final int ERROR_CAMERA_DISABLED = 3;
        public static final int ERROR_CAMERA_DEVICE = 4;
        public static final int ERROR_CAMERA_SERVICE = 5;

        public abstract void onOpened(CameraDevice camera);

        public void onClosed(CameraDevice camera) {
        }

        public abstract void onDisconnected(CameraDevice camera);

        public abstract void onError(CameraDevice camera, int error);
    }
}
