/*
 * Enumerates the event actions for the binder interface named by DESCRIPTOR, which RemoteEndpoint
 * compares with the binder's descriptor. Ordinals become transaction codes (ordinal + 1), so new
 * events belong at the end.
 */
package com.tellatec.smartglass.core.internal.protocol;

public enum ClientEvent {
    HEADSET_CONNECTED,
    HEADSET_DISCONNECTED,
    SENSOR_DATA,
    DISPLAY_OPENED,
    DISPLAY_CLOSED,
    CAMERA_OPENED,
    CAMERA_CLOSED,
    CAMERA_DISCONNECTED,
    CAMERA_ERROR,
    CAMERA_SESSION_CREATED,
    CAMERA_SESSION_ERROR,
    CAMERA_SESSION_CLOSED,
    CAMERA_SESSION_ACTIVE,
    CAMERA_SESSION_QUEUE_EMPTY,
    CAMERA_SESSION_READY,
    CAMERA_CAPTURE_STARTED,
    CAMERA_CAPTURE_BUFFER_LOST,
    CAMERA_CAPTURE_COMPLETED,
    CAMERA_SEQUENCE_COMPLETED,
    CAMERA_SEQUENCE_ABORTED,
    TOUCH,
    INTERACTION_MODE_CHANGED,
    REGISTERED,
    VOICE,
    GLOBAL_STATE_CHANGED,
    POCKET_CONNECTED,
    POCKET_DISCONNECTED,
    BATTERY_CHANGED,
    CAMERA_CAPTURE_POSTPROCESS_COMPLETED;
    public static final String DESCRIPTOR = "com.tellatec.smartglass.v1.client";
}
