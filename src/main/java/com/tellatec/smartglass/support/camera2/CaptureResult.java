package com.tellatec.smartglass.support.camera2;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;
import com.tellatec.smartglass.support.camera2.internal.KeyConverter;
import com.tellatec.smartglass.support.camera2.internal.Util;
import com.tellatec.smartglass.support.camera2.params.ColorSpaceTransform;
import com.tellatec.smartglass.support.camera2.params.Face;
import com.tellatec.smartglass.support.camera2.params.LensShadingMap;
import com.tellatec.smartglass.support.camera2.params.MeteringRectangle;
import com.tellatec.smartglass.support.camera2.params.RggbChannelVector;
import com.tellatec.smartglass.support.camera2.params.TonemapCurve;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>The result of a capture. The list of all result keys can be found in this class.</p>
 *
 */
@Deprecated
public abstract class CaptureResult extends CameraMetadata<CaptureResult.Key<?, ?, ?>> {

    /**
     * A {@link CaptureResult.Key} is used to retrieve specific
     * fields from capture results when the request is complete. It dispatches to an Android
     * key, an Tellatec key, or both, converting values with its {@link KeyConverter}.
     *
     */
    public static final class Key<TE, TIA, TII> {
        private final String mName;
        private final Class<TE> mType;
        /**
         * Either dispatch key may be null. A key built through the registering constructors always
         * has at least one of them.
         */
        private final android.hardware.camera2.CaptureResult.Key<TIA> mDispatchKeyAndroid;
        private final com.tellatec.smartglass.core.camera.CaptureResult.Key<TII> mDispatchKeyTellatec;
        private final KeyConverter<TE, TIA, TII> mConvert;
        private boolean mUnlisted;

        /**
         * Tellatec-only key. It has no Android dispatch and uses an identity converter, and it is
         * registered only in the Tellatec map. A null argument is rejected before its name is
         * read.
         */
        private Key(com.tellatec.smartglass.core.camera.CaptureResult.Key<TII> dispatchKeyTellatec) {
            if (dispatchKeyTellatec == null) {
                throw new IllegalArgumentException("key parameter can't be null.");
            }

            // The name comes from the Tellatec key, so this key hashes, compares and registers
            // under the Tellatec name.
            mName = dispatchKeyTellatec.getName();
            try {
                // The exposed value type is taken from the Tellatec key as it reports it. TE is
                // expected to match that type, since values pass through the identity converter
                // unchanged.
                mType = (Class<TE>) dispatchKeyTellatec.getType();
            } catch (ClassCastException e) {
                throw new ImplementationException("Key error: type mismatch for key value types.", e);
            }
            mDispatchKeyAndroid = null;
            mDispatchKeyTellatec = dispatchKeyTellatec;
            // Identity conversion: with no Android side, values are returned exactly as the
            // Tellatec key yields them.
            mConvert = new KeyConverter.Identity<>();
            mUnlisted = false;
            KEYS_TELLATEC.put(mName, this);
        }

        private Key(android.hardware.camera2.CaptureResult.Key<TIA> androidKey, Class<TE> type) {
            // Android-only key, with values passed through unchanged. The type argument describes
            // the exposed value and is not checked against the Android key.
            this(androidKey, null, type, new KeyConverter.Identity<>());
        }

        private Key(
                android.hardware.camera2.CaptureResult.Key<TIA> androidKey,
                com.tellatec.smartglass.core.camera.CaptureResult.Key<TII> tellatecKey,
                Class<TE> type) {
            // Same as the four-argument form, but with identity conversion. It suits keys whose
            // Android and Tellatec value types already equal the exposed type, as for
            // LENS_FOCUS_DISTANCE and SENSOR_TIMESTAMP.
            this(androidKey, tellatecKey, type, new KeyConverter.Identity<>());
        }

