/*
 * Holds the width, height and format of an input stream and returns them unchanged.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import com.tellatec.smartglass.support.camera2.params.InputConfiguration;

/**
 * Immutable width, height and ImageFormat of an input stream.
 */
public final class InputConfigurationImpl extends InputConfiguration {
    private final int mWidth;
    private final int mHeight;
    private final int mFormat;

    /**
     * The values are stored without validation, so zero, negative or unknown format values come
     * back exactly as given.
     */
    public InputConfigurationImpl(int width, int height, int format) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getFormat() {
        return mFormat;
    }
}
