/*
 * Declares an abstract weighted metering region readable as coordinates, size, upper-left point or
 * Rect, with three create overloads that all construct a MeteringRectangleImpl from coordinates, a
 * point and size, or a Rect.
 */
package com.tellatec.smartglass.support.camera2.params;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;

import com.tellatec.smartglass.support.camera2.internal.impl.params.MeteringRectangleImpl;

@Deprecated
public abstract class MeteringRectangle {
    @Override
    public abstract boolean equals(Object obj);

    /**
     * Typed overload beside equals(Object); callers holding a MeteringRectangle reference bind to
     * this one at compile time.
     */
    public abstract boolean equals(MeteringRectangle other);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();

    public abstract int getX();

    public abstract int getY();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Size getSize();

    public abstract Point getUpperLeftPoint();

    public abstract Rect getRect();

    public abstract int getMeteringWeight();

    /**
     * Weights span METERING_WEIGHT_MIN (0) to this maximum, and METERING_WEIGHT_DONT_CARE shares
     * the value 0 with the minimum.
     */
    public static final int METERING_WEIGHT_MAX = 1000;

    public static final int METERING_WEIGHT_MIN = 0;

    public static final int METERING_WEIGHT_DONT_CARE = 0;

    /* Static Factory */

    public static MeteringRectangle create(
            int x,
            int y,
            int width,
            int height,
            int meteringWeight) {
        // Passes the five values to the Impl unchanged, with no checks here.
        return new MeteringRectangleImpl(x, y, width, height, meteringWeight);
    }

    public static MeteringRectangle create(Point upperLeft, Size size,
                                           int meteringWeight) {
        return new MeteringRectangleImpl(upperLeft, size, meteringWeight);
    }

    public static MeteringRectangle create(Rect rect,
                                           int meteringWeight) {
        return new MeteringRectangleImpl(rect, meteringWeight);
    }
}
