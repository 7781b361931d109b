/*
 * Adapts an Android camera2 CaptureResult to the library's CaptureResult type. The constructor
 * looks up the library request for the result's Android request through
 * CaptureRequestImplAndroid.fromAndroid. When none is found, the result is invalid and every
 * public accessor throws ImplementationException. Values are converted from Android form by each
 * key's converter, using the characteristics stored on that request.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.util.Log;

import androidx.annotation.NonNull;

import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CaptureResultImplAndroid extends CaptureResultImplAbstr {

    private final android.hardware.camera2.CaptureResult mResultAndroid;

    /**
     * An unknown request raises no exception here; the null wrapper only marks the result invalid,
     * and the failure surfaces on the first accessor call.
     */
    CaptureResultImplAndroid(final android.hardware.camera2.CaptureResult result) {
        super(ImplementationProvider.ANDROID, CaptureRequestImplAndroid.fromAndroid(result.getRequest()));
        mResultAndroid = result;
    }

    @NonNull
    android.hardware.camera2.CaptureResult getResult() {
        return mResultAndroid;
    }

    @NonNull
    @Override
    public List<Key<?, ?, ?>> getKeys() {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        List<Key<?, ?, ?>> keys = new ArrayList<>();
        for (android.hardware.camera2.CaptureResult.Key<?> androidKey : mResultAndroid.getKeys()) {
            Key<?, ?, ?> key = getKeyByAndroidName(androidKey.getName());
            if (key != null) {
                if (!key.isUnlisted())
                    keys.add(key);
            } else {
                Log.d("TellatecCompatibility", "Unknown Android CaptureResult key: " + androidKey.getName());
            }
        }
        return Collections.unmodifiableList(keys);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, TA, TI> T get(@NonNull Key<T, TA, TI> key) {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        if (key == null)
            throw new IllegalArgumentException("Lookup key may not be 'null'.");
        android.hardware.camera2.CaptureResult.Key<TA> akey = key.toAndroidKey();
        if (akey != null)
            return key.getConverter().convertIAndroidToE(mResultAndroid.get(akey), mRequest.getCharacteristics(), null, null);
        else
            throw new IllegalArgumentException("Lookup key not supported by Android camera: " + key.getName());
    }

    /**
     * A key counts as present only when it maps to an Android key and the result holds a non-null
     * value for it.
     */
    @Override
    public <T, TA, TI> boolean containsKey(@NonNull Key<T, TA, TI> key) {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        if (key == null)
            throw new IllegalArgumentException("Lookup key may not be 'null'.");
        android.hardware.camera2.CaptureResult.Key<TA> akey = key.toAndroidKey();
        return akey != null && mResultAndroid.get(key.toAndroidKey()) != null;
    }

    @Override
    public int getSequenceId() {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        return mResultAndroid.getSequenceId();
    }

    @Override
    public long getFrameNumber() {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        return mResultAndroid.getFrameNumber();
    }

}
