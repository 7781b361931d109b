/*
 * Exposes a platform metering rectangle as the support library's MeteringRectangle. The public
 * constructors accept the same three forms as the platform class (coordinates, corner plus size,
 * or Rect) and build a platform rectangle first. fromAndroid wraps an existing one instead. All
 * getters forward to the platform object, but equality is decided here from the rectangle and the
 * weight, so it also works against other MeteringRectangle implementations.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;

import com.tellatec.smartglass.support.camera2.params.MeteringRectangle;

/**
 * Immutable wrapper that delegates everything to the platform MeteringRectangle.
 */
public final class MeteringRectangleImpl extends MeteringRectangle {
    private final android.hardware.camera2.params.MeteringRectangle mRect;

    /**
     * This is the single null check. The public constructors let the platform constructor validate
     * coordinates and weight before reaching this point.
     */
    private MeteringRectangleImpl(android.hardware.camera2.params.MeteringRectangle rect) {
        if (rect == null)
            throw new IllegalArgumentException("'rect' may not be 'null'.");
        mRect = rect;
    }

    public MeteringRectangleImpl(int x, int y, int width, int height, int meteringWeight) {
        this(new android.hardware.camera2.params.MeteringRectangle(x, y, width, height, meteringWeight));
    }

    public MeteringRectangleImpl(Point upperLeft, Size size, int meteringWeight) {
        this(new android.hardware.camera2.params.MeteringRectangle(upperLeft, size, meteringWeight));
    }

    public MeteringRectangleImpl(Rect rect, int meteringWeight) {
        this(new android.hardware.camera2.params.MeteringRectangle(rect, meteringWeight));
    }

    @Override
    public int getX() {
        return mRect.getX();
    }

    @Override
    public int getY() {
        return mRect.getY();
    }

    @Override
    public int getWidth() {
        return mRect.getWidth();
    }

    @Override
    public int getHeight() {
        return mRect.getHeight();
    }

    @Override
    public Size getSize() {
        return mRect.getSize();
    }

    @Override
    public Point getUpperLeftPoint() {
        return mRect.getUpperLeftPoint();
    }

    @Override
    public Rect getRect() {
        return mRect.getRect();
    }

    @Override
    public int getMeteringWeight() {
        return mRect.getMeteringWeight();
    }

    @Override
    public boolean equals(Object o) {
        // Any MeteringRectangle qualifies, not only this class. The cast picks the typed overload
        // below.
        return o instanceof MeteringRectangle && equals((MeteringRectangle) o);
    }

    @Override
    public boolean equals(MeteringRectangle other) {
        // Two rectangles are equal when their Rects and weights match. For example, this wrapper
        // of (0, 0, 10, 10) with weight 1 equals any other implementation that reports Rect(0, 0,
        // 10, 10) and weight 1, but not one with weight 2.
        return other != null && getRect().equals(other.getRect()) && getMeteringWeight() == other.getMeteringWeight();
    }

    @Override
    public int hashCode() {
        return mRect.hashCode();
    }

    @Override
    public String toString() {
        return mRect.toString();
    }

    /* Internals */

    public static MeteringRectangle fromAndroid(android.hardware.camera2.params.MeteringRectangle rect) {
        // Uses the null-checking constructor, so a null platform rectangle throws
        // IllegalArgumentException here.
        return new MeteringRectangleImpl(rect);
    }
}
