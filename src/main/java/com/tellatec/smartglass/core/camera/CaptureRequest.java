package com.tellatec.smartglass.core.camera;

import android.graphics.Point;
import android.view.Surface;

import java.util.List;

/**
 * An image capture request to be processed by a {@link CaptureSession}.
 */
public abstract class CaptureRequest {
    /**
     * Typed key for request values. Equality and hash use the name alone. The constructor is
     * private, so only the constants in this class exist.
     */
    public static final class Key<T> {
        private final String mName;
        /**
         * May be a primitive class such as int.class even though T is the boxed type. Then
         * getType() returns the primitive class.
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
            // Only a CaptureRequest.Key can match. A CaptureResult.Key with the same name string
            // is a different class and compares unequal.
            if (!(o instanceof Key))
                return false;
            Key<?> key = (Key<?>) o;
            return mName.equals(key.getName());
        }

        @Override
        public String toString() {
            return "CaptureRequest.Key(" + getName() + ")";
        }
    }

    /**
     * Get an unmodifiable list of keys for this capture request.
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
     * Check whether a specific key exists in this capture request.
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
     * Gets the user-specified tag for this request.
     *
     * @return the tag
     */
    public abstract Object getTag();

    /**
     * The constructor is protected, so callers get a builder from
     * CameraDevice.createCaptureRequest rather than creating one. Set values and targets first,
     * then call build().
     */
    public static abstract class Builder {
        protected Builder() {
        }

        /**
         * Get a value for a specific key.
         *
         * @param key key as defined in this class
         * @return the associated value or null if none
         */
        public abstract <T> T get(Key<T> key);

        /**
         * Set a value for a specific key.
         *
         * @param key   key as defined in this class
         * @param value value
         */
        public abstract <T> void set(Key<T> key, T value);

        /**
         * Add capture destination support.
         *
         * @param target surface to capture into
         */
        public abstract void addTarget(Surface target);

        /**
         * Remove capture destination support.
         *
         * @param target surface to capture into
         */
        public abstract void removeTarget(Surface target);

        /**
         * Set a user-specified tag for this request.
         *
         * @param tag tag
         */
        public abstract void setTag(Object tag);

        /**
         * Build this capture request.
         *
         * @return built capture request
         */
        public abstract CaptureRequest build();
    }

    /**
     * The capture intent to be used for this capture request.
     * <p>
     * The value must be one of the following:
     * <table>
     * <tr><td>{@link #CONTROL_CAPTURE_INTENT_CUSTOM}</td><td>Custom capture intent.</td></tr>
     * <tr><td>{@link #CONTROL_CAPTURE_INTENT_PREVIEW}</td><td>Preview capture intent.</td></tr>
     * <tr><td>{@link #CONTROL_CAPTURE_INTENT_STILL_CAPTURE}</td><td>Still image capture intent.</td></tr>
     * <tr><td>{@link #CONTROL_CAPTURE_INTENT_VIDEO_RECORD}</td><td>Video recording capture intent.</td></tr>
     * </table>
     */
    public static final Key<Integer> CONTROL_CAPTURE_INTENT = new Key<>("com.tellatec.smartglass.control.captureIntent", int.class);
    /**
     * Values 1 to 3 equal CameraDevice.TEMPLATE_PREVIEW, TEMPLATE_STILL_CAPTURE and
     * TEMPLATE_RECORD. CUSTOM (0) has no matching template.
     */
    public static final int CONTROL_CAPTURE_INTENT_CUSTOM = 0;
    public static final int CONTROL_CAPTURE_INTENT_PREVIEW = 1;
    public static final int CONTROL_CAPTURE_INTENT_STILL_CAPTURE = 2;
    public static final int CONTROL_CAPTURE_INTENT_VIDEO_RECORD = 3;
    /**
     * Value 4 is taken by this private deprecated intent. A new public intent needs a different
     * number, or it would share a value with it under the same key.
     */
    @Deprecated
    private static final int CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT = 4;

