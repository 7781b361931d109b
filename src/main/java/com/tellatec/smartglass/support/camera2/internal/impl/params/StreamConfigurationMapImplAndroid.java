/*
 * Exposes a platform stream configuration map as the support library's StreamConfigurationMap.
 * Every query forwards its arguments unchanged to the wrapped map and returns that map's answer
 * directly. Argument checking, and the exceptions for formats, sizes or frame rate ranges the
 * device does not list, therefore come from the platform map. The class keeps no state beyond the
 * wrapped map. It is the platform counterpart of the headset-backed map, which computes its
 * answers itself.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.tellatec.smartglass.support.camera2.params.StreamConfigurationMap;

/**
 * Immutable wrapper that delegates everything to the platform StreamConfigurationMap.
 */
public final class StreamConfigurationMapImplAndroid extends StreamConfigurationMap {
    private final android.hardware.camera2.params.StreamConfigurationMap mMap;

    public StreamConfigurationMapImplAndroid(android.hardware.camera2.params.StreamConfigurationMap map) {
        // The map is stored unchecked. A null argument is accepted here and only fails at the
        // first query.
        mMap = map;
    }

    @Override
    public int[] getOutputFormats() {
        return mMap.getOutputFormats();
    }

    @Override
    public Size[] getOutputSizes(int format) {
        // Format values are passed through untouched, so they must already be the platform's
        // ImageFormat or PixelFormat constants.
        return mMap.getOutputSizes(format);
    }

    @Override
    public boolean isOutputSupportedFor(Surface surface) {
        return mMap.isOutputSupportedFor(surface);
    }

    @Override
    public boolean isOutputSupportedFor(int format) {
        return mMap.isOutputSupportedFor(format);
    }

    @Override
    public int[] getValidOutputFormatsForInput(int inputFormat) {
        return mMap.getValidOutputFormatsForInput(inputFormat);
    }

    @Override
    public int[] getInputFormats() {
        return mMap.getInputFormats();
    }

    @Override
    public Size[] getInputSizes(int format) {
        return mMap.getInputSizes(format);
    }

    @Override
    public <T> Size[] getOutputSizes(Class<T> klass) {
        // The class token is forwarded as is. Which classes count as supported outputs, and what
        // happens for unsupported ones, is decided by the platform.
        return mMap.getOutputSizes(klass);
    }

    @Override
    public long getOutputMinFrameDuration(int format, Size size) {
        return mMap.getOutputMinFrameDuration(format, size);
    }

    @Override
    public <T> long getOutputMinFrameDuration(Class<T> klass, Size size) {
        return mMap.getOutputMinFrameDuration(klass, size);
    }

    @Override
    public long getOutputStallDuration(int format, Size size) {
        return mMap.getOutputStallDuration(format, size);
    }

    @Override
    public <T> long getOutputStallDuration(Class<T> klass, Size size) {
        return mMap.getOutputStallDuration(klass, size);
    }

    @Override
    public Size[] getHighSpeedVideoSizes() {
        return mMap.getHighSpeedVideoSizes();
    }

    @Override
    public Size[] getHighSpeedVideoSizesFor(Range<Integer> fpsRange) {
        // The frame rate range must be one the platform map lists. Any other range is rejected by
        // the platform call, not here.
        return mMap.getHighSpeedVideoSizesFor(fpsRange);
    }

    @Override
    public Range<Integer>[] getHighSpeedVideoFpsRanges() {
        return mMap.getHighSpeedVideoFpsRanges();
    }

    @Override
    public Range<Integer>[] getHighSpeedVideoFpsRangesFor(Size size) {
        return mMap.getHighSpeedVideoFpsRangesFor(size);
    }

    @Override
    public Size[] getHighResolutionOutputSizes(int format) {
        return mMap.getHighResolutionOutputSizes(format);
    }

    @Override
    public boolean equals(Object o) {
        // Wrappers compare equal only to other wrappers of this class whose platform maps are
        // equal, and hashCode follows the same object.
        return o instanceof StreamConfigurationMapImplAndroid && mMap.equals(((StreamConfigurationMapImplAndroid) o).mMap);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
