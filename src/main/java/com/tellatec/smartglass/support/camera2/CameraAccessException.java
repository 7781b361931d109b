package com.tellatec.smartglass.support.camera2;

/**
 * A camera could not be reached or does not allow the operation. Reasons 1 to 5 are those of
 * android.hardware.camera2.CameraAccessException; UNSUPPORTED_OPERATION is this layer's own.
 */
@Deprecated
public class CameraAccessException extends Exception {
    public static final int CAMERA_DISABLED = 1;
    public static final int CAMERA_DISCONNECTED = 2;
    public static final int CAMERA_ERROR = 3;
    public static final int CAMERA_IN_USE = 4;
    public static final int MAX_CAMERAS_IN_USE = 5;
    public static final int UNSUPPORTED_OPERATION = 6;

    private final int mReason;

    public CameraAccessException(int reason, String message) {
        super(message);
        mReason = reason;
    }

    public CameraAccessException(android.hardware.camera2.CameraAccessException cause) {
        super(cause.getMessage(), cause);
        mReason = cause.getReason();
    }

    public final int getReason() {
        return mReason;
    }
}
