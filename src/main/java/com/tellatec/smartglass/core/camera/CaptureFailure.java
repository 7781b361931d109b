package com.tellatec.smartglass.core.camera;

/**
 * A capture request that produced no result.
 */
public abstract class CaptureFailure {
    public abstract CaptureRequest getRequest();

    /**
     * Failure reason reported by the service.
     */
    public abstract int getReason();

    public abstract int getSequenceId();

    public abstract long getFrameNumber();

    /**
     * True if the image was captured although its metadata was lost.
     */
    public abstract boolean wasImageCaptured();
}
