/*
 * Declares an abstract color transform matrix read by column and row, copyable as Rational or int
 * values, with static factories that hand the given element array straight to
 * ColorSpaceTransformImpl.
 */
package com.tellatec.smartglass.support.camera2.params;

import android.util.Rational;

import com.tellatec.smartglass.support.camera2.internal.impl.params.ColorSpaceTransformImpl;

@Deprecated
public abstract class ColorSpaceTransform {
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract String toString();

    /**
     * Arguments are column first, then row.
     */
    public abstract Rational getElement(int column,
                                        int row);

    public abstract void copyElements(Rational[] destination, int offset);

    public abstract void copyElements(int[] destination, int offset);

    public static ColorSpaceTransform create(Rational[] elements) {
        return new ColorSpaceTransformImpl(elements);
    }

    public static ColorSpaceTransform create(int[] elements) {
        return new ColorSpaceTransformImpl(elements);
    }
}
