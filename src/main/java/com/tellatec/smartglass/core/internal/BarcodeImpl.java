/*
 * Wraps one barcode entry from a protocol Bag as a Barcode. The constructor copies the value, raw
 * bytes, format name and corner points out of the bag once, using an empty string, empty array or
 * empty point list when a field is absent. The getters hand back these stored objects, and
 * getBounds derives a box from the points.
 */
package com.tellatec.smartglass.core.internal;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.tellatec.smartglass.core.camera.Barcode;
import com.tellatec.smartglass.core.internal.protocol.Bag;

final class BarcodeImpl extends Barcode {

    private final String mValue;
    private final byte[] mData;
    private final String mFormat;
    private final Point[] mPoints;

    BarcodeImpl(@NonNull Bag barcode) {
        mValue = barcode.get(Bag.Key.CAMERA_BARCODE_VALUE, "");
        mData = barcode.get(Bag.Key.CAMERA_BARCODE_DATA, new byte[0]);
        mFormat = barcode.get(Bag.Key.CAMERA_BARCODE_FORMAT, "");
        //noinspection ToArrayCallWithZeroLengthArrayArgument
        mPoints = barcode.getAll(Bag.Key.CAMERA_BARCODE_POINT).toArray(new Point[0]);
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public byte[] getRawData() {
        // Returns the array held by this object, not a copy, so changes a caller makes to it are
        // seen by every later caller.
        return mData;
    }

    @Override
    public String getFormat() {
        return mFormat;
    }

    @Override
    public Point[] getPoints() {
        return mPoints;
    }

    /**
     * Scans every point for the smallest and largest x and y. For example, points (3,8), (10,2)
     * and (5,5) give left 3, top 2, right 10 and bottom 8. With no points, outBounds is set empty
     * rather than left unchanged.
     */
    @Override
    public void getBounds(Rect outBounds) {
        Point[] p = mPoints;
        int l = p.length;
        if (l > 0) {
            // Seeding all four edges from the first point lets the loop start at index 1 and needs
            // no sentinel values.
            int left = p[0].x;
            int right = left;
            int top = p[0].y;
            int bottom = top;
            for (int i = 1; i < l; i++) {
                if (left >= p[i].x)
                    left = p[i].x;
                if (right <= p[i].x)
                    right = p[i].x;
                if (top >= p[i].y)
                    top = p[i].y;
                if (bottom <= p[i].y)
                    bottom = p[i].y;
            }
            outBounds.set(left, top, right, bottom);
        } else {
            outBounds.setEmpty();
        }
    }
}