    /**
     * The format of the capture destination.
     * <p>
     * The value must be one of the following:
     * <table>
     * <tr><td>{@link #FORMAT_JPEG}</td><td>Compressed.</td></tr>
     * <tr><td>{@link #FORMAT_Y8}</td><td>Uncompressed.</td></tr>
     * <tr><td>{@link #FORMAT_YUY2}</td><td>Uncompressed.</td></tr>
     * </table>
     */
    public static final Key<Integer> FORMAT = new Key<>("com.tellatec.smartglass.format", int.class);
    /**
     * Public formats use 0 to 2. Values 3 to 6 belong to the private deprecated formats below, so
     * a new format must not reuse them.
     */
    public static final int FORMAT_JPEG = 0;
    public static final int FORMAT_YUY2 = 1;
    public static final int FORMAT_Y8 = 2;
    @Deprecated
    private static final int FORMAT_BY8 = 3;
    @Deprecated
    private static final int FORMAT_R8 = 4;
    @Deprecated
    private static final int FORMAT_BY10 = 5;
    @Deprecated
    private static final int FORMAT_R10 = 6;

    /**
     * The desired zoom level.
     * <p>The zoom level is a multiplier that affects the field of view.</p>
     */
    public static final Key<Float> SCALER_ZOOM = new Key<>("com.tellatec.smartglass.scaler.zoom", float.class);
    @Deprecated
    private static final Key<Integer> SCALER_OBJECT_SIZE = new Key<>("com.tellatec.smartglass.scaler.objectSize", int.class);

    /**
     * The desired view port offset relative to center.
     */
    public static final Key<Point> SCALER_OFFSET = new Key<>("com.tellatec.smartglass.scaler.offset", Point.class);

    /**
     * The desired frame duration.
     */
    public static final Key<Long> SENSOR_FRAME_DURATION = new Key<>("com.tellatec.smartglass.sensor.frameDuration", long.class);

    /**
     * The desired automatic white balance mode.
     * <p>The value must be one of the following:
     * <table>
     * <tr><td>{@link #CONTROL_AWB_MODE_OFF}</td><td>AWB off.</td></tr>
     * <tr><td>{@link #CONTROL_AWB_MODE_AUTO}</td><td>AWB on.</td></tr>
     * </table>
     */
    public static final Key<Integer> CONTROL_AWB_MODE = new Key<>("com.tellatec.smartglass.control.awbMode", int.class);
    public static final int CONTROL_AWB_MODE_OFF = 0;
    public static final int CONTROL_AWB_MODE_AUTO = 1;

    /**
     * The blue correction gain applied to processed frames.
     * This value is only used when {@link #CONTROL_AWB_MODE_OFF} is used.
     */
    public static final Key<Float> COLOR_CORRECTION_GAIN_BLUE = new Key<>("com.tellatec.smartglass.color.correctionGainBlue", float.class);

    /**
     * The red correction gain applied to processed frames.
     * This value is only used when {@link #CONTROL_AWB_MODE_OFF} is used.
     */
    public static final Key<Float> COLOR_CORRECTION_GAIN_RED = new Key<>("com.tellatec.smartglass.color.correctionGainRed", float.class);

    /**
     * The desired automatic exposure mode.
     * <p>The value must be one of the following:
     * <table>
     * <tr><td>{@link #CONTROL_AE_MODE_OFF}</td><td>AE off.</td></tr>
     * <tr><td>{@link #CONTROL_AE_MODE_ON}</td><td>AE on.</td></tr>
     * </table>
     */
    public static final Key<Integer> CONTROL_AE_MODE = new Key<>("com.tellatec.smartglass.control.aeMode", int.class);
    public static final int CONTROL_AE_MODE_OFF = 0;
    public static final int CONTROL_AE_MODE_ON = 1;

    /**
     * Duration each frame is exposed for.
     * This value is only used when {@link #CONTROL_AE_MODE_OFF} is used.
     */
    public static final Key<Long> SENSOR_EXPOSURE_TIME = new Key<>("com.tellatec.smartglass.sensor.exposureTime", long.class);

    /**
     * The desired sensitivity for the camera device, expressed as an analog gain multiplier.
     * This value is only used when {@link #CONTROL_AE_MODE_OFF} is used.
     */
    public static final Key<Float> SENSOR_GAIN = new Key<>("com.tellatec.smartglass.sensor.gain", float.class);

