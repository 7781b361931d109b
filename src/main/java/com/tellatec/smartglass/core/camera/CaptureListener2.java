/*
 * Supplies empty defaults for every CaptureListener callback, as CaptureAdapter does, and adds two
 * hooks. The four-argument onCaptureStarted forwards to a three-argument overload that drops the
 * frame number, so subclasses override the shorter form. onPostProcessCompleted is not part of
 * CaptureListener.
 */
package com.tellatec.smartglass.core.camera;

import android.view.Surface;

/**
 * Empty capture listener implementation.
 */
public abstract class CaptureListener2 implements CaptureListener {
    public void onCaptureStarted(CaptureSession session, CaptureRequest request, long timestamp) {
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void onCaptureStarted(CaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        // A subclass that overrides this four-argument form replaces the forward, and the
        // three-argument overload is then not called.
        onCaptureStarted(session, request, timestamp);
    }

    @Override
    public void onCaptureCompleted(CaptureSession session, CaptureRequest request, CaptureResult result) {
    }

    /**
     * Per CaptureRequest.POSTPROCESS_MODE, results of asynchronous post-processing arrive here,
     * not in onCaptureCompleted.
     */
    public void onPostProcessCompleted(CaptureSession session, CaptureRequest request, CaptureResult result) {
    }

    @Override
    public void onCaptureFailed(CaptureSession session, CaptureRequest request, CaptureFailure failure) {
    }

    @Override
    public void onCaptureSequenceCompleted(CaptureSession session, int sequenceId, long frameNumber) {
    }

    @Override
    public void onCaptureSequenceAborted(CaptureSession session, int sequenceId) {
    }

    @Override
    public void onCaptureBufferLost(CaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
    }

}
