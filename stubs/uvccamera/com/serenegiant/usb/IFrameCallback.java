// Plain stand-in for the USB (UVC) camera library: only the members this app calls.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Receives each captured frame from {@link UVCCamera}.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
