package com.tellatec.smartglass.support.camera2;

import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.List;

/**
 * Base of characteristics, requests and results: a set of values under keys of type K, read from
 * the camera stack named by getProvider.
 */
@Deprecated
public abstract class CameraMetadata<K> {
    private final ImplementationProvider mProvider;

    protected CameraMetadata(ImplementationProvider provider) {
        if (provider == null)
            throw new IllegalArgumentException("'provider' may not be 'null'.");
        mProvider = provider;
    }

    public ImplementationProvider getProvider() {
        return mProvider;
    }

    /**
     * The keys that hold a value here, leaving out unlisted ones.
     */
    public abstract List<K> getKeys();
}