    /**
     * The desired autofocus mode.
     * <p>The value must be one of the following:
     * <table>
     * <tr><td>{@link #CONTROL_AF_MODE_OFF}</td><td>Autofocus off.</td></tr>
     * <tr><td>{@link #CONTROL_AF_MODE_LASER_ASSISTED}</td><td>Laser-assisted autofocus.</td></tr>
     * <tr><td>{@link #CONTROL_AF_MODE_AUTO}</td><td>Autofocus on.</td></tr>
     * <tr><td>{@link #CONTROL_AF_MODE_CONTINUOUS_PICTURE}</td><td>Continuous autofocus for pictures.</td></tr>
     * </table>
     */
    public static final Key<Integer> CONTROL_AF_MODE = new Key<>("com.tellatec.smartglass.control.afMode", int.class);
    /**
     * Values 2 and 3 belong to the private deprecated modes below, which is why CONTINUOUS_PICTURE
     * is 4.
     */
    public static final int CONTROL_AF_MODE_OFF = 0;
    public static final int CONTROL_AF_MODE_AUTO = 1;
    @Deprecated
    private static final int CONTROL_AF_MODE_MACRO = 2;
    @Deprecated
    private static final int CONTROL_AF_MODE_CONTINUOUS_VIDEO = 3;
    public static final int CONTROL_AF_MODE_CONTINUOUS_PICTURE = 4;
    /**
     * Set far above the small sequential mode values so it cannot collide with them. It equals
     * CameraDevice.TEMPLATE_BARCODE, but the two are read under different keys.
     */
    public static final int CONTROL_AF_MODE_LASER_ASSISTED = 0x10000000;

    /**
     * The autofocus trigger.
     * <p>The value must be one of the following:
     * <table>
     * <tr><td>{@link #CONTROL_AF_TRIGGER_IDLE}</td><td>AF is idle.</td></tr>
     * <tr><td>{@link #CONTROL_AF_TRIGGER_START}</td><td>Start an autofocus scan.</td></tr>
     * <tr><td>{@link #CONTROL_AF_TRIGGER_CANCEL}</td><td>Cancel any ongoing autofocus scan.</td></tr>
     * </table>
     */
    public static final Key<Integer> CONTROL_AF_TRIGGER = new Key<>("com.tellatec.smartglass.control.afTrigger", int.class);
    /**
     * Values are 0 to 2. IDLE is the value to send when neither starting nor cancelling a scan.
     */
    public static final int CONTROL_AF_TRIGGER_IDLE = 0;
    public static final int CONTROL_AF_TRIGGER_START = 1;
    public static final int CONTROL_AF_TRIGGER_CANCEL = 2;

    /**
     * The desired focus distance.
     * This value is only used when {@link #CONTROL_AF_MODE_OFF} is used.
     * See also {@link CameraCharacteristics#LENS_SHORTEST_FOCUS_DISTANCE}.
     */
    public static final Key<Float> LENS_FOCUS_DISTANCE = new Key<>("com.tellatec.smartglass.lens.focusDistance", float.class);

    /**
     * How to postprocess the image.
     * <p>
     * The value must be one of the following:
     * <table>
     * <tr><td>{@link #POSTPROCESS_MODE_IMMEDIATE}</td><td>Process image immediately at {@link CaptureListener#onCaptureCompleted(CaptureSession, CaptureRequest, CaptureResult)}.</td></tr>
     * <tr><td>{@link #POSTPROCESS_MODE_ASYNCHRONOUS}</td><td>Process image asynchronously and deliver result with {@link CaptureListener2#onPostProcessCompleted(CaptureSession, CaptureRequest, CaptureResult)}.</td></tr>
     * </table>
     */
    public static final Key<Integer> POSTPROCESS_MODE = new Key<>("com.tellatec.smartglass.postprocess.mode", int.class);
    /**
     * With IMMEDIATE, results such as CaptureResult.POSTPROCESS_BARCODES arrive in
     * onCaptureCompleted. With ASYNCHRONOUS, they arrive later in
     * CaptureListener2.onPostProcessCompleted, so the listener must extend CaptureListener2.
     */
    public static final int POSTPROCESS_MODE_IMMEDIATE = 0;
    public static final int POSTPROCESS_MODE_ASYNCHRONOUS = 1;

