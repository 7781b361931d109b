package com.tellatec.smartglass.core.camera;

import android.graphics.Point;

import java.util.List;

/**
 * Metadata per captured frame.
 */
public abstract class CaptureResult {
    /**
     * Typed key for per-frame metadata. Equality and hash use the name alone. Several names, such
     * as the colour gains, exposure time, gain and focus distance, repeat those of CaptureRequest
     * keys. The key objects still never compare equal across the two classes.
     */
    public static final class Key<T> {
        private final String mName;
        /**
         * May be a primitive class such as long.class even though T is boxed. Then getType()
         * returns the primitive class.
         */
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

        @Override
        public boolean equals(Object o) {
            // Only a CaptureResult.Key can match, even when a key from another class carries the
            // same name string.
            if (!(o instanceof Key))
                return false;
            Key<?> key = (Key<?>) o;
            return mName.equals(key.getName());
        }

        @Override
        public String toString() {
            return "CaptureResult.Key(" + getName() + ")";
        }
    }

    /**
     * Get an unmodifiable list of keys for this capture result.
     *
     * @return list of keys
     */
    public abstract List<Key<?>> getKeys();

    /**
     * Get a value for a specific key.
     *
     * @param key key as defined in this class
     * @return the associated value or null if none
     */
    public abstract <T> T get(Key<T> key);

    /**
     * Check whether a specific key exists in this capture result.
     *
     * @param key key as defined in this class
     * @return true if available
     */
    public abstract boolean containsKey(Key<?> key);

    /**
     * Get a value for a specific key, or a default value.
     *
     * @param key          key as defined in this class
     * @param defaultValue default value
     * @return the associated value or defaultValue if none
     */
    public <T> T get(Key<T> key, T defaultValue) {
        // A stored null and a missing key both give defaultValue. Use containsKey when the
        // difference matters.
        T v = get(key);
        return v != null ? v : defaultValue;
    }

    /**
     * Get the original capture request this capture result corresponds to.
     *
     * @return capture request
     */
    public abstract CaptureRequest getRequest();

    /**
     * Get the frame number this capture result corresponds to.
     *
     * @return frame number
     */
    public abstract long getFrameNumber();

    /**
     * Get the sequence id this capture result corresponds to.
     *
     * @return sequence id
     */
    public abstract int getSequenceId();

    /**
     * Time at start of capture.
     */
    public static final Key<Long> SENSOR_TIMESTAMP = new Key<>("com.tellatec.smartglass.sensor.timestamp", long.class);

    /**
     * Current state of the AF algorithm.
     * <p>The value must be one of the following:
     * <table>
     * <tr><td>{@link #CONTROL_AF_STATE_INACTIVE}</td><td>AF off.</td></tr>
     * <tr><td>{@link #CONTROL_AF_STATE_PASSIVE_SCAN}</td><td>AF is doing a passive scan.</td></tr>
     * <tr><td>{@link #CONTROL_AF_STATE_PASSIVE_FOCUSED}</td><td>AF found a focus.</td></tr>
     * <tr><td>{@link #CONTROL_AF_STATE_ACTIVE_SCAN}</td><td>AF is doing an active scan.</td></tr>
     * <tr><td>{@link #CONTROL_AF_STATE_FOCUSED_LOCKED}</td><td>AF has a focus and locked it.</td></tr>
     * <tr><td>{@link #CONTROL_AF_STATE_NOT_FOCUSED_LOCKED}</td><td>AF tried to but could not find a suitable focus.</td></tr>
     * <tr><td>{@link #CONTROL_AF_STATE_PASSIVE_UNFOCUSED}</td><td>AF finished a passive scan without finding a focus.</td></tr>
     * </table>
     */
    public static final Key<Integer> CONTROL_AF_STATE = new Key<>("com.tellatec.smartglass.control.afState", int.class);
    /**
     * States run from 0 to 6. Passive states (1, 2, 6) and active or locked states (3, 4, 5) do
     * not form contiguous ranges, so compare against the named constants rather than numeric
     * bounds.
     */
    public static final int CONTROL_AF_STATE_INACTIVE = 0;
    public static final int CONTROL_AF_STATE_PASSIVE_SCAN = 1;
    public static final int CONTROL_AF_STATE_PASSIVE_FOCUSED = 2;
    public static final int CONTROL_AF_STATE_ACTIVE_SCAN = 3;
    /**
     * Both locked states end a scan. Only FOCUSED_LOCKED means a focus was found.
     */
    public static final int CONTROL_AF_STATE_FOCUSED_LOCKED = 4;
    public static final int CONTROL_AF_STATE_NOT_FOCUSED_LOCKED = 5;
    public static final int CONTROL_AF_STATE_PASSIVE_UNFOCUSED = 6;

    /**
     * The blue correction gain applied to processed frames.
     */
    public static final Key<Float> COLOR_CORRECTION_GAIN_BLUE = new Key<>("com.tellatec.smartglass.color.correctionGainBlue", float.class);

    /**
     * The red correction gain applied to processed frames.
     */
    public static final Key<Float> COLOR_CORRECTION_GAIN_RED = new Key<>("com.tellatec.smartglass.color.correctionGainRed", float.class);

    /**
     * Duration each frame is exposed for.
     */
    public static final Key<Long> SENSOR_EXPOSURE_TIME = new Key<>("com.tellatec.smartglass.sensor.exposureTime", long.class);

    /**
     * The sensitivity of the camera device, expressed as an analog gain multiplier.
     */
    public static final Key<Float> SENSOR_GAIN = new Key<>("com.tellatec.smartglass.sensor.gain", float.class);

    /**
     * The focused-distance.
     */
    public static final Key<Float> LENS_FOCUS_DISTANCE = new Key<>("com.tellatec.smartglass.lens.focusDistance", float.class);

    /**
     * Flash mode.
     */
    @Deprecated
    private static final Key<Integer> FLASH_MODE = new Key<>("com.tellatec.smartglass.flash.mode", int.class);
    @Deprecated
    private static final int FLASH_MODE_OFF = 0;
    @Deprecated
    private static final int FLASH_MODE_ON = 1;

    /**
     * Position of the center of the laser spot in the image.
     * <p>Laser-assisted autofocus only.</p>
     */
    public static final Key<Point> LASER_POINT = new Key<>("com.tellatec.smartglass.laserPoint", Point.class);

    /**
     * Position offset between the optical center and laser center.
     * <p>Laser-assisted autofocus only.</p>
     */
    public static final Key<Point> LASER_POINT_OFFSET = new Key<>("com.tellatec.smartglass.laserPointOffset", Point.class);

    /**
     * Array of barcodes found in the image.
     */
    public static final Key<Barcode[]> POSTPROCESS_BARCODES = new Key<>("com.tellatec.smartglass.postprocess.barcodes", Barcode[].class);
}
