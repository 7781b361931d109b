/*
 * Converts key values between the type this layer exposes and the types the phone and headset
 * camera stacks use. The request, result and characteristics code calls one of four directions on
 * the converter a key carries, passing the camera's characteristics so that conversions can derive
 * a value from other keys. Most converters override only the directions where the types differ and
 * inherit plain casts for the rest, while read-only values throw on any write. Nested converters
 * keep no state beyond final fields set at construction, so a single instance can serve every key
 * that shares it.
 */
package com.tellatec.smartglass.support.camera2.internal;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.CaptureResult;
import com.tellatec.smartglass.support.camera2.internal.impl.params.BlackLevelPatternImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.ColorSpaceTransformImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.FaceImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.LensShadingMapImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.MeteringRectangleImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.RggbChannelVectorImpl;
import com.tellatec.smartglass.support.camera2.internal.impl.params.StreamConfigurationMapImplAndroid;
import com.tellatec.smartglass.support.camera2.internal.impl.params.StreamConfigurationMapImplTellatec;
import com.tellatec.smartglass.support.camera2.internal.impl.params.TonemapCurveImpl;
import com.tellatec.smartglass.support.camera2.params.BlackLevelPattern;
import com.tellatec.smartglass.support.camera2.params.ColorSpaceTransform;
import com.tellatec.smartglass.support.camera2.params.Face;
import com.tellatec.smartglass.support.camera2.params.LensShadingMap;
import com.tellatec.smartglass.support.camera2.params.MeteringRectangle;
import com.tellatec.smartglass.support.camera2.params.RggbChannelVector;
import com.tellatec.smartglass.support.camera2.params.StreamConfigurationMap;
import com.tellatec.smartglass.support.camera2.params.TonemapCurve;

import java.lang.reflect.Array;
import java.util.function.Function;

/**
 * Translates a key's value between the exposed type TE and the Android (TIA) or Tellatec (TII)
 * value type. Each direction passes the value unchanged unless a subclass overrides it, and null
 * always converts to null. chars is the camera's characteristics; request and result, when given,
 * are the request or result the value belongs to.
 */
@SuppressWarnings("unchecked")
public abstract class KeyConverter<TE, TIA, TII> {

    /**
     * The generic cast is erased at run time, so nothing is checked here; a value of the wrong
     * type only fails where the caller uses it as TE.
     */
    public TE convertIAndroidToE(TIA value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
        return (TE) value;
    }

    /**
     * Same unchecked pass-through, used by keys whose exposed and Android types match, such as the
     * Integer and Long request keys built with Identity.
     */
    public TIA convertEtoIAndroid(TE value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
        return (TIA) value;
    }

    /**
     * Default for the headset direction; converters whose Tellatec type equals the exposed type,
     * like MeteringRectangleConverter, rely on it instead of overriding.
     */
    public TE convertITellatecToE(TII value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
        return (TE) value;
    }

    /**
     * Unchecked cast from the exposed type to the headset type, with no copy made.
     */
    public TII convertEtoITellatec(TE value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
        return (TII) value;
    }

    /**
     * For values that are only ever read, such as characteristics and result-only types.
     */
    static <T> T readOnly() {
        // The generic return type lets an override write return readOnly() whatever its declared
        // type; the method never returns.
        throw new UnsupportedOperationException("This value can't be written.");
    }

    /**
     * Adds nothing, so every direction is the base class's unchecked cast; CaptureRequest.Key uses
     * it as its default converter.
     */
    public static final class Identity<TE, TIA, TII> extends KeyConverter<TE, TIA, TII> {
    }

    /**
     * Applies an element converter to every entry of an array; the classes give the element types
     * of the arrays it creates.
     */
    public static final class ArrayConverter<E, A, I> extends KeyConverter<E[], A[], I[]> {
        /**
         * Converts single elements; every array direction delegates to the matching method of this
         * converter.
         */
        private final KeyConverter<E, A, I> mElement;
        /**
         * Needed because generic arrays can't be created from E alone; the created array must have
         * this runtime element type or the caller's cast to E[] would fail.
         */
        private final Class<E> mTypeE;
        private final Class<A> mTypeA;
        private final Class<I> mTypeI;