        private Key(
                android.hardware.camera2.CaptureResult.Key<TIA> androidKey,
                com.tellatec.smartglass.core.camera.CaptureResult.Key<TII> tellatecKey,
                Class<TE> type,
                KeyConverter<TE, TIA, TII> converter) {
            // At least one dispatch key is required. With neither there would be no name to hash,
            // compare or register under.
            if (androidKey == null && tellatecKey == null) {
                throw new IllegalArgumentException("key parameters can't be both null.");
            }

            // The Android name wins when both dispatch keys exist, so equality and hashing for a
            // dual key follow the Android name. The Tellatec name is still used for the Tellatec
            // map entry below, so the two maps may list the same key under different names.
            mName = (androidKey == null) ? tellatecKey.getName() : androidKey.getName();
            mType = type;
            mDispatchKeyAndroid = androidKey;
            mDispatchKeyTellatec = tellatecKey;
            // Converts between the exposed type TE and the Android (TIA) and Tellatec (TII) value
            // types. The metering, face, gains, color transform, shading map and tonemap keys rely
            // on this, because their exposed types are this package's own params classes rather
            // than the Android ones.
            mConvert = converter;
            mUnlisted = false;
            // The key is registered under each name it carries. A key with both dispatch keys is
            // found by either lookup, and both maps hold the same instance. HashMap.put replaces
            // any earlier key registered under the same name.
            if (androidKey != null) {
                KEYS_ANDROID.put(androidKey.getName(), this);
            }
            if (tellatecKey != null) {
                KEYS_TELLATEC.put(tellatecKey.getName(), this);
            }
        }

        /**
         * Name-only key with no dispatch keys. It is never put into either lookup map, so
         * getKeyByAndroidName and getKeyByTellatecName never return it, and toAndroidKey and
         * toTellatecKey both return null.
         */
        private Key(String nativeKey, Class<TE> type) {
            mName = nativeKey;
            mType = type;
            mDispatchKeyAndroid = null;
            mDispatchKeyTellatec = null;
            mConvert = new KeyConverter.Identity<>();
            mUnlisted = false;
        }

        /**
         * mUnlisted is the only field that can change after construction, which is why it is not
         * final.
         */
        private void setUnlisted() {
            mUnlisted = true;
        }

        public boolean isUnlisted() {
            return mUnlisted;
        }

        /**
         * Null when the key was built without an Tellatec dispatch key. That is the case for every
         * constant here except LENS_FOCUS_DISTANCE and SENSOR_TIMESTAMP.
         */
        public com.tellatec.smartglass.core.camera.CaptureResult.Key<TII> toTellatecKey() {
            return mDispatchKeyTellatec;
        }

        /**
         * Null for keys built from an Tellatec key alone or from a bare name.
         */
        public android.hardware.camera2.CaptureResult.Key<TIA> toAndroidKey() {
            return mDispatchKeyAndroid;
        }

        public KeyConverter<TE, TIA, TII> getConverter() {
            return mConvert;
        }

        /**
         * Return the name of the key: the Android key name if there is one,
         * otherwise the Tellatec key name.
         *
         * @return String representation of the key name.
         */
        public String getName() {
            return mName;
        }

        public Class<TE> getType() {
            return mType;
        }

        @Override
        public final int hashCode() {
            // Hashes the name only, matching equals, so keys stay consistent as HashMap keys. Name
            // is the only identity a Key has.
            return mName.hashCode();
        }

        @Override
        public final boolean equals(Object o) {
            if (o == null || !(o instanceof Key)) {
                return false;
            }

            Key<?, ?, ?> otherKey = (Key<?, ?, ?>) o;
            // Equality is by name alone. Two keys with the same name compare equal even if their
            // types, converters or dispatch keys differ.
            return mName.equals(otherKey.getName());
        }

        @Override
        public String toString() {
            return "CaptureResult.Key(" + getName() + ")";
        }
    }

    /**
     * Must stay declared above every Key constant. Static fields initialize in textual order, and
     * each registering Key constructor puts itself into this map, so a map declared below the
     * constants would still be null when they are built. It is filled only while this class
     * initializes, because the private Key constructors are called only from the static field
     * initializers here; after that it is only read.
     */
    private static final Map<String, Key<?, ?, ?>> KEYS_ANDROID = new HashMap<>();

