/*
 * Implements the library's TonemapCurve over a single platform TonemapCurve, forwarding point
 * queries, curve copies, equality and hashing; toAndroid exposes the wrapped curve and fromAndroid
 * wraps an existing one.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.graphics.PointF;

import com.tellatec.smartglass.support.camera2.params.TonemapCurve;

public final class TonemapCurveImpl extends TonemapCurve {
    private final android.hardware.camera2.params.TonemapCurve mCurve;

    /**
     * Stores the curve with no null check, so a null passed through fromAndroid shows up only when
     * a method delegates to it.
     */
    private TonemapCurveImpl(android.hardware.camera2.params.TonemapCurve curve) {
        this.mCurve = curve;
    }

    public TonemapCurveImpl(float[] red,
                            float[] green,
                            float[] blue) {
        this(new android.hardware.camera2.params.TonemapCurve(red, green, blue));
    }

    @Override
    public int hashCode() {
        return mCurve.hashCode();
    }

    @Override
    public int getPointCount(int channel) {
        // Channel is one of CHANNEL_RED, CHANNEL_GREEN or CHANNEL_BLUE, that is 0 to 2.
        return mCurve.getPointCount(channel);
    }

    @Override
    public PointF getPoint(int channel, int index) {
        return mCurve.getPoint(channel, index);
    }

    @Override
    public void copyColorCurve(int channel, float[] destination, int offset) {
        mCurve.copyColorCurve(channel, destination, offset);
    }

    @Override
    public boolean equals(Object o) {
        // Only another TonemapCurveImpl can be equal, compared through the wrapped curves.
        if (!(o instanceof TonemapCurveImpl))
            return false;
        return mCurve.equals(((TonemapCurveImpl) o).mCurve);
    }

    @Override
    public String toString() {
        return mCurve.toString();
    }

    /* Internals */

    public android.hardware.camera2.params.TonemapCurve toAndroid() {
        return mCurve;
    }

    public static TonemapCurve fromAndroid(android.hardware.camera2.params.TonemapCurve curve) {
        return new TonemapCurveImpl(curve);
    }
}