        /**
         * The three classes must match the element converter's type parameters, since map creates
         * arrays of exactly these classes.
         */
        public ArrayConverter(KeyConverter<E, A, I> element, Class<E> typeE, Class<A> typeA, Class<I> typeI) {
            mElement = element;
            mTypeE = typeE;
            mTypeA = typeA;
            mTypeI = typeI;
        }

        /**
         * A null array gives null and an empty array gives an empty array of the target type; null
         * elements are passed on to the element converter rather than skipped.
         */
        private static <F, T> T[] map(F[] in, Class<T> type, Function<F, T> f) {
            if (in == null)
                return null;
            // Array.newInstance builds an array whose runtime class is type[], so the unchecked
            // cast to T[] holds.
            T[] out = (T[]) Array.newInstance(type, in.length);
            for (int i = 0; i < in.length; i++)
                out[i] = f.apply(in[i]);
            return out;
        }

        @Override
        public E[] convertIAndroidToE(A[] value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // The lambda captures chars, request and result so each element sees the same context
            // as the whole array.
            return map(value, mTypeE, v -> mElement.convertIAndroidToE(v, chars, request, result));
        }

        @Override
        public A[] convertEtoIAndroid(E[] value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Exposed elements become platform elements in an array of mTypeA, ready to hand to
            // the Android stack.
            return map(value, mTypeA, v -> mElement.convertEtoIAndroid(v, chars, request, result));
        }

        @Override
        public E[] convertITellatecToE(I[] value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Headset elements are converted one by one into an exposed array of mTypeE.
            return map(value, mTypeE, v -> mElement.convertITellatecToE(v, chars, request, result));
        }

        @Override
        public I[] convertEtoITellatec(E[] value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Exposed elements become headset elements in an array of mTypeI.
            return map(value, mTypeI, v -> mElement.convertEtoITellatec(v, chars, request, result));
        }
    }

    /**
     * Only the Android side needs a real conversion; the headset type is the exposed
     * MeteringRectangle, so those directions fall back to the base casts.
     */
    public static final class MeteringRectangleConverter extends KeyConverter<MeteringRectangle, android.hardware.camera2.params.MeteringRectangle, MeteringRectangle> {
        @Override
        public MeteringRectangle convertIAndroidToE(android.hardware.camera2.params.MeteringRectangle value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return value == null ? null : MeteringRectangleImpl.fromAndroid(value);
        }

        @Override
        public android.hardware.camera2.params.MeteringRectangle convertEtoIAndroid(MeteringRectangle value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Rebuilds the platform rectangle from the exposed rectangle and metering weight, so
            // any MeteringRectangle implementation can be written.
            return value == null ? null : new android.hardware.camera2.params.MeteringRectangle(value.getRect(), value.getMeteringWeight());
        }
    }

    public static final class RggbChannelVectorConverter extends KeyConverter<RggbChannelVector, android.hardware.camera2.params.RggbChannelVector, RggbChannelVector> {
        @Override
        public RggbChannelVector convertIAndroidToE(android.hardware.camera2.params.RggbChannelVector value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return value == null ? null : RggbChannelVectorImpl.fromAndroid(value);
        }

        @Override
        public android.hardware.camera2.params.RggbChannelVector convertEtoIAndroid(RggbChannelVector value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Channel order passed to the platform constructor is red, even green, odd green,
            // blue.
            return value == null ? null : new android.hardware.camera2.params.RggbChannelVector(value.getRed(), value.getGreenEven(), value.getGreenOdd(), value.getBlue());
        }
    }

    public static final class ColorSpaceTransformConverter extends KeyConverter<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> {
        @Override
        public ColorSpaceTransform convertIAndroidToE(android.hardware.camera2.params.ColorSpaceTransform value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return value == null ? null : ColorSpaceTransformImpl.fromAndroid(value);
        }

