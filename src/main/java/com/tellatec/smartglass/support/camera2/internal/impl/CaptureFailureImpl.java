/*
 * Copies a capture failure from the Tellatec core or from the Android framework into this layer's
 * CaptureFailure, keeping reason, sequence id, frame number and captured flag as fixed values. The
 * link back to this layer's request goes through the original request's tag, not through
 * conversion. mValid records whether that link was found, and getRequest checks it on every call.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import com.tellatec.smartglass.support.camera2.CaptureFailure;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;

/**
 * Wraps a capture failure from either Tellatec or Android. The request tag is expected to be a
 * CaptureRequest of this layer. If it is not, every other field is still copied, but getRequest
 * throws.
 */
final class CaptureFailureImpl extends CaptureFailure {
    private final CaptureRequest mRequest;
    private final int mReason;
    private final int mSequenceId;
    private final long mFrameNumber;
    private final boolean mWasCaptured;

    /**
     * False when the tag was not a CaptureRequest. Only getRequest reads it.
     */
    private final boolean mValid;

    CaptureFailureImpl(com.tellatec.smartglass.core.camera.CaptureFailure failure) {
        // The request object placed in the tag is returned by getRequest itself, so callers get
        // back the same object they submitted.
        Object tag = failure.getRequest().getTag();
        if (tag instanceof CaptureRequest) {
            mRequest = (CaptureRequest) tag;
            mReason = failure.getReason();
            mSequenceId = failure.getSequenceId();
            mFrameNumber = failure.getFrameNumber();
            mWasCaptured = failure.wasImageCaptured();
            mValid = true;
        } else {
            mRequest = null;
            mReason = failure.getReason();
            mSequenceId = failure.getSequenceId();
            mFrameNumber = failure.getFrameNumber();
            mWasCaptured = failure.wasImageCaptured();
            mValid = false;
        }
    }

    /**
     * Mirrors the Tellatec constructor. Both branches copy the same fields and differ only in
     * mRequest and mValid.
     */
    CaptureFailureImpl(android.hardware.camera2.CaptureFailure failure) {
        Object tag = failure.getRequest().getTag();
        if (tag instanceof CaptureRequest) {
            mRequest = (CaptureRequest) tag;
            mReason = failure.getReason();
            mSequenceId = failure.getSequenceId();
            mFrameNumber = failure.getFrameNumber();
            mWasCaptured = failure.wasImageCaptured();
            mValid = true;
        } else {
            mRequest = null;
            mReason = failure.getReason();
            mSequenceId = failure.getSequenceId();
            mFrameNumber = failure.getFrameNumber();
            mWasCaptured = failure.wasImageCaptured();
            mValid = false;
        }
    }

    @Override
    public CaptureRequest getRequest() {
        // All other getters work on an invalid instance. Only this one throws.
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        return mRequest;
    }

    @Override
    public int getReason() {
        return mReason;
    }

    @Override
    public int getSequenceId() {
        return mSequenceId;
    }

    @Override
    public long getFrameNumber() {
        return mFrameNumber;
    }

    @Override
    public boolean wasImageCaptured() {
        return mWasCaptured;
    }
}
