/*
 * Exposes a platform lens shading map as the support library's LensShadingMap. Scalar and array
 * queries are forwarded directly to the wrapped map, and the per-cell vector is rewrapped so that
 * callers only ever receive support-library types.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import com.tellatec.smartglass.support.camera2.params.LensShadingMap;
import com.tellatec.smartglass.support.camera2.params.RggbChannelVector;

/**
 * Immutable wrapper that delegates everything to the platform LensShadingMap.
 */
public final class LensShadingMapImpl extends LensShadingMap {
    private final android.hardware.camera2.params.LensShadingMap mMap;

    public LensShadingMapImpl(android.hardware.camera2.params.LensShadingMap map) {
        mMap = map;
    }

    @Override
    public float getGainFactor(int colorChannel, int column, int row) {
        return mMap.getGainFactor(colorChannel, column, row);
    }

    @Override
    public RggbChannelVector getGainFactorVector(int column, int row) {
        // This is the one query that does not return the platform value as is. The platform
        // RggbChannelVector is converted through RggbChannelVectorImpl.fromAndroid.
        return RggbChannelVectorImpl.fromAndroid(mMap.getGainFactorVector(column, row));
    }

    @Override
    public void copyGainFactors(float[] destination, int offset) {
        mMap.copyGainFactors(destination, offset);
    }

    @Override
    public int getGainFactorCount() {
        return mMap.getGainFactorCount();
    }

    @Override
    public int getRowCount() {
        return mMap.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return mMap.getColumnCount();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is limited to other wrappers of this class whose platform maps are equal, and
        // hashCode follows the same platform object.
        return o instanceof LensShadingMapImpl && mMap.equals(((LensShadingMapImpl) o).mMap);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