        @Override
        public android.hardware.camera2.params.ColorSpaceTransform convertEtoIAndroid(ColorSpaceTransform value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Writing needs a ColorSpaceTransformImpl; any other ColorSpaceTransform
            // implementation throws ClassCastException here.
            return value == null ? null : ((ColorSpaceTransformImpl) value).toAndroid();
        }
    }

    public static final class TonemapCurveConverter extends KeyConverter<TonemapCurve, android.hardware.camera2.params.TonemapCurve, TonemapCurve> {
        @Override
        public TonemapCurve convertIAndroidToE(android.hardware.camera2.params.TonemapCurve value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return value == null ? null : TonemapCurveImpl.fromAndroid(value);
        }

        @Override
        public android.hardware.camera2.params.TonemapCurve convertEtoIAndroid(TonemapCurve value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Like ColorSpaceTransformConverter, this needs the layer's own TonemapCurveImpl to
            // produce the platform curve.
            return value == null ? null : ((TonemapCurveImpl) value).toAndroid();
        }
    }

    public static final class BlackLevelPatternConverter extends KeyConverter<BlackLevelPattern, android.hardware.camera2.params.BlackLevelPattern, BlackLevelPattern> {
        @Override
        public BlackLevelPattern convertIAndroidToE(android.hardware.camera2.params.BlackLevelPattern value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return value == null ? null : new BlackLevelPatternImpl(value);
        }

        @Override
        public android.hardware.camera2.params.BlackLevelPattern convertEtoIAndroid(BlackLevelPattern value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Black level pattern can be read but never written back to the platform.
            return readOnly();
        }
    }

    public static final class FaceConverter extends KeyConverter<Face, android.hardware.camera2.params.Face, Face> {
        @Override
        public Face convertIAndroidToE(android.hardware.camera2.params.Face value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return value == null ? null : new FaceImpl(value);
        }

        @Override
        public android.hardware.camera2.params.Face convertEtoIAndroid(Face value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Faces come only from results, so the reverse direction always throws.
            return readOnly();
        }
    }

    public static final class LensShadingMapConverter extends KeyConverter<LensShadingMap, android.hardware.camera2.params.LensShadingMap, LensShadingMap> {
        @Override
        public LensShadingMap convertIAndroidToE(android.hardware.camera2.params.LensShadingMap value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return value == null ? null : new LensShadingMapImpl(value);
        }

        @Override
        public android.hardware.camera2.params.LensShadingMap convertEtoIAndroid(LensShadingMap value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Shading maps are result data only, so writing throws.
            return readOnly();
        }
    }

    /**
     * Wraps either stack's stream configuration map behind the same exposed interface; both write
     * directions throw.
     */
    public static final class StreamConfigurationMapConverter extends KeyConverter<StreamConfigurationMap, android.hardware.camera2.params.StreamConfigurationMap, com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap> {
        @Override
        public StreamConfigurationMap convertIAndroidToE(android.hardware.camera2.params.StreamConfigurationMap value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return value == null ? null : new StreamConfigurationMapImplAndroid(value);
        }

        @Override
        public android.hardware.camera2.params.StreamConfigurationMap convertEtoIAndroid(StreamConfigurationMap value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return readOnly();
        }

        @Override
        public StreamConfigurationMap convertITellatecToE(com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Headset maps get their own wrapper, so callers query output formats and sizes the
            // same way on both stacks.
            return value == null ? null : new StreamConfigurationMapImplTellatec(value);
        }

        @Override
        public com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap convertEtoITellatec(StreamConfigurationMap value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return readOnly();
        }
    }

    /**
     * One end of the platform exposure time range: the lower one when min is true.
     */
    public static final class SensorMinMaxExposureTimeConverter extends KeyConverter<Long, Range<Long>, Long> {
        /**
         * Chosen at construction, so two instances serve the minimum and maximum keys.
         */
        private final boolean mMin;

