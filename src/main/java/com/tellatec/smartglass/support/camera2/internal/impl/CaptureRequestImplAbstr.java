/*
 * Base for requests that wrap either backend. It holds a caller tag and the characteristics of the
 * target camera, and its static factories forward to the Tellatec and Android subclasses' own
 * converters. The setters are for subclasses, getTag is public through CaptureRequest, and
 * getCharacteristics is visible only within this package.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

abstract class CaptureRequestImplAbstr extends CaptureRequest {
    protected Object mTag;
    protected CameraCharacteristics mChars;

    static CaptureRequestImplAbstr fromTellatec(
            com.tellatec.smartglass.core.camera.CaptureRequest request) {
        return CaptureRequestImplTellatec.fromTellatec(request);
    }

    static CaptureRequestImplAbstr fromAndroid(
            android.hardware.camera2.CaptureRequest request) {
        return CaptureRequestImplAndroid.fromAndroid(request);
    }

    /**
     * The provider is passed up to CaptureRequest, which records which backend this request
     * belongs to.
     */
    public CaptureRequestImplAbstr(ImplementationProvider provider) {
        super(provider);
    }

    protected void setTag(Object tag) {
        mTag = tag;
    }

    @Override
    public Object getTag() {
        return mTag;
    }

    /**
     * mChars stays null until a subclass sets it. getCharacteristics returns whatever was set
     * last.
     */
    protected void setCharacteristics(CameraCharacteristics chars) {
        mChars = chars;
    }

    CameraCharacteristics getCharacteristics() {
        return mChars;
    }
}
