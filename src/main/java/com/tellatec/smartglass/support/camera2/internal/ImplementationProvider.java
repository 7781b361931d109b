package com.tellatec.smartglass.support.camera2.internal;

/**
 * Which camera stack backs an object: the phone's android.hardware.camera2 or the headset SDK.
 */
public enum ImplementationProvider {
    ANDROID,
    TELLATEC
}
