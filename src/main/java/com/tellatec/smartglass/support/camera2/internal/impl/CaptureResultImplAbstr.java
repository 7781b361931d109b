/*
 * Base for capture results that keeps the library request wrapper a result belongs to. A result is
 * valid only when that wrapper is non-null. getTag and getRequest, like CaptureResultImplAndroid's
 * accessors, check mValid and throw ImplementationException otherwise. The tag is read from the
 * request rather than stored on the result.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.CaptureResult;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

abstract class CaptureResultImplAbstr extends CaptureResult {

    protected final CaptureRequestImplAbstr mRequest;
    protected final boolean mValid;

    public CaptureResultImplAbstr(final ImplementationProvider implementation, final CaptureRequestImplAbstr request) {
        super(implementation);
        mRequest = request;
        mValid = request != null;
    }

    boolean isValid() {
        return mValid;
    }

    @Nullable
    @Override
    public Object getTag() {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        return mRequest.getTag();
    }

    @NonNull
    @Override
    public CaptureRequest getRequest() {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        return mRequest;
    }

}
