package com.tellatec.smartglass.support.camera2.params;

import com.tellatec.smartglass.support.camera2.internal.impl.params.RggbChannelVectorImpl;

@Deprecated
public abstract class RggbChannelVector {
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();

    /**
     * These are index constants for getComponent and the copyTo order: red 0, even green 1, odd
     * green 2, blue 3.
     */
    public static final int RED = 0;

    public static final int GREEN_EVEN = 1;

    public static final int GREEN_ODD = 2;

    public static final int BLUE = 3;

    /**
     * copyTo writes this many floats, so destination needs length of at least offset + 4.
     */
    public static final int COUNT = 4;

    public abstract float getRed();

    public abstract float getGreenEven();

    public abstract float getGreenOdd();

    public abstract float getBlue();

    public abstract float getComponent(int colorChannel);

    /**
     * <p>Copies the underlying array into an existing array.</p>
     *
     * @param destination the destination array to write into.
     * @param offset      the offset (in terms of the {@code float}s) at which to start copying the
     *                    array at.
     * @see #COUNT
     */
    public abstract void copyTo(float[] destination, int offset);

    /* Static Factory */

    public static RggbChannelVector create(float red, float geven, float godd, float blue) {
        // The arguments follow the channel index order of the constants.
        return new RggbChannelVectorImpl(red, geven, godd, blue);
    }
}
