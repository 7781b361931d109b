/*
 * Exposes a platform black level pattern as the support library's BlackLevelPattern by forwarding
 * every call to the wrapped object.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import com.tellatec.smartglass.support.camera2.params.BlackLevelPattern;

/**
 * Immutable wrapper that delegates everything to the platform BlackLevelPattern.
 */
public final class BlackLevelPatternImpl extends BlackLevelPattern {
    private final android.hardware.camera2.params.BlackLevelPattern mPattern;

    public BlackLevelPatternImpl(android.hardware.camera2.params.BlackLevelPattern pattern) {
        mPattern = pattern;
    }

    @Override
    public void copyTo(int[] destination, int offset) {
        mPattern.copyTo(destination, offset);
    }

    @Override
    public int getOffsetForIndex(int column, int row) {
        return mPattern.getOffsetForIndex(column, row);
    }

    @Override
    public boolean equals(Object o) {
        // Wrappers compare equal only to other wrappers of this class whose platform patterns are
        // equal. hashCode uses the same platform object, so equal wrappers also share a hash.
        return o instanceof BlackLevelPatternImpl && mPattern.equals(((BlackLevelPatternImpl) o).mPattern);
    }

    @Override
    public int hashCode() {
        return mPattern.hashCode();
    }

    @Override
    public String toString() {
        return mPattern.toString();
    }
}
