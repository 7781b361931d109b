/*
 * Exposes a platform color space transform as the support library's ColorSpaceTransform,
 * forwarding every query to it. Callers build one from Rational or int element arrays, or wrap an
 * existing platform transform with fromAndroid. toAndroid returns the wrapped object itself, so
 * library code can pass it back to platform camera calls.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.util.Rational;

import com.tellatec.smartglass.support.camera2.params.ColorSpaceTransform;

/**
 * Immutable wrapper that delegates everything to the platform ColorSpaceTransform.
 */
public final class ColorSpaceTransformImpl extends ColorSpaceTransform {
    private final android.hardware.camera2.params.ColorSpaceTransform mTransform;

    /**
     * This constructor is the only null check. The public constructors build the platform
     * transform first, so any problem with the element array is reported by the platform
     * constructor and never gets this far.
     */
    private ColorSpaceTransformImpl(android.hardware.camera2.params.ColorSpaceTransform transform) {
        if (transform == null)
            throw new IllegalArgumentException("'transform' may not be 'null'.");
        mTransform = transform;
    }

    public ColorSpaceTransformImpl(Rational[] elements) {
        this(new android.hardware.camera2.params.ColorSpaceTransform(elements));
    }

    public ColorSpaceTransformImpl(int[] elements) {
        this(new android.hardware.camera2.params.ColorSpaceTransform(elements));
    }

    @Override
    public Rational getElement(int column, int row) {
        return mTransform.getElement(column, row);
    }

    @Override
    public void copyElements(Rational[] destination, int offset) {
        mTransform.copyElements(destination, offset);
    }

    @Override
    public void copyElements(int[] destination, int offset) {
        mTransform.copyElements(destination, offset);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorSpaceTransformImpl && mTransform.equals(((ColorSpaceTransformImpl) o).mTransform);
    }

    @Override
    public int hashCode() {
        return mTransform.hashCode();
    }

    @Override
    public String toString() {
        return mTransform.toString();
    }

    /* Internals */

    public android.hardware.camera2.params.ColorSpaceTransform toAndroid() {
        // Returns the wrapped field itself, not a new transform, which is why equality and hashing
        // can rely on the same platform object.
        return mTransform;
    }

    public static ColorSpaceTransform fromAndroid(android.hardware.camera2.params.ColorSpaceTransform transform) {
        // Goes through the private constructor, so passing a null platform transform throws
        // IllegalArgumentException here instead of failing on a later call.
        return new ColorSpaceTransformImpl(transform);
    }
}
