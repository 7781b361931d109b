package com.tellatec.smartglass.support.camera2.params;

import android.graphics.PointF;

import com.tellatec.smartglass.support.camera2.internal.impl.params.TonemapCurveImpl;

@Deprecated
public abstract class TonemapCurve {
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();

    /**
     * Channel indices accepted by getPointCount, getPoint and copyColorCurve.
     */
    public static final int CHANNEL_RED = 0;

    public static final int CHANNEL_GREEN = 1;

    public static final int CHANNEL_BLUE = 2;

    /**
     * Curve inputs and outputs lie between LEVEL_BLACK and LEVEL_WHITE, that is from 0.0 to 1.0.
     */
    public static final float LEVEL_BLACK = 0.0f;

    public static final float LEVEL_WHITE = 1.0f;

    /**
     * Each point is an (in, out) float pair. copyColorCurve writes 2 × getPointCount(channel)
     * floats, so 3 points need 6.
     */
    public static final int POINT_SIZE = 2;

    public abstract int getPointCount(int channel);

    public abstract PointF getPoint(int channel,
                                    int index);

    public abstract void copyColorCurve(int channel,
                                        float[] destination,
                                        int offset);

    /**
     * <p>Create a new immutable TonemapCurve instance.</p>
     *
     * @param red   a non-{@code null} array containing the per-point curve data for the {@code CHANNEL_RED}
     *              channel.
     * @param green a non-{@code null} array containing the per-point curve data for the {@code CHANNEL_GREEN}
     *              channel.
     * @param blue  a non-{@code null} array containing the per-point curve data for the {@code CHANNEL_BLUE}
     *              channel.
     */
    public static TonemapCurve create(float[] red, float[] green, float[] blue) {
        return new TonemapCurveImpl(red, green, blue);
    }
}