    /**
     * Maximum number of barcodes to be returned in {@link CaptureResult#POSTPROCESS_BARCODES}.
     * <p>See also {@link CameraCharacteristics#POSTPROCESS_MAXIMUM_BARCODE_COUNT}.</p>
     */
    public static final Key<Integer> POSTPROCESS_BARCODE_COUNT = new Key<>("com.tellatec.smartglass.postprocess.barcodeCount", int.class);

    /**
     * Barcode formats the scanner should attempt to detect.
     */
    public static final Key<String[]> POSTPROCESS_BARCODE_FORMATS = new Key<>("com.tellatec.smartglass.postprocess.barcodeFormats", String[].class);
    /**
     * Entries for the String[] stored under POSTPROCESS_BARCODE_FORMATS. They are plain upper-case
     * strings, so a misspelt entry still compiles.
     * CameraCharacteristics.POSTPROCESS_AVAILABLE_BARCODE_FORMATS is the matching characteristics
     * key.
     */
    public static final String POSTPROCESS_BARCODE_FORMAT_AZTEC = "AZTEC";
    public static final String POSTPROCESS_BARCODE_FORMAT_CODABAR = "CODABAR";
    public static final String POSTPROCESS_BARCODE_FORMAT_CODE_39 = "CODE_39";
    public static final String POSTPROCESS_BARCODE_FORMAT_CODE_93 = "CODE_93";
    public static final String POSTPROCESS_BARCODE_FORMAT_CODE_128 = "CODE_128";
    public static final String POSTPROCESS_BARCODE_FORMAT_DATA_MATRIX = "DATA_MATRIX";
    public static final String POSTPROCESS_BARCODE_FORMAT_EAN_8 = "EAN_8";
    public static final String POSTPROCESS_BARCODE_FORMAT_EAN_13 = "EAN_13";
    public static final String POSTPROCESS_BARCODE_FORMAT_ITF = "ITF";
    public static final String POSTPROCESS_BARCODE_FORMAT_PDF_417 = "PDF_417";
    public static final String POSTPROCESS_BARCODE_FORMAT_QR_CODE = "QR_CODE";
    public static final String POSTPROCESS_BARCODE_FORMAT_RSS_14 = "RSS_14";
    public static final String POSTPROCESS_BARCODE_FORMAT_RSS_EXPANDED = "RSS_EXPANDED";
    public static final String POSTPROCESS_BARCODE_FORMAT_UPC_A = "UPC_A";
    public static final String POSTPROCESS_BARCODE_FORMAT_UPC_E = "UPC_E";

    /**
     * Target position of barcodes the scanner should attempt to detect.
     */
    public static final Key<Point> POSTPROCESS_BARCODE_TARGET = new Key<>("com.tellatec.smartglass.postprocess.barcodeTarget", Point.class);

    /**
     * How close to {@link #POSTPROCESS_BARCODE_TARGET} the barcode must be.
     */
    public static final Key<Float> POSTPROCESS_BARCODE_TARGET_TOLERANCE = new Key<>("com.tellatec.smartglass.postprocess.barcodeTargetTolerance", Float.class);

    /**
     * Flash activation mode.
     */
    @Deprecated
    private static final Key<Integer> FLASH_MODE = new Key<>("com.tellatec.smartglass.flash.mode", int.class);
    @Deprecated
    private static final int FLASH_MODE_OFF = 0;
    @Deprecated
    private static final int FLASH_MODE_ON = 1;

    /**
     * Laser activation mode.
     */
    @Deprecated
    private static final Key<Integer> LASER_MODE = new Key<>("com.tellatec.smartglass.laser.mode", int.class);
    @Deprecated
    private static final int LASER_MODE_OFF = 0;
    @Deprecated
    private static final int LASER_MODE_ON = 1;


    @Deprecated
    private static final Key<Integer> JPEG_CHROMA_SUBSAMPLING = new Key<>("com.tellatec.smartglass.jpeg.chromaSubsampling", int.class);
    @Deprecated
    private static final int JPEG_CHROMA_SUBSAMPLING_422 = 0;
    @Deprecated
    private static final int JPEG_CHROMA_SUBSAMPLING_420 = 1;

}
