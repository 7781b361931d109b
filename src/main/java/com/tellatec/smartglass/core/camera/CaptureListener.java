package com.tellatec.smartglass.core.camera;

import android.view.Surface;

/**
 * Callbacks of one capture sequence, see {@link CaptureSession#captureBurst}. Extend
 * {@link CaptureListener2} to get empty defaults and post-processing results.
 */
public interface CaptureListener {
    void onCaptureStarted(CaptureSession session, CaptureRequest request, long timestamp, long frameNumber);

    void onCaptureCompleted(CaptureSession session, CaptureRequest request, CaptureResult result);

    void onCaptureFailed(CaptureSession session, CaptureRequest request, CaptureFailure failure);

    void onCaptureSequenceCompleted(CaptureSession session, int sequenceId, long frameNumber);

    void onCaptureSequenceAborted(CaptureSession session, int sequenceId);

    void onCaptureBufferLost(CaptureSession session, CaptureRequest request, Surface target, long frameNumber);
}
