package com.tellatec.smartglass.support.camera2;

/**
 * A capture that produced no result, from either camera stack.
 */
@Deprecated
public abstract class CaptureFailure {
    public abstract CaptureRequest getRequest();

    public abstract int getReason();

    public abstract int getSequenceId();

    public abstract long getFrameNumber();

    public abstract boolean wasImageCaptured();
}
