/*
 * Describes one detected barcode by its format, decoded value, raw bytes and corner points; the
 * final getBounds() returns a new Rect filled by the abstract overload.
 */
package com.tellatec.smartglass.core.camera;

import android.graphics.Point;
import android.graphics.Rect;

public abstract class Barcode {
    public abstract String getFormat();

    public abstract String getValue();

    public abstract byte[] getRawData();

    public abstract Point[] getPoints();

    public abstract void getBounds(Rect rect);

    public final Rect getBounds() {
        Rect rect = new Rect();
        getBounds(rect);
        return rect;
    }
}
