/*
 * Declares an abstract query surface for supported stream formats, sizes, frame and stall
 * durations and high-speed video modes, keyed by format constant or by output class.
 */
package com.tellatec.smartglass.support.camera2.params;

import android.util.Range;
import android.util.Size;
import android.view.Surface;

@Deprecated
public abstract class StreamConfigurationMap {
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract String toString();

    public abstract int[] getOutputFormats();

    public abstract Size[] getOutputSizes(int format);

    /**
     * Static and concrete, unlike the rest: it needs no camera data and answers by calling the
     * platform StreamConfigurationMap's static method of the same name with the same class.
     */
    public static <T> boolean isOutputSupportedFor(Class<T> klass) {
        return android.hardware.camera2.params.StreamConfigurationMap.isOutputSupportedFor(klass);
    }

    public abstract boolean isOutputSupportedFor(Surface surface);

    public abstract boolean isOutputSupportedFor(int format);

    public abstract int[] getValidOutputFormatsForInput(int inputFormat);

    public abstract int[] getInputFormats();

    public abstract Size[] getInputSizes(final int format);

    public abstract <T> Size[] getOutputSizes(Class<T> klass);

    /**
     * The int-format and Class overloads of each duration query take a Size alongside, so lookups
     * are per format-size pair.
     */
    public abstract long getOutputMinFrameDuration(int format, Size size);

    public abstract <T> long getOutputMinFrameDuration(final Class<T> klass, final Size size);

    public abstract long getOutputStallDuration(int format, Size size);

    public abstract <T> long getOutputStallDuration(Class<T> klass, Size size);

    public abstract Size[] getHighSpeedVideoSizes();

    public abstract Size[] getHighSpeedVideoSizesFor(Range<Integer> fpsRange);

    public abstract Range<Integer>[] getHighSpeedVideoFpsRanges();

    public abstract Range<Integer>[] getHighSpeedVideoFpsRangesFor(Size size);

    public abstract Size[] getHighResolutionOutputSizes(int format);
}