        public SensorMinMaxExposureTimeConverter(boolean min) {
            mMin = min;
        }

        @Override
        public Long convertIAndroidToE(Range<Long> value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // For a platform range of [13000, 100000000] a minimum converter gives 13000 and a
            // maximum one 100000000.
            return value == null ? null : mMin ? value.getLower() : value.getUpper();
        }

        @Override
        public Range<Long> convertEtoIAndroid(Long value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return readOnly();
        }
    }

    /**
     * A headset has no range key, so its range is built from its minimum and maximum exposure
     * times.
     */
    public static final class SensorExposureTimeRangeConverter extends KeyConverter<Range<Long>, Range<Long>, Object> {
        @Override
        public Range<Long> convertITellatecToE(Object value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            Long min = chars == null ? null : chars.get(CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME);
            Long max = chars == null ? null : chars.get(CameraCharacteristics.SENSOR_MAX_EXPOSURE_TIME);
            // Null when chars is null or either end is missing, so a partial range is never built.
            return min == null || max == null ? null : new Range<>(min, max);
        }

        @Override
        public Object convertEtoITellatec(Range<Long> value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return readOnly();
        }
    }

    /**
     * The highest gain of a phone camera: its highest sensitivity over its lowest.
     */
    public static final class SensorGainSensitivityConverter extends KeyConverter<Float, Range<Integer>, Float> {
        @Override
        public Float convertIAndroidToE(Range<Integer> value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Dividing by at least 1 avoids division by zero when the lowest sensitivity is 0; a
            // range of [100, 1600] gives a gain of 16.0.
            return value == null ? null : value.getUpper() / (float) Math.max(1, value.getLower());
        }

        @Override
        public Range<Integer> convertEtoIAndroid(Float value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return readOnly();
        }
    }

    /**
     * Gain to ISO and back, with gain 1 at the lowest sensitivity of the phone camera (ISO 100 when
     * the characteristics don't tell).
     */
    public static final class SensorSensitivityConverter extends KeyConverter<Float, Integer, Float> {
        /**
         * Both directions use this base, so a round trip is consistent for a given chars; a range
         * starting at 0 is raised to 1.
         */
        private static int baseIso(CameraCharacteristics chars) {
            Range<Integer> range = chars == null ? null : chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            // With a range of [50, 3200] the base is 50, so gain 2.0 is sent as ISO 100 and a
            // reported ISO 400 reads back as gain 8.0.
            return range == null ? 100 : Math.max(1, range.getLower());
        }

        @Override
        public Float convertIAndroidToE(Integer value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            return value == null ? null : value / (float) baseIso(chars);
        }

        @Override
        public Integer convertEtoIAndroid(Float value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Rounds to the nearest whole ISO: gain 1.5 with base 100 becomes ISO 150, and gain
            // 1.234 becomes 123.
            return value == null ? null : Math.round(value * baseIso(chars));
        }
    }

    /**
     * ImageFormat values to the headset's FORMAT_* values and back; -1 stands for a format the
     * other side doesn't have.
     */
    public static final class FormatConverter extends KeyConverter<Integer, Integer, Integer> {
        /**
         * Each row pairs an ImageFormat value with the headset value; both lookups scan the rows
         * in order and return the first match.
         */
        private static final int[][] FORMATS = {
                {ImageFormat.JPEG, com.tellatec.smartglass.core.camera.CaptureRequest.FORMAT_JPEG},
                {ImageFormat.YUY2, com.tellatec.smartglass.core.camera.CaptureRequest.FORMAT_YUY2},
                {ImageFormat.Y8, com.tellatec.smartglass.core.camera.CaptureRequest.FORMAT_Y8}};

        /**
         * Linear search over the three rows; an ImageFormat with no row gives -1.
         */
        public static int toTellatec(int imageFormat) {
            for (int[] f : FORMATS)
                if (f[0] == imageFormat)
                    return f[1];
            return -1;
        }

