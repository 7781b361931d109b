/*
 * Exposes a camera's fixed capabilities as a typed key-value store: each Key pairs a name with a
 * value class, and an implementation answers get and containsKey for the keys it lists in getKeys.
 * The key constants cover camera type, scaling, sensor limits, AWB, AE and AF modes, focus
 * distance and barcode post-processing. StreamConfigurationMap, read through
 * SCALER_STREAM_CONFIGURATION_MAP, reports formats, sizes and minimum frame durations. It also
 * lists which CaptureRequest and CaptureResult keys the device supports.
 */
package com.tellatec.smartglass.core.camera;

import android.graphics.Point;

import java.util.List;

public abstract class CameraCharacteristics {


    /**
     * The constructor is private, so the constants declared in this class are the only instances
     * callers can pass to get or containsKey.
     */
    public static final class Key<T> {
        private final String mName;
        private final Class<T> mType;

        private Key(String name, Class<T> type) {
            mName = name;
            mType = type;
        }

        public String getName() {
            return mName;
        }

        public Class<T> getType() {
            return mType;
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }

        /**
         * Equality and hashCode use only the name, so two keys with the same name and different
         * value classes compare equal and hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key))
                return false;
            Key<?> key = (Key<?>) o;
            return mName.equals(key.getName());
        }

        @Override
        public String toString() {
            return "CameraCharacteristics.Key(" + getName() + ")";
        }
    }

    /**
     * getSizes and getMinFrameDuration each come with and without a format argument.
     */
    @SuppressWarnings("deprecation")
    public static abstract class StreamConfigurationMap {
        protected StreamConfigurationMap() {
        }

        public abstract int[] getFormats();

        public abstract boolean hasFormat(int format);

        public abstract Point[] getSizes(int format);

        public abstract Point[] getSizes();

        public abstract long getMinFrameDuration(int format, Point size);

        public abstract long getMinFrameDuration(Point size);
    }

    public abstract List<Key<?>> getKeys();

    public abstract <T> T get(Key<T> key);

    public abstract boolean containsKey(Key<?> key);

    /**
     * The default is used only when get yields null: get(SCALER_MAX_ZOOM, 1f) returns 1f for a
     * missing value and 4f when 4f is stored.
     */
    public <T> T get(Key<T> key, T defaultValue) {
        T value = get(key);
        return value != null ? value : defaultValue;
    }

    @SuppressWarnings("deprecation")
    public abstract List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys();

    @SuppressWarnings("deprecation")
    public abstract List<CaptureResult.Key<?>> getAvailableCaptureResultKeys();

    // Camera types
    public static final Key<int[]> TYPES = new Key<>("com.tellatec.smartglass.types", int[].class);
    /**
     * Candidate entries of the int[] read through TYPES.
     */
    public static final int TYPE_WIDE_ANGLE = 0;
    public static final int TYPE_ZOOM = 1;

    // Scaler
    public static final Key<StreamConfigurationMap> SCALER_STREAM_CONFIGURATION_MAP = new Key<>("com.tellatec.smartglass.scaler.configurationMap", StreamConfigurationMap.class);
    /**
     * Declared with float.class, so getType() returns the primitive class, while
     * POSTPROCESS_MAXIMUM_BARCODE_COUNT uses the boxed Integer.class.
     */
    public static final Key<Float> SCALER_MAX_ZOOM = new Key<>("com.tellatec.smartglass.scaler.maxZoom", float.class);
    public static final Key<Point> SCALER_MAX_OFFSET = new Key<>("com.tellatec.smartglass.scaler.maxOffset", Point.class);

    // Sensor
    public static final Key<Long> SENSOR_MAX_FRAME_DURATION = new Key<>("com.tellatec.smartglass.sensor.maxFrameDuration", long.class);
    public static final Key<Long> SENSOR_MIN_EXPOSURE_TIME = new Key<>("com.tellatec.smartglass.sensor.minExposureTime", long.class);
    public static final Key<Long> SENSOR_MAX_EXPOSURE_TIME = new Key<>("com.tellatec.smartglass.sensor.maxExposureTime", long.class);
    public static final Key<Float> SENSOR_MAX_GAIN = new Key<>("com.tellatec.smartglass.sensor.maxGain", float.class);

    // AWB
    public static final Key<int[]> CONTROL_AWB_AVAILABLE_MODES = new Key<>("com.tellatec.smartglass.control.awbModes", int[].class);

    // AE
    public static final Key<int[]> CONTROL_AE_AVAILABLE_MODES = new Key<>("com.tellatec.smartglass.control.aeModes", int[].class);

    // AF
    public static final Key<int[]> CONTROL_AF_AVAILABLE_MODES = new Key<>("com.tellatec.smartglass.control.afModes", int[].class);

    // Lens
    public static final Key<Float> LENS_SHORTEST_FOCUS_DISTANCE = new Key<>("com.tellatec.smartglass.lens.shortestFocusDistance", float.class);

    // Flash
    @Deprecated
    private static final Key<int[]> FLASH_AVAILABLE_MODES = new Key<>("com.tellatec.smartglass.flash.modes", int[].class);

    // Laser
    @Deprecated
    private static final Key<int[]> LASER_AVAILABLE_MODES = new Key<>("com.tellatec.smartglass.laser.modes", int[].class);

    // Postprocess
    public static final Key<Integer> POSTPROCESS_MAXIMUM_BARCODE_COUNT = new Key<>("com.tellatec.smartglass.postprocess.barcodeMaxCount", Integer.class);
    /**
     * Has the same name string as CaptureRequest.POSTPROCESS_BARCODE_FORMATS, but instanceof ties
     * equals to this Key class, so the two keys never compare equal.
     */
    public static final Key<String[]> POSTPROCESS_AVAILABLE_BARCODE_FORMATS = new Key<>("com.tellatec.smartglass.postprocess.barcodeFormats", String[].class);
}
