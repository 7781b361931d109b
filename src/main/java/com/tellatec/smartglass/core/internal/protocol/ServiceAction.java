package com.tellatec.smartglass.core.internal.protocol;

/**
 * Requests a client sends to the service. As a RemoteEndpoint action enum, each ordinal plus one
 * is the transaction code, so new actions belong at the end.
 */
public enum ServiceAction {
    REGISTER,
    UNREGISTER,
    DISPLAY_OPEN,
    DISPLAY_CLOSE,
    SENSOR_SETUP,
    CAMERA_OPEN,
    CAMERA_CLOSE,
    CAMERA_CREATE_REQUEST,
    CAMERA_CREATE_SESSION,
    CAMERA_CLOSE_SESSION,
    CAMERA_CAPTURE,
    CAMERA_SET_REPEATING_CAPTURE,
    CAMERA_ABORT_CAPTURES,
    TOUCH_REGISTER,
    TOUCH_UNREGISTER,
    INTERACTION_CONFIGURE,
    INTERACTION_FOCUS,
    INTERACTION_ENTER,
    VOICE_REGISTER,
    VOICE_UNREGISTER,
    VOICE_CONFIGURE,
    TORCH_SET,
    LASER_SET;
    /**
     * RemoteEndpoint requires the service binder's interface descriptor to equal this value.
     */
    public static final String DESCRIPTOR = "com.tellatec.smartglass.v1.service";
}
