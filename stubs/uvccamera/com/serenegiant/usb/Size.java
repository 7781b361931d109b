// Plain stand-in for the USB (UVC) camera library: only the members this app calls.
package com.serenegiant.usb;

/**
 * A frame size a {@link UVCCamera} offers.
 */
public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
