/*
 * Declares an abstract input stream description of width, height and format, with a create factory
 * that passes those three values unchanged to InputConfigurationImpl.
 */
package com.tellatec.smartglass.support.camera2.params;

import com.tellatec.smartglass.support.camera2.internal.impl.params.InputConfigurationImpl;

@Deprecated
public abstract class InputConfiguration {
    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getFormat();

    /* Static Factory */

    public static InputConfiguration create(int width,
                                            int height,
                                            int format) {
        return new InputConfigurationImpl(width, height, format);
    }
}
