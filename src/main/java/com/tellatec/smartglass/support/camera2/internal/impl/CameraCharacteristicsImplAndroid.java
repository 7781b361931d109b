/*
 * Serves compatibility characteristics from a framework CameraCharacteristics object. Each
 * compatibility key names a framework key and a converter that turns the framework value into the
 * exposed type. Key listings are built by looking framework key names up in the compatibility
 * tables and hiding unlisted keys.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.util.Log;

import androidx.annotation.NonNull;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.CaptureResult;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Characteristics of a phone camera. Keys that exist only on headsets read as null.
 */
final class CameraCharacteristicsImplAndroid extends CameraCharacteristics {
    private final android.hardware.camera2.CameraCharacteristics mChars;

    CameraCharacteristicsImplAndroid(@NonNull android.hardware.camera2.CameraCharacteristics chars) {
        super(ImplementationProvider.ANDROID);
        mChars = chars;
    }

    @Override
    public <TE, TIA, TII> TE get(@NonNull Key<TE, TIA, TII> key) {
        // Null means the key has no framework counterpart, and the converter is then skipped.
        // Otherwise the framework value, possibly null, goes through the converter with this
        // object and two null arguments.
        android.hardware.camera2.CameraCharacteristics.Key<TIA> akey = key.toAndroidKey();
        if (akey == null)
            return null;
        return key.getConverter().convertIAndroidToE(mChars.get(akey), this, null, null);
    }

    @Override
    public boolean containsKey(@NonNull Key<?, ?, ?> key) {
        // True only when the key maps to a framework key and the framework holds a non-null value
        // for it; the converter is not consulted.
        return key.toAndroidKey() != null && mChars.get(key.toAndroidKey()) != null;
    }

    @NonNull
    @Override
    public List<Key<?, ?, ?>> getKeys() {
        List<Key<?, ?, ?>> keys = new ArrayList<>();
        for (android.hardware.camera2.CameraCharacteristics.Key<?> androidKey : mChars.getKeys()) {
            Key<?, ?, ?> key = getKeyByAndroidName(androidKey.getName());
            // Unknown names are logged at debug level and skipped, and unlisted keys are hidden.
            // The contains check keeps a key once even when two framework names map to it.
            if (key == null)
                Log.d("TellatecCompatibility", "Unknown Android CameraCharacteristics key: " + androidKey.getName());
            else if (!key.isUnlisted() && !keys.contains(key))
                keys.add(key);
        }
        return Collections.unmodifiableList(keys);
    }

    @NonNull
    @Override
    public List<CaptureRequest.Key<?, ?, ?>> getAvailableCaptureRequestKeys() {
        List<CaptureRequest.Key<?, ?, ?>> keys = new ArrayList<>();
        for (android.hardware.camera2.CaptureRequest.Key<?> androidKey : mChars.getAvailableCaptureRequestKeys()) {
            CaptureRequest.Key<?, ?, ?> key = CaptureRequest.getKeyByAndroidName(androidKey.getName());
            // Unlike getKeys, unknown names are skipped silently and no duplicate check is made.
            if (key != null && !key.isUnlisted())
                keys.add(key);
        }
        return Collections.unmodifiableList(keys);
    }

    @NonNull
    @Override
    public List<CaptureResult.Key<?, ?, ?>> getAvailableCaptureResultKeys() {
        List<CaptureResult.Key<?, ?, ?>> keys = new ArrayList<>();
        for (android.hardware.camera2.CaptureResult.Key<?> androidKey : mChars.getAvailableCaptureResultKeys()) {
            CaptureResult.Key<?, ?, ?> key = CaptureResult.getKeyByAndroidName(androidKey.getName());
            // Same filtering as the request keys: unknown and unlisted result keys are left out.
            if (key != null && !key.isUnlisted())
                keys.add(key);
        }
        return Collections.unmodifiableList(keys);
    }
}