    /**
     * Lookup the {@code Key} which has a given name.
     *
     * @param androidName
     *            The Android name of the key
     * @return
     *            The corresponding {@code Key}
     */
    public static Key<?, ?, ?> getKeyByAndroidName(String androidName) {
        // Returns null for a name with no registered key. That includes keys built from an
        // Tellatec key alone, which are never put into this map.
        return KEYS_ANDROID.get(androidName);
    }

    /**
     * Same ordering rule as KEYS_ANDROID: it must be declared before any constant that carries an
     * Tellatec dispatch key, because those constructors put into this map as the class
     * initializes.
     */
    private static final Map<String, Key<?, ?, ?>> KEYS_TELLATEC = new HashMap<>();

    /**
     * Lookup the {@code Key} which has a given name.
     *
     * @param tellatecName
     *            The TELLATEC name of the key
     * @return
     *            The corresponding {@code Key}
     */
    public static Key<?, ?, ?> getKeyByTellatecName(String tellatecName) {
        // Returns null for a name with no registered key. Android-only constants are never put
        // into this map, so their Android names are not found here either.
        return KEYS_TELLATEC.get(tellatecName);
    }

    protected CaptureResult(ImplementationProvider provider) {
        super(provider);
    }

    public abstract Object getTag();

    public abstract CaptureRequest getRequest();

    public abstract int getSequenceId();

    public abstract long getFrameNumber();

    public abstract <T, TA, TI> boolean containsKey(Key<T, TA, TI> key);

    public abstract <T, TA, TI> T get(Key<T, TA, TI> key);

    @Override
    public List<Key<?, ?, ?>> getKeys() {
        return null;
    }

    /**
     * <p>Effective exposure factor applied to a reprocessed capture.</p>
     *
     **/
    public static final Key<Float, Float, Float> REPROCESS_EFFECTIVE_EXPOSURE_FACTOR = new Key<Float, Float, Float>(android.hardware.camera2.CaptureResult.REPROCESS_EFFECTIVE_EXPOSURE_FACTOR, Float.class);

