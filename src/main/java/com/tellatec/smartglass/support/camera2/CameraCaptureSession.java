/*
 * Abstract camera2-style capture session: one-shot requests go through capture and repeating ones
 * through setRepeatingRequest, each with a CaptureCallback and a Handler for its events.
 */
package com.tellatec.smartglass.support.camera2;

import android.os.Handler;

/**
 * A configured set of outputs of a CameraDevice that requests are submitted to. Requests must
 * come from a builder of the same device.
 */
@Deprecated
public abstract class CameraCaptureSession implements AutoCloseable {

    public abstract CameraDevice getDevice();

    /**
     * Returns the sequence id of the capture.
     */
    public abstract int capture(CaptureRequest request, CaptureCallback callback, Handler handler)
            throws CameraAccessException;

    public abstract int setRepeatingRequest(CaptureRequest request, CaptureCallback callback,
            Handler handler) throws CameraAccessException;

    public abstract void stopRepeating() throws CameraAccessException;

    public abstract void abortCaptures() throws CameraAccessException;

    /**
     * Redeclared without throws, so try-with-resources on a session needs no catch for close.
     */
    @Override
    public abstract void close();

    public abstract static class StateCallback {
        public abstract void onConfigured(CameraCaptureSession session);

        public abstract void onConfigureFailed(CameraCaptureSession session);

        /**
         * onReady, onActive and onClosed are empty by default, so a subclass must only implement
         * onConfigured and onConfigureFailed.
         */
        public void onReady(CameraCaptureSession session) {
        }

        public void onActive(CameraCaptureSession session) {
        }

        public void onClosed(CameraCaptureSession session) {
        }
    }

    /**
     * Every method is empty by default, so a subclass overrides only the events it needs; unlike
     * the core CaptureListener it has no buffer-lost callback.
     */
    public abstract static class CaptureCallback {
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                long timestamp, long frameNumber) {
        }

        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                CaptureResult result) {
        }

        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                CaptureFailure failure) {
        }

        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
                long frameNumber) {
        }

        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        }
    }
}
