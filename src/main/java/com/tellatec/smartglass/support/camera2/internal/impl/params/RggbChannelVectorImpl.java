/*
 * Implements the library's RggbChannelVector by holding one platform RggbChannelVector and
 * forwarding every getter, copy, equality and hash call to it; toAndroid and fromAndroid convert
 * in each direction by wrapping or unwrapping the same object.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import com.tellatec.smartglass.support.camera2.params.RggbChannelVector;

public final class RggbChannelVectorImpl extends RggbChannelVector {
    private final android.hardware.camera2.params.RggbChannelVector mVector;

    /**
     * Shared by the public constructor and fromAndroid; the null check makes fromAndroid(null)
     * throw IllegalArgumentException instead of producing a wrapper that fails later.
     */
    private RggbChannelVectorImpl(android.hardware.camera2.params.RggbChannelVector vector) {
        if (vector == null)
            throw new IllegalArgumentException("'vector' may not be 'null'.");
        this.mVector = vector;
    }

    public RggbChannelVectorImpl(float red, float geven, float godd, float blue) {
        this(new android.hardware.camera2.params.RggbChannelVector(red, geven, godd, blue));
    }

    @Override
    public int hashCode() {
        return mVector.hashCode();
    }

    @Override
    public float getRed() {
        return mVector.getRed();
    }

    @Override
    public float getGreenEven() {
        return mVector.getGreenEven();
    }

    @Override
    public float getGreenOdd() {
        return mVector.getGreenOdd();
    }

    @Override
    public float getBlue() {
        return mVector.getBlue();
    }

    @Override
    public float getComponent(int colorChannel) {
        return mVector.getComponent(colorChannel);
    }

    @Override
    public void copyTo(float[] destination, int offset) {
        // Writes COUNT (4) floats starting at offset, so destination needs offset + 4 slots, for
        // example 6 slots when offset is 2.
        mVector.copyTo(destination, offset);
    }

    @Override
    public boolean equals(Object o) {
        // Only another RggbChannelVectorImpl can be equal, compared by its wrapped vector, which
        // keeps equals consistent with hashCode.
        if (!(o instanceof RggbChannelVectorImpl))
            return false;
        return mVector.equals(((RggbChannelVectorImpl) o).mVector);
    }

    @Override
    public String toString() {
        return mVector.toString();
    }

    /* Internals */

    public android.hardware.camera2.params.RggbChannelVector toAndroid() {
        return mVector;
    }

    public static RggbChannelVector fromAndroid(android.hardware.camera2.params.RggbChannelVector vector) {
        return new RggbChannelVectorImpl(vector);
    }
}
