/*
 * Serves compatibility characteristics from a core SDK CameraCharacteristics object. get always
 * runs a key's converter, feeding it the core value when a core key exists and null otherwise,
 * while containsKey asks the core directly. Key listings map core names back to compatibility
 * keys. Unlisted request keys are folded into SCALER_CROP_REGION, and other unlisted keys are
 * hidden.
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
 * Characteristics of a headset camera. A key without a Tellatec counterpart still goes through its
 * converter with a null value, which lets a converter derive it from other keys (the exposure time
 * range); all others read as null.
 */
final class CameraCharacteristicsImplTellatec extends CameraCharacteristics {
    private final com.tellatec.smartglass.core.camera.CameraCharacteristics mChars;

    CameraCharacteristicsImplTellatec(@NonNull com.tellatec.smartglass.core.camera.CameraCharacteristics chars) {
        super(ImplementationProvider.TELLATEC);
        mChars = chars;
    }

    @Override
    public <TE, TIA, TII> TE get(@NonNull Key<TE, TIA, TII> key) {
        // Null when the key has no core counterpart; mChars is then not queried, and the converter
        // receives null instead of being skipped.
        com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII> ikey = key.toTellatecKey();
        return key.getConverter().convertITellatecToE(ikey == null ? null : mChars.get(ikey), this, null, null);
    }

    /**
     * The core value is read directly without the converter, so a key with no core counterpart
     * reports false even when get derives a value for it.
     */
    @Override
    public boolean containsKey(@NonNull Key<?, ?, ?> key) {
        // Answered through get, so a key whose value is null counts as absent.
        return key.toTellatecKey() != null && mChars.get(key.toTellatecKey()) != null;
    }

    @NonNull
    @Override
    public List<Key<?, ?, ?>> getKeys() {
        List<Key<?, ?, ?>> keys = new ArrayList<>();
        for (com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<?> tellatecKey : mChars.getKeys()) {
            Key<?, ?, ?> key = getKeyByTellatecName(tellatecKey.getName());
            // Unknown names are logged at debug level and skipped, and unlisted keys are hidden.
            // The contains check keeps a key once when several core names map to it.
            if (key == null)
                Log.d("TellatecCompatibility", "Unknown Tellatec CameraCharacteristics key: " + tellatecKey.getName());
            else if (!key.isUnlisted() && !keys.contains(key))
                keys.add(key);
        }
        return Collections.unmodifiableList(keys);
    }

    /**
     * Zoom and offset show up as SCALER_CROP_REGION, as in CaptureRequestImplTellatec.getKeys.
     */
    @NonNull
    @Override
    public List<CaptureRequest.Key<?, ?, ?>> getAvailableCaptureRequestKeys() {
        List<CaptureRequest.Key<?, ?, ?>> keys = new ArrayList<>();
        for (com.tellatec.smartglass.core.camera.CaptureRequest.Key<?> tellatecKey : mChars.getAvailableCaptureRequestKeys()) {
            CaptureRequest.Key<?, ?, ?> key = CaptureRequest.getKeyByTellatecName(tellatecKey.getName());
            // Example: two unlisted core request keys both become SCALER_CROP_REGION, and the
            // contains check below leaves a single entry. Names with no compatibility key give
            // null and are dropped.
            if (key != null && key.isUnlisted())
                key = CaptureRequest.SCALER_CROP_REGION;
            if (key != null && !keys.contains(key))
                keys.add(key);
        }
        return Collections.unmodifiableList(keys);
    }

    @NonNull
    @Override
    public List<CaptureResult.Key<?, ?, ?>> getAvailableCaptureResultKeys() {
        List<CaptureResult.Key<?, ?, ?>> keys = new ArrayList<>();
        for (com.tellatec.smartglass.core.camera.CaptureResult.Key<?> tellatecKey : mChars.getAvailableCaptureResultKeys()) {
            CaptureResult.Key<?, ?, ?> key = CaptureResult.getKeyByTellatecName(tellatecKey.getName());
            // Unknown and unlisted result keys are dropped, and there is no duplicate check.
            if (key != null && !key.isUnlisted())
                keys.add(key);
        }
        return Collections.unmodifiableList(keys);
    }
}