    /**
     * <p>Requested preset tonemap curve.</p>
     *
     *
     * @see CaptureResult#TONEMAP_MODE
     **/
    public static final Key<Integer, Integer, Integer> TONEMAP_PRESET_CURVE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.TONEMAP_PRESET_CURVE, Integer.class);

    /**
     * <p>List of metering areas to use for auto-white-balance illuminant
     * estimation.</p>
     *
     **/
    public static final Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[], MeteringRectangle[]> CONTROL_AWB_REGIONS = new Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[], MeteringRectangle[]>(android.hardware.camera2.CaptureResult.CONTROL_AWB_REGIONS, null, MeteringRectangle[].class, new KeyConverter.ArrayConverter<MeteringRectangle, android.hardware.camera2.params.MeteringRectangle, MeteringRectangle>(new KeyConverter.MeteringRectangleConverter(), MeteringRectangle.class, android.hardware.camera2.params.MeteringRectangle.class, MeteringRectangle.class));

    /**
     * <p>Whether black-level compensation is locked
     * to its current values, or is free to vary.</p>
     *
     **/
    public static final Key<Boolean, Boolean, Boolean> BLACK_LEVEL_LOCK = new Key<Boolean, Boolean, Boolean>(android.hardware.camera2.CaptureResult.BLACK_LEVEL_LOCK, Boolean.class);

    /**
     * <p>Mode of operation for the chromatic aberration correction algorithm.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> COLOR_CORRECTION_ABERRATION_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.COLOR_CORRECTION_ABERRATION_MODE, Integer.class);

    /**
     * <p>Gains applying to Bayer raw color channels for
     * white-balance.</p>
     *
     **/
    public static final Key<RggbChannelVector, android.hardware.camera2.params.RggbChannelVector, RggbChannelVector> COLOR_CORRECTION_GAINS = new Key<RggbChannelVector, android.hardware.camera2.params.RggbChannelVector, RggbChannelVector>(android.hardware.camera2.CaptureResult.COLOR_CORRECTION_GAINS, null, RggbChannelVector.class, new KeyConverter.RggbChannelVectorConverter());

    /**
     * <p>Mode of operation for the color correction block.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> COLOR_CORRECTION_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.COLOR_CORRECTION_MODE, Integer.class);

    /**
     * <p>Color space transform applied by the color correction block.</p>
     *
     **/
    public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> COLOR_CORRECTION_TRANSFORM = new Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform>(android.hardware.camera2.CaptureResult.COLOR_CORRECTION_TRANSFORM, null, ColorSpaceTransform.class, new KeyConverter.ColorSpaceTransformConverter());

    /**
     * <p>Mode of operation for the antibanding algorithm</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_AE_ANTIBANDING_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_AE_ANTIBANDING_MODE, Integer.class);

    /**
     * <p>Adjustment to auto-exposure (AE) target image
     * brightness.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_AE_EXPOSURE_COMPENSATION = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, Integer.class);

    /**
     * <p>Whether auto-exposure (AE) is currently locked to its latest
     * calculated values.</p>
     *
     **/
    public static final Key<Boolean, Boolean, Boolean> CONTROL_AE_LOCK = new Key<Boolean, Boolean, Boolean>(android.hardware.camera2.CaptureResult.CONTROL_AE_LOCK, Boolean.class);

    /**
     * <p>The desired mode for the camera device's
     * auto-exposure routine.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_AE_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_AE_MODE, Integer.class);

    /**
     * <p>Whether the camera device will trigger a precapture
     * metering sequence for this request.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_AE_PRECAPTURE_TRIGGER = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER, Integer.class);

    /**
     * <p>List of metering areas to use for auto-exposure adjustment.</p>
     *
     **/
    public static final Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[], MeteringRectangle[]> CONTROL_AE_REGIONS = new Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[], MeteringRectangle[]>(android.hardware.camera2.CaptureResult.CONTROL_AE_REGIONS, null, MeteringRectangle[].class, new KeyConverter.ArrayConverter<MeteringRectangle, android.hardware.camera2.params.MeteringRectangle, MeteringRectangle>(new KeyConverter.MeteringRectangleConverter(), MeteringRectangle.class, android.hardware.camera2.params.MeteringRectangle.class, MeteringRectangle.class));

    /**
     * <p>Current state of the auto-exposure (AE) algorithm.</p>
     *
     *
     * @see CaptureResult#CONTROL_AE_MODE
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_AE_STATE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_AE_STATE, Integer.class);

    /**
     * <p>Range over which the auto-exposure routine can
     * adjust the capture frame rate.</p>
     *
     **/
    public static final Key<Range<Integer>, Range<Integer>, Range<Integer>> CONTROL_AE_TARGET_FPS_RANGE = new Key<Range<Integer>, Range<Integer>, Range<Integer>>(android.hardware.camera2.CaptureResult.CONTROL_AE_TARGET_FPS_RANGE, new Util.TypeHelp<Range<Integer>>() {}.mClass);

    /**
     * <p>Whether auto-focus (AF) is currently enabled, and what
     * method it is using.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_AF_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_AF_MODE, Integer.class);

    /**
     * <p>List of metering areas to use for auto-focus.</p>
     *
     **/
    public static final Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[], MeteringRectangle[]> CONTROL_AF_REGIONS = new Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[], MeteringRectangle[]>(android.hardware.camera2.CaptureResult.CONTROL_AF_REGIONS, null, MeteringRectangle[].class, new KeyConverter.ArrayConverter<MeteringRectangle, android.hardware.camera2.params.MeteringRectangle, MeteringRectangle>(new KeyConverter.MeteringRectangleConverter(), MeteringRectangle.class, android.hardware.camera2.params.MeteringRectangle.class, MeteringRectangle.class));

    /**
     * <p>Current state of auto-focus (AF) algorithm.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_AF_STATE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_AF_STATE, Integer.class);

    /**
     * <p>Whether the camera device will trigger autofocus for this request.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_AF_TRIGGER = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_AF_TRIGGER, Integer.class);

    /**
     * <p>Whether auto-white balance (AWB) is currently locked to its
     * latest calculated values.</p>
     *
     **/
    public static final Key<Boolean, Boolean, Boolean> CONTROL_AWB_LOCK = new Key<Boolean, Boolean, Boolean>(android.hardware.camera2.CaptureResult.CONTROL_AWB_LOCK, Boolean.class);

    /**
     * <p>Whether auto-white balance (AWB) is currently setting the color
     * transform fields, and what its illumination target is.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_AWB_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_AWB_MODE, Integer.class);

    /**
     * <p>Current state of the auto-white balance (AWB) algorithm.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_AWB_STATE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_AWB_STATE, Integer.class);

    /**
     * <p>Information to the camera device 3A (auto-exposure,
     * auto-focus, auto-white balance) routines about the purpose
     * of this capture, to help the camera device to decide optimal 3A
     * strategy.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_CAPTURE_INTENT = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_CAPTURE_INTENT, Integer.class);

    /**
     * <p>A special color effect to apply.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_EFFECT_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_EFFECT_MODE, Integer.class);

    /**
     * <p>Whether ZSL is enabled for this request.</p>
     *
     **/
    public static final Key<Boolean, Boolean, Boolean> CONTROL_ENABLE_ZSL = new Key<Boolean, Boolean, Boolean>(android.hardware.camera2.CaptureResult.CONTROL_ENABLE_ZSL, Boolean.class);

    /**
     * <p>Overall mode of 3A (auto-exposure, auto-white-balance, auto-focus) control
     * routines.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_MODE, Integer.class);

    /**
     * <p>Additional sensitivity boost applied to output images
     * after the RAW sensor data is captured.</p>
     *
     *
     * @see CaptureResult#SENSOR_SENSITIVITY
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_POST_RAW_SENSITIVITY_BOOST = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, Integer.class);

    /**
     * <p>Control for which scene mode is currently active.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_SCENE_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_SCENE_MODE, Integer.class);

    /**
     * <p>Whether video stabilization is
     * active.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> CONTROL_VIDEO_STABILIZATION_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE, Integer.class);

    /**
     * <p>Operation mode for edge
     * enhancement.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> EDGE_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.EDGE_MODE, Integer.class);

    /**
     * <p>The desired mode for the camera device's flash control.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> FLASH_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.FLASH_MODE, Integer.class);

    /**
     * <p>Current state of the flash
     * unit.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> FLASH_STATE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.FLASH_STATE, Integer.class);

    /**
     * <p>Operational mode for hot pixel correction.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> HOT_PIXEL_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.HOT_PIXEL_MODE, Integer.class);

    /**
     * <p>A location object to use when generating image GPS metadata.</p>
     *
     **/
    public static final Key<Location, Location, Location> JPEG_GPS_LOCATION = new Key<Location, Location, Location>(android.hardware.camera2.CaptureResult.JPEG_GPS_LOCATION, Location.class);

    /**
     * <p>The orientation for a JPEG image.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> JPEG_ORIENTATION = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.JPEG_ORIENTATION, Integer.class);

    /**
     * <p>Compression quality of the final JPEG
     * image.</p>
     *
     **/
    public static final Key<Byte, Byte, Byte> JPEG_QUALITY = new Key<Byte, Byte, Byte>(android.hardware.camera2.CaptureResult.JPEG_QUALITY, Byte.class);

    /**
     * <p>Compression quality of JPEG
     * thumbnail.</p>
     *
     **/
    public static final Key<Byte, Byte, Byte> JPEG_THUMBNAIL_QUALITY = new Key<Byte, Byte, Byte>(android.hardware.camera2.CaptureResult.JPEG_THUMBNAIL_QUALITY, Byte.class);

    /**
     * <p>Resolution of embedded JPEG thumbnail.</p>
     *
     **/
    public static final Key<Size, Size, Size> JPEG_THUMBNAIL_SIZE = new Key<Size, Size, Size>(android.hardware.camera2.CaptureResult.JPEG_THUMBNAIL_SIZE, Size.class);

    /**
     * <p>Size of the lens aperture.</p>
     *
     **/
    public static final Key<Float, Float, Float> LENS_APERTURE = new Key<Float, Float, Float>(android.hardware.camera2.CaptureResult.LENS_APERTURE, Float.class);

    /**
     * <p>State of lens neutral density filter(s).</p>
     *
     **/
    public static final Key<Float, Float, Float> LENS_FILTER_DENSITY = new Key<Float, Float, Float>(android.hardware.camera2.CaptureResult.LENS_FILTER_DENSITY, Float.class);

    /**
     * <p>The currently set focal length of the lens.</p>
     *
     **/
    public static final Key<Float, Float, Float> LENS_FOCAL_LENGTH = new Key<Float, Float, Float>(android.hardware.camera2.CaptureResult.LENS_FOCAL_LENGTH, Float.class);

    /**
     * <p>Distance to plane of sharpest focus.</p>
     *
     **/
    public static final Key<Float, Float, Float> LENS_FOCUS_DISTANCE = new Key<Float, Float, Float>(android.hardware.camera2.CaptureResult.LENS_FOCUS_DISTANCE, com.tellatec.smartglass.core.camera.CaptureResult.LENS_FOCUS_DISTANCE, Float.class);

    /**
     * <p>The range of scene distances that are in
     * sharp focus (depth of field)</p>
     *
     **/
    public static final Key<Pair<Float, Float>, Pair<Float, Float>, Pair<Float, Float>> LENS_FOCUS_RANGE = new Key<Pair<Float, Float>, Pair<Float, Float>, Pair<Float, Float>>(android.hardware.camera2.CaptureResult.LENS_FOCUS_RANGE, new Util.TypeHelp<Pair<Float, Float>>() {}.mClass);

    /**
     * <p>The parameters for this camera device's intrinsic
     * calibration.
     * </p>
     *
     **/
    public static final Key<float[], float[], float[]> LENS_INTRINSIC_CALIBRATION = new Key<float[], float[], float[]>(android.hardware.camera2.CaptureResult.LENS_INTRINSIC_CALIBRATION, float[].class);

    /**
     * <p>Sets whether the camera device uses optical image stabilization (OIS)
     * when capturing images.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> LENS_OPTICAL_STABILIZATION_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.LENS_OPTICAL_STABILIZATION_MODE, Integer.class);

    /**
     * <p>The orientation of the camera relative to the sensor
     * coordinate system.</p>
     *
     **/
    public static final Key<float[], float[], float[]> LENS_POSE_ROTATION = new Key<float[], float[], float[]>(android.hardware.camera2.CaptureResult.LENS_POSE_ROTATION, float[].class);

    /**
     * <p>Position of the camera optical center.</p>
     *
     **/
    public static final Key<float[], float[], float[]> LENS_POSE_TRANSLATION = new Key<float[], float[], float[]>(android.hardware.camera2.CaptureResult.LENS_POSE_TRANSLATION, float[].class);

    /**
     * <p>The correction coefficients to correct for this camera device's
     * radial and tangential lens distortion.</p>
     *
     **/
    public static final Key<float[], float[], float[]> LENS_RADIAL_DISTORTION = new Key<float[], float[], float[]>(android.hardware.camera2.CaptureResult.LENS_RADIAL_DISTORTION, float[].class);

    /**
     * <p>Current lens status.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> LENS_STATE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.LENS_STATE, Integer.class);

    /**
     * <p>Mode of operation for the noise reduction algorithm.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> NOISE_REDUCTION_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.NOISE_REDUCTION_MODE, Integer.class);

    /**
     * <p>Specifies the number of pipeline stages the frame went
     * through from when it was exposed to when the final completed result
     * was available to the framework.</p>
     *
     **/
    public static final Key<Byte, Byte, Byte> REQUEST_PIPELINE_DEPTH = new Key<Byte, Byte, Byte>(android.hardware.camera2.CaptureResult.REQUEST_PIPELINE_DEPTH, Byte.class);

    /**
     * <p>The desired region of the sensor to read out for this capture.</p>
     * <p>This control can be used to implement digital zoom.</p>
     *
     **/
    public static final Key<Rect, Rect, Rect> SCALER_CROP_REGION = new Key<Rect, Rect, Rect>(android.hardware.camera2.CaptureResult.SCALER_CROP_REGION, Rect.class);

    /**
     * <p>Dynamic black level of each color channel.</p>
     *
     **/
    public static final Key<float[], float[], float[]> SENSOR_DYNAMIC_BLACK_LEVEL = new Key<float[], float[], float[]>(android.hardware.camera2.CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL, float[].class);

    /**
     * <p>Dynamic white level of the raw data.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> SENSOR_DYNAMIC_WHITE_LEVEL = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL, Integer.class);

    /**
     * <p>Duration each pixel is exposed to
     * light.</p>
     *
     **/
    public static final Key<Long, Long, Long> SENSOR_EXPOSURE_TIME = new Key<Long, Long, Long>(android.hardware.camera2.CaptureResult.SENSOR_EXPOSURE_TIME, Long.class);

    /**
     * <p>Duration from start of frame exposure to
     * start of next frame exposure.</p>
     *
     **/
    public static final Key<Long, Long, Long> SENSOR_FRAME_DURATION = new Key<Long, Long, Long>(android.hardware.camera2.CaptureResult.SENSOR_FRAME_DURATION, Long.class);

    /**
     * <p>The worst-case divergence between Bayer green channels.</p>
     *
     **/
    public static final Key<Float, Float, Float> SENSOR_GREEN_SPLIT = new Key<Float, Float, Float>(android.hardware.camera2.CaptureResult.SENSOR_GREEN_SPLIT, Float.class);

    /**
     * <p>The estimated camera neutral color in the native sensor colorspace.</p>
     *
     **/
    public static final Key<Rational[], Rational[], Rational[]> SENSOR_NEUTRAL_COLOR_POINT = new Key<Rational[], Rational[], Rational[]>(android.hardware.camera2.CaptureResult.SENSOR_NEUTRAL_COLOR_POINT, Rational[].class);

    /**
     * <p>Noise model coefficients for each color channel.</p>
     *
     **/
    public static final Key<Pair<Double, Double>[], Pair<Double, Double>[], Pair<Double, Double>[]> SENSOR_NOISE_PROFILE = new Key<Pair<Double, Double>[], Pair<Double, Double>[], Pair<Double, Double>[]>(android.hardware.camera2.CaptureResult.SENSOR_NOISE_PROFILE, new Util.TypeHelp<Pair<Double, Double>[]>() {}.mClass);

    /**
     * <p>Duration between the start of first row exposure
     * and the start of last row exposure.</p>
     *
     **/
    public static final Key<Long, Long, Long> SENSOR_ROLLING_SHUTTER_SKEW = new Key<Long, Long, Long>(android.hardware.camera2.CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, Long.class);

    /**
     * <p>The amount of gain applied to sensor data
     * before processing.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> SENSOR_SENSITIVITY = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.SENSOR_SENSITIVITY, Integer.class);

    /**
     * <p>Pixel data used by the solid color test pattern.</p>
     *
     **/
    public static final Key<int[], int[], int[]> SENSOR_TEST_PATTERN_DATA = new Key<int[], int[], int[]>(android.hardware.camera2.CaptureResult.SENSOR_TEST_PATTERN_DATA, int[].class);

    /**
     * <p>Test pattern output by the sensor.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> SENSOR_TEST_PATTERN_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.SENSOR_TEST_PATTERN_MODE, Integer.class);

    /**
     * <p>Time at start of exposure of first
     * row of the image sensor active array, in nanoseconds.</p>
     *
     **/
    public static final Key<Long, Long, Long> SENSOR_TIMESTAMP = new Key<Long, Long, Long>(android.hardware.camera2.CaptureResult.SENSOR_TIMESTAMP, com.tellatec.smartglass.core.camera.CaptureResult.SENSOR_TIMESTAMP, Long.class);

    /**
     * <p>Quality of lens shading correction applied
     * to the image data.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> SHADING_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.SHADING_MODE, Integer.class);

    /**
     * <p>List of the faces detected through camera face detection.</p>
     *
     **/
    public static final Key<Face[], android.hardware.camera2.params.Face[], Face[]> STATISTICS_FACES = new Key<Face[], android.hardware.camera2.params.Face[], Face[]>(android.hardware.camera2.CaptureResult.STATISTICS_FACES, null, Face[].class, new KeyConverter.ArrayConverter<Face, android.hardware.camera2.params.Face, Face>(new KeyConverter.FaceConverter(), Face.class, android.hardware.camera2.params.Face.class, Face.class));

    /**
     * <p>Operating mode for the face detector unit.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> STATISTICS_FACE_DETECT_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.STATISTICS_FACE_DETECT_MODE, Integer.class);

    /**
     * <p>List of coordinates of hot/defective pixels on the sensor.</p>
     *
     **/
    public static final Key<Point[], Point[], Point[]> STATISTICS_HOT_PIXEL_MAP = new Key<Point[], Point[], Point[]>(android.hardware.camera2.CaptureResult.STATISTICS_HOT_PIXEL_MAP, Point[].class);

    /**
     * <p>Operating mode for hot pixel map generation.</p>
     *
     **/
    public static final Key<Boolean, Boolean, Boolean> STATISTICS_HOT_PIXEL_MAP_MODE = new Key<Boolean, Boolean, Boolean>(android.hardware.camera2.CaptureResult.STATISTICS_HOT_PIXEL_MAP_MODE, Boolean.class);

    /**
     * <p>The shading map is a low-resolution floating-point map
     * that lists the coefficients used to correct for vignetting.</p>
     *
     **/
    public static final Key<LensShadingMap, android.hardware.camera2.params.LensShadingMap, LensShadingMap> STATISTICS_LENS_SHADING_CORRECTION_MAP = new Key<LensShadingMap, android.hardware.camera2.params.LensShadingMap, LensShadingMap>(android.hardware.camera2.CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP, null, LensShadingMap.class, new KeyConverter.LensShadingMapConverter());

    /**
     * <p>Whether the camera device will output the lens
     * shading map in output result metadata.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> STATISTICS_LENS_SHADING_MAP_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE, Integer.class);

    /**
     * <p>The camera device estimated scene illumination lighting
     * frequency.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> STATISTICS_SCENE_FLICKER = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.STATISTICS_SCENE_FLICKER, Integer.class);

    /**
     * <p>Tonemapping / contrast / gamma curve.</p>
     *
     **/
    public static final Key<TonemapCurve, android.hardware.camera2.params.TonemapCurve, TonemapCurve> TONEMAP_CURVE = new Key<TonemapCurve, android.hardware.camera2.params.TonemapCurve, TonemapCurve>(android.hardware.camera2.CaptureResult.TONEMAP_CURVE, null, TonemapCurve.class, new KeyConverter.TonemapCurveConverter());

    /**
     * <p>Tonemapping curve gamma value.</p>
     *
     **/
    public static final Key<Float, Float, Float> TONEMAP_GAMMA = new Key<Float, Float, Float>(android.hardware.camera2.CaptureResult.TONEMAP_GAMMA, Float.class);

    /**
     * <p>High-level global contrast/gamma/tonemapping control.</p>
     *
     **/
    public static final Key<Integer, Integer, Integer> TONEMAP_MODE = new Key<Integer, Integer, Integer>(android.hardware.camera2.CaptureResult.TONEMAP_MODE, Integer.class);
}
