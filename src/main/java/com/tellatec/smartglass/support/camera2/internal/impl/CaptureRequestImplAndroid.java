/*
 * Adapts an Android camera2 CaptureRequest to the library's CaptureRequest type and builds such
 * requests through the nested Builder. A wrapper can be found again from a bare Android request in
 * two ways. Requests made by the Builder carry their wrapper as the Android tag. Requests wrapped
 * afterwards through the two-argument constructor are recorded in a static map. Key lookups
 * translate library keys to Android keys and pass values through each key's converter with the
 * stored characteristics.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CaptureRequestImplAndroid extends CaptureRequestImplAbstr {

    @NonNull
    private CaptureRequest mRequestAndroid;

    /**
     * Registry of Android requests wrapped by the two-argument constructor, shared by all
     * instances; fromAndroid falls back to it when a request's tag is not a wrapper.
     */
    private static Map<CaptureRequest, CaptureRequestImplAbstr> chsrequests = new HashMap<>();

    /**
     * Used only by Builder.build, which fills in the request, tag and characteristics right after
     * construction.
     */
    private CaptureRequestImplAndroid() {
        super(ImplementationProvider.ANDROID);
    }

    /**
     * Rejects a provider other than ANDROID before storing the request; build calls this with the
     * freshly built Android request.
     */
    private void setRequest(@NonNull CaptureRequest request) {
        if (getProvider() != ImplementationProvider.ANDROID)
            throw new ImplementationException("Provider/request mismatch.");
        mRequestAndroid = request;
    }

    /**
     * Returns null when the request was neither built by Builder, whose tag would be a wrapper,
     * nor registered in chsrequests; CaptureResultImplAndroid uses this to link a result to its
     * request.
     */
    static CaptureRequestImplAbstr fromAndroid(CaptureRequest request) {
        Object tag = request.getTag();
        return tag instanceof CaptureRequestImplAndroid ? (CaptureRequestImplAbstr) tag : chsrequests.get(request);
    }

    /**
     * Wraps an Android request made outside Builder, copying tag and characteristics from basis
     * and registering the pair. A request already tied to a wrapper by tag or by the map is
     * refused, so each Android request maps to at most one wrapper.
     */
    CaptureRequestImplAndroid(@NonNull CaptureRequest request, @NonNull CaptureRequestImplAbstr basis) {
        super(ImplementationProvider.ANDROID);
        if (fromAndroid(request) != null) {
            throw new ImplementationException(
                    "Tried to pass an Android CaptureRequest created by the compatibility library as a CHS request.");
        }
        if (chsrequests.containsKey(request)) {
            throw new ImplementationException(
                    "Tried to repackage a previously packaged Android CHS request.");
        }
        if (basis == null) {
            throw new IllegalArgumentException("'basis' may not be 'null'.");
        }
        mRequestAndroid = request;
        mTag = basis.getTag();
        mChars = basis.getCharacteristics();
        chsrequests.put(request, this);
    }

    @NonNull
    CaptureRequest getRequest() {
        return mRequestAndroid;
    }

    @NonNull
    @Override
    public List<Key<?, ?, ?>> getKeys() {
        List<Key<?, ?, ?>> keys = new ArrayList<>();
        for (CaptureRequest.Key<?> androidKey : mRequestAndroid.getKeys()) {
            Key<?, ?, ?> key = getKeyByAndroidName(androidKey.getName());
            if (key != null) {
                if (!key.isUnlisted())
                    keys.add(key);
            } else {
                Log.d("TellatecCompatibility", "Unknown Android CaptureRequest key: " + androidKey.getName());
            }
        }
        return Collections.unmodifiableList(keys);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, TA, TI> T get(@NonNull Key<T, TA, TI> key) {
        if (key == null) {
            throw new IllegalArgumentException("'key' may not be 'null'.");
        }
        if (key == CaptureRequestImplAbstr.SCALER_ZOOM || key == CaptureRequestImplAbstr.SCALER_OFFSET) {
            throw new IllegalArgumentException("Invalid key");
        } else {
            CaptureRequest.Key<TA> akey = key.toAndroidKey();
            if (akey != null) {
                return key.getConverter().convertIAndroidToE(mRequestAndroid.get(akey), mChars, null, null);
            } else {
                throw new IllegalArgumentException("Lookup key not supported by Android camera: " + key.getName());
            }
        }
    }

    @Override
    public <T, TA, TI> boolean containsKey(@NonNull Key<T, TA, TI> key) {
        if (key == null) {
            throw new IllegalArgumentException("'key' may not be 'null'.");
        }
        if (key == SCALER_OFFSET || key == SCALER_ZOOM) {
            return containsKey(SCALER_CROP_REGION);
        }
        CaptureRequest.Key<TA> androidKey = key.toAndroidKey();
        return androidKey != null && mRequestAndroid.get(key.toAndroidKey()) != null;
    }

    @Override
    public boolean isReprocess() {
        if (mRequestAndroid == null)
            throw new ImplementationException("Android CaptureRequest is 'null', yet provider is set to 'ANDROID'.");
        return mRequestAndroid.isReprocess();
    }

    /**
     * The caller's tag is held here rather than on the Android builder, because build uses the
     * Android builder's tag slot for the wrapper.
     */
    static final class Builder extends com.tellatec.smartglass.support.camera2.CaptureRequest.Builder {

        private final CaptureRequest.Builder mBuilderAndroid;
        private final CameraCharacteristics mChars;
        @Nullable
        private Object mTag;

        Builder(@NonNull final CaptureRequest.Builder builder, @NonNull final CameraCharacteristics characteristics) {
            if (builder == null) {
                throw new IllegalArgumentException("'builder' may not be 'null'.");
            }
            mBuilderAndroid = builder;
            mChars = characteristics;
            mTag = null;
        }

        @Override
        public void addTarget(@NonNull Surface outputTarget) {
            mBuilderAndroid.addTarget(outputTarget);
        }

        @Override
        public void removeTarget(@NonNull Surface outputTarget) {
            mBuilderAndroid.removeTarget(outputTarget);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T, TA, TI> T get(@NonNull Key<T, TA, TI> key) {
            if (key == null) {
                throw new IllegalArgumentException("'key' may not be 'null'.");
            }
            if (key == CaptureRequestImplAbstr.SCALER_ZOOM || key == CaptureRequestImplAbstr.SCALER_OFFSET) {
                throw new IllegalArgumentException("Invalid key");
            } else {
                CaptureRequest.Key<TA> akey = key.toAndroidKey();
                if (akey != null) {
                    return key.getConverter().convertIAndroidToE(mBuilderAndroid.get(akey), mChars, null, null);
                } else {
                    throw new IllegalArgumentException("Key " + key.getName() + " not supported by this device");
                }
            }
        }

        @Override
        public <T, TA, TI> void set(@NonNull Key<T, TA, TI> key, T value) {
            if (key == null) {
                throw new IllegalArgumentException("'key' may not be 'null'.");
            }
            if (key == CaptureRequestImplAbstr.SCALER_ZOOM || key == CaptureRequestImplAbstr.SCALER_OFFSET) {
                throw new IllegalArgumentException("Invalid key");
            }
            CaptureRequest.Key<TA> akey = key.toAndroidKey();
            if (akey != null) {
                mBuilderAndroid.set(akey, key.getConverter().convertEtoIAndroid(value, mChars, null, null));
            } else {
                throw new IllegalArgumentException("Key " + key.getName() + " not supported by this device");
            }
        }

        @Override
        public void setTag(@Nullable Object tag) {
            mTag = tag;
        }

        @NonNull
        @Override
        public com.tellatec.smartglass.support.camera2.CaptureRequest build() {
            CaptureRequestImplAndroid request = new CaptureRequestImplAndroid();
            mBuilderAndroid.setTag(request);
            request.setRequest(mBuilderAndroid.build());
            request.setTag(mTag);
            request.setCharacteristics(mChars);
            return request;
        }

    }

}
