/*
 * Gives every CaptureListener callback an empty body, so a subclass overrides only the events it
 * needs and the others do nothing. It is deprecated; CaptureListener2 has the same empty defaults
 * and adds a start callback without a frame number and a post-processing callback.
 */
package com.tellatec.smartglass.core.camera;

import android.view.Surface;

/**
 * Empty capture listener implementation.
 */
@Deprecated
@SuppressWarnings("deprecation")
public abstract class CaptureAdapter implements CaptureListener {
    @Override
    public void onCaptureStarted(CaptureSession session, CaptureRequest request, long timeStamp, long frameNumber) {
    }

    @Override
    public void onCaptureCompleted(CaptureSession session, CaptureRequest request, CaptureResult result) {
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
