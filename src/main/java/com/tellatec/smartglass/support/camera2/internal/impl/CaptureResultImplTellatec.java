/*
 * Adapts a core headset capture result to the support library's CaptureResult type. The
 * constructor recovers the wrapping request from the core request, and get passes each raw value
 * to the key's converter together with that request and its characteristics. Keys are translated
 * in two directions: by name when listing, through toTellatecKey when looking up. Every public
 * method first checks the mValid flag and throws ImplementationException once it is false, so no
 * call on an invalidated result reaches the core object.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.util.Log;

import androidx.annotation.NonNull;

import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps a Tellatec core CaptureResult. Characteristics and tag are taken from the wrapper of the
 * request that produced it, which the core request carries as its tag.
 */
final class CaptureResultImplTellatec extends CaptureResultImplAbstr {

    private final com.tellatec.smartglass.core.camera.CaptureResult mResultTellatec;

    CaptureResultImplTellatec(final com.tellatec.smartglass.core.camera.CaptureResult result) {
        // The super call has to come first, so the request wrapper is looked up from the core
        // request inside the argument list instead of in a later statement.
        super(ImplementationProvider.TELLATEC, CaptureRequestImplTellatec.fromTellatec(result.getRequest()));
        mResultTellatec = result;
    }

    @NonNull
    @Override
    public List<Key<?, ?, ?>> getKeys() {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        List<Key<?, ?, ?>> keys = new ArrayList<>();
        for (com.tellatec.smartglass.core.camera.CaptureResult.Key<?> tellatecKey : mResultTellatec.getKeys()) {
            // Core keys that map to no known key are logged at debug level and dropped, and known
            // keys marked unlisted are skipped silently. The returned list can therefore be
            // shorter than the core's key list, and it is read-only.
            Key<?, ?, ?> key = getKeyByTellatecName(tellatecKey.getName());
            if (key != null) {
                if (!key.isUnlisted())
                    keys.add(key);
            } else {
                Log.d("TellatecCompatibility", "Unknown Tellatec CaptureResult key: " + tellatecKey.getName());
            }
        }
        return Collections.unmodifiableList(keys);
    }

    @Override
    public <T, TA, TI> T get(@NonNull Key<T, TA, TI> key) {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        if (key == null)
            throw new IllegalArgumentException("Lookup key may not be 'null'.");
        // A key with no core counterpart gives null here and is reported as
        // IllegalArgumentException. A supported key that this result lacks still reaches the
        // converter, with whatever the core get returns for it.
        com.tellatec.smartglass.core.camera.CaptureResult.Key<TI> ikey = key.toTellatecKey();
        if (ikey != null)
            return key.getConverter().convertITellatecToE(mResultTellatec.get(ikey), mRequest.getCharacteristics(), mRequest, this);
        else
            throw new IllegalArgumentException("Lookup key not supported by Tellatec camera: " + key.getName());
    }

    @Override
    public <T, TA, TI> boolean containsKey(@NonNull Key<T, TA, TI> key) {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        if (key == null)
            throw new IllegalArgumentException("Lookup key may not be 'null'.");
        // Unlike get, a key the core does not support yields false here instead of an exception,
        // because the null check on toTellatecKey comes first.
        return key.toTellatecKey() != null && mResultTellatec.containsKey(key.toTellatecKey());
    }

    @Override
    public int getSequenceId() {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        return mResultTellatec.getSequenceId();
    }

    @Override
    public long getFrameNumber() {
        if (!mValid)
            throw new ImplementationException("Operation on invalid CaptureResult.");
        return mResultTellatec.getFrameNumber();
    }
}
