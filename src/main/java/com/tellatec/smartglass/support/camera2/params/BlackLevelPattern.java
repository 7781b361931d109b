/*
 * Declares the abstract contract for a 2x2 black level pattern: copying its COUNT values into an
 * array and looking up the value for a given column and row.
 */
package com.tellatec.smartglass.support.camera2.params;

@Deprecated
public abstract class BlackLevelPattern {
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract String toString();

    /**
     * The whole 2x2 black level pattern size.
     */
    public static final int COUNT = 4;

    public abstract void copyTo(int[] destination, int offset);

    public abstract int getOffsetForIndex(int column,
                                          int row);
}
