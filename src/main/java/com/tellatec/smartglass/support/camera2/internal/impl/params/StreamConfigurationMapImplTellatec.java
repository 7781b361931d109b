/*
 * Presents a headset camera's stream list through the support library's StreamConfigurationMap.
 * Format numbers are translated between ImageFormat values and core values through
 * KeyConverter.FormatConverter. A negative result from the translation means there is no
 * counterpart: some methods drop such formats, one returns false, and others throw. Core sizes
 * arrive as Points and go out as Sizes, and the reverse happens for frame duration queries. Input
 * streams, stall durations, high-speed modes and high-resolution sizes are reported as empty or
 * zero, and the two per-size and per-range high-speed queries throw.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.graphics.Point;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.tellatec.smartglass.support.camera2.internal.KeyConverter;
import com.tellatec.smartglass.support.camera2.params.StreamConfigurationMap;

import java.util.Arrays;

/**
 * A headset camera's stream list seen as a platform map. Formats are ImageFormat values; sizes for
 * a Surface class are those of the headset's default format. A headset has no input streams, no
 * stalls and no high-speed modes.
 */
public final class StreamConfigurationMapImplTellatec extends StreamConfigurationMap {
    private final com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap mMap;

    public StreamConfigurationMapImplTellatec(com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap map) {
        mMap = map;
    }

    /**
     * Point x becomes width and y becomes height, in the same order. For example, Point(640, 480)
     * becomes Size 640x480, and an empty point array gives an empty size array.
     */
    private static Size[] toSizes(Point[] points) {
        Size[] sizes = new Size[points.length];
        for (int i = 0; i < points.length; i++)
            sizes[i] = new Size(points[i].x, points[i].y);
        return sizes;
    }

    /**
     * Turns the negative "no counterpart" result of the converter into IllegalArgumentException,
     * so getOutputSizes and the format-based frame duration query reject unknown formats instead
     * of querying the core map.
     */
    private static int toTellatec(int format) {
        int tellatec = KeyConverter.FormatConverter.toTellatec(format);
        if (tellatec < 0)
            throw new IllegalArgumentException("Format not supported by Tellatec camera: " + format);
        return tellatec;
    }

    @Override
    public int[] getOutputFormats() {
        // Core formats with no ImageFormat equivalent convert to a negative value and are filtered
        // out, so this array can be shorter than the core's format list.
        return Arrays.stream(mMap.getFormats()).map(KeyConverter.FormatConverter::fromTellatec).filter(f -> f >= 0).toArray();
    }

    @Override
    public Size[] getOutputSizes(int format) {
        return toSizes(mMap.getSizes(toTellatec(format)));
    }

    @Override
    public boolean isOutputSupportedFor(Surface surface) {
        // Any non-null Surface counts as supported. The surface's own format or size is never
        // examined.
        return surface != null;
    }

    @Override
    public boolean isOutputSupportedFor(int format) {
        // Unlike toTellatec, an unmapped format gives false here rather than an exception.
        int tellatec = KeyConverter.FormatConverter.toTellatec(format);
        return tellatec >= 0 && mMap.hasFormat(tellatec);
    }

    @Override
    public int[] getValidOutputFormatsForInput(int inputFormat) {
        return new int[0];
    }

    @Override
    public int[] getInputFormats() {
        return new int[0];
    }

    @Override
    public Size[] getInputSizes(int format) {
        return new Size[0];
    }

    @Override
    public <T> Size[] getOutputSizes(Class<T> klass) {
        // The class token is ignored: every class gets the sizes from the core map's no-argument
        // getSizes.
        return toSizes(mMap.getSizes());
    }

    @Override
    public long getOutputMinFrameDuration(int format, Size size) {
        // The Size is converted back into a core Point, width as x and height as y, before the
        // lookup. A null size throws NullPointerException at this step.
        return mMap.getMinFrameDuration(toTellatec(format), new Point(size.getWidth(), size.getHeight()));
    }

    @Override
    public <T> long getOutputMinFrameDuration(Class<T> klass, Size size) {
        return mMap.getMinFrameDuration(new Point(size.getWidth(), size.getHeight()));
    }

    @Override
    public long getOutputStallDuration(int format, Size size) {
        // Both stall duration queries return 0 for any format, class or size, even ones the map
        // does not list.
        return 0;
    }

    @Override
    public <T> long getOutputStallDuration(Class<T> klass, Size size) {
        return 0;
    }

    @Override
    public Size[] getHighSpeedVideoSizes() {
        return new Size[0];
    }

    @Override
    public Size[] getHighSpeedVideoSizesFor(Range<Integer> fpsRange) {
        // There are no high-speed sizes or ranges, so the listing queries return empty arrays,
        // while the queries taking a specific range or size always throw.
        throw new IllegalArgumentException("Tellatec camera has no high speed video modes.");
    }

    @SuppressWarnings("unchecked")
    @Override
    public Range<Integer>[] getHighSpeedVideoFpsRanges() {
        return new Range[0];
    }

    @Override
    public Range<Integer>[] getHighSpeedVideoFpsRangesFor(Size size) {
        throw new IllegalArgumentException("Tellatec camera has no high speed video modes.");
    }

    @Override
    public Size[] getHighResolutionOutputSizes(int format) {
        return new Size[0];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StreamConfigurationMapImplTellatec && mMap.equals(((StreamConfigurationMapImplTellatec) o).mMap);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }

    @Override
    public String toString() {
        // Lists only the formats that map to ImageFormat values, as computed by getOutputFormats,
        // and not the sizes.
        return "StreamConfigurationMap(" + Arrays.toString(getOutputFormats()) + ")";
    }
}