        public static int fromTellatec(int format) {
            for (int[] f : FORMATS)
                if (f[1] == format)
                    return f[0];
            return -1;
        }

        @Override
        public Integer convertITellatecToE(Integer value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // An unknown headset value reads as -1 rather than throwing, so readers must check for
            // it.
            return value == null ? null : fromTellatec(value);
        }

        @Override
        public Integer convertEtoITellatec(Integer value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            // Null passes through so an unset format stays unset.
            if (value == null)
                return null;
            int format = toTellatec(value);
            // Writing is stricter than reading: a format with no headset counterpart is rejected
            // instead of being sent as -1.
            if (format < 0)
                throw new IllegalArgumentException("Format not supported by Tellatec camera: " + value);
            return format;
        }
    }

    /**
     * A headset crops by zoom and by an offset of the view's centre from the sensor's centre. Both
     * are turned into a rectangle of the active array (the largest output size when the camera
     * reports no array), so zoom 2 at offset (0, 0) is the array's middle half.
     */
    public static final class CropRegionConverter extends KeyConverter<Rect, Rect, Pair<Float, Point>> {
        /**
         * Returns null when chars is null or neither source gives a size, which makes both
         * conversions give up.
         */
        private static Size activeArray(CameraCharacteristics chars) {
            if (chars == null)
                return null;
            Rect array = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (array != null)
                return new Size(array.width(), array.height());
            // Fallback when the array size is missing: the largest output size by area over every
            // format.
            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size largest = null;
            if (map != null) {
                // Areas are multiplied as long to avoid int overflow, and the strict comparison
                // keeps the first size found when two areas tie.
                for (int format : map.getOutputFormats())
                    for (Size s : map.getOutputSizes(format))
                        if (largest == null || (long) s.getWidth() * s.getHeight() > (long) largest.getWidth() * largest.getHeight())
                            largest = s;
            }
            return largest;
        }

        @Override
        public Rect convertITellatecToE(Pair<Float, Point> value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            Size array = activeArray(chars);
            // Without a known array size no rectangle can be built, so the crop region reads as
            // null.
            if (value == null || array == null)
                return null;
            // A missing zoom or one below 1 is treated as 1, meaning the full array.
            float zoom = value.first == null || value.first < 1f ? 1f : value.first;
            Point offset = value.second == null ? new Point(0, 0) : value.second;
            int width = Math.round(array.getWidth() / zoom);
            int height = Math.round(array.getHeight() / zoom);
            // With a 4000 x 3000 array, zoom 2 and offset (100, -50): width 2000, height 1500,
            // left 1000 + 100 = 1100, top 750 - 50 = 700.
            int left = (array.getWidth() - width) / 2 + offset.x;
            int top = (array.getHeight() - height) / 2 + offset.y;
            return new Rect(left, top, left + width, top + height);
        }

        @Override
        public Pair<Float, Point> convertEtoITellatec(Rect value, CameraCharacteristics chars, CaptureRequest request, CaptureResult result) {
            if (value == null)
                return null;
            Size array = activeArray(chars);
            // Unlike reading, writing throws, because a rectangle can't be expressed as zoom and
            // offset without the array size; an empty rectangle is rejected as well.
            if (array == null || value.isEmpty())
                throw new IllegalArgumentException("Can't crop " + value + " without the camera's output sizes.");
            // Taking the smaller ratio keeps the whole rectangle inside the zoomed view, and the
            // floor of 1 covers rectangles larger than the array; Rect(0, 0, 4000, 1500) on 4000 x
            // 3000 gives ratios 1 and 2, so zoom 1.
            float zoom = Math.max(1f, Math.min(array.getWidth() / (float) value.width(), array.getHeight() / (float) value.height()));
            // The offset is the rectangle's centre minus the array's centre: for Rect(0, 0, 4000,
            // 1500) it is (2000 - 2000, 750 - 1500), so (0, -750).
            return new Pair<>(zoom, new Point(value.centerX() - array.getWidth() / 2, value.centerY() - array.getHeight() / 2));
        }
    }
}
