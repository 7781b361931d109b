/*
 * Adapts a platform camera2 OutputConfiguration to the library's OutputConfiguration type by
 * forwarding every public call to the wrapped object, while keeping a deferred flag set at
 * construction. toAndroid hands the wrapped platform object to platform code, and toTellatec
 * flattens it into a surface list after refusing deferred instances. Both fields are written to
 * and read back from a Parcel in a fixed order.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.os.Build;
import android.os.Parcel;
import android.view.Surface;

import com.tellatec.smartglass.support.camera2.CameraAccessException;
import com.tellatec.smartglass.support.camera2.params.OutputConfiguration;

import java.util.List;

/**
 * Wraps a platform OutputConfiguration and records whether it was built without a surface, so the
 * Tellatec path can refuse it.
 */
public final class OutputConfigurationImpl extends OutputConfiguration {
    private final android.hardware.camera2.params.OutputConfiguration mConfig;
    /**
     * True when built without a surface; it is carried through parcelling but takes no part in
     * equals or hashCode, which look only at the wrapped configuration.
     */
    private final boolean mDeferred;

    public OutputConfigurationImpl(android.hardware.camera2.params.OutputConfiguration config,
                                   boolean deferred) {
        this.mConfig = config;
        this.mDeferred = deferred;
    }

    @Override
    public void enableSurfaceSharing() {
        mConfig.enableSurfaceSharing();
    }

    @Override
    public void addSurface(Surface surface) {
        mConfig.addSurface(surface);
    }

    @Override
    public Surface getSurface() {
        return mConfig.getSurface();
    }

    @Override
    public List<Surface> getSurfaces() {
        return mConfig.getSurfaces();
    }

    @Override
    public int getSurfaceGroupId() {
        return mConfig.getSurfaceGroupId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OutputConfigurationImpl))
            return false;
        return mConfig.equals(((OutputConfigurationImpl) o).mConfig);
    }

    @Override
    public String toString() {
        return mConfig.toString();
    }

    @Override
    public int hashCode() {
        return mConfig.hashCode();
    }

    /* Internals */

    public android.hardware.camera2.params.OutputConfiguration toAndroid() {
        // Returns the wrapped instance itself, so later addSurface or enableSurfaceSharing calls
        // on this wrapper change what platform code sees.
        return mConfig;
    }

    /**
     * Appends the surfaces of this configuration to {@code surfaces}.
     * Deferred configurations are rejected.
     */
    public void toTellatec(List<Surface> surfaces) throws CameraAccessException {
        if (mDeferred)
            throw new CameraAccessException(CameraAccessException.UNSUPPORTED_OPERATION,
                    "Tellatec camera doesn't support deffered output configurations.");
        if (surfaces == null)
            throw new IllegalArgumentException("'surfaces' may not be 'null'.");
        // The multi-surface getter exists on the platform only from API 26; earlier levels
        // contribute just the single surface.
        if (Build.VERSION.SDK_INT >= 26)
            surfaces.addAll(mConfig.getSurfaces());
        else
            surfaces.add(mConfig.getSurface());
    }

    /* Parcelable */

    public OutputConfigurationImpl(Parcel in) {
        // Must read in the same order writeToParcel writes: the parcelable first, then the int
        // where 1 means deferred.
        mConfig = in.readParcelable(android.hardware.camera2.params.OutputConfiguration.class.getClassLoader());
        mDeferred = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return mConfig.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mConfig, flags);
        dest.writeInt(mDeferred ? 1 : 0);
    }
}
