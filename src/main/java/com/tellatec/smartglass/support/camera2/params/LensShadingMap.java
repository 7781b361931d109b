/*
 * Declares an abstract grid of per-channel gain factors addressed by color channel, column and
 * row, readable singly, as an RggbChannelVector per cell, or copied flat into an array.
 */
package com.tellatec.smartglass.support.camera2.params;

@Deprecated
public abstract class LensShadingMap {
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();

    /**
     * Lowest gain factor value the type names, 1.0.
     */
    public static final float MINIMUM_GAIN_FACTOR = 1.0f;

    public abstract float getGainFactor(int colorChannel,
                                        int column,
                                        int row);

    public abstract RggbChannelVector getGainFactorVector(int column,
                                                          int row);

    public abstract void copyGainFactors(float[] destination, int offset);

    public abstract int getGainFactorCount();

    public abstract int getRowCount();

    public abstract int getColumnCount();
}
