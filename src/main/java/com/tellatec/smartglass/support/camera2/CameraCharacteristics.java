/*
 * Defines the characteristic keys a caller can read, each tied to an Android camera2 key, a
 * Tellatec core camera key, or both, plus a converter from their value types to the type exposed
 * here. Each constant below is built by a private Key constructor that records the new key in a
 * static map by Android name, by Tellatec name, or both. A later constant with the same name
 * replaces an earlier one, so declaration order decides what the lookups return. Subclasses supply
 * the values through get and containsKey, and the key lists through the two getAvailable methods.
 */
package com.tellatec.smartglass.support.camera2;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;
import com.tellatec.smartglass.support.camera2.internal.KeyConverter;
import com.tellatec.smartglass.support.camera2.internal.Util;
import com.tellatec.smartglass.support.camera2.params.BlackLevelPattern;
import com.tellatec.smartglass.support.camera2.params.ColorSpaceTransform;
import com.tellatec.smartglass.support.camera2.params.StreamConfigurationMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Abstract and deprecated. A concrete subclass passes its ImplementationProvider up to
 * CameraMetadata and answers value queries for the static keys declared here.
 */
@SuppressWarnings("unused")
@Deprecated
public abstract class CameraCharacteristics extends CameraMetadata<CameraCharacteristics.Key<?, ?, ?>> {
	/**
	 * These two maps must be declared above the key constants. Static fields initialize in textual
	 * order, and each constant's constructor writes into these maps, so a map declared after them
	 * would still be null at that point. HashMap.put replaces any earlier entry with the same
	 * name.
	 */
	private static final Map<String, Key<?, ?, ?>> KEYS_ANDROID = new HashMap<>();
	/**
	 * Filled by the constructors that take a Tellatec key, under that key's own name. This can
	 * differ from the Key's mName, which prefers the Android name.
	 */
	private static final Map<String, Key<?, ?, ?>> KEYS_TELLATEC = new HashMap<>();

	protected CameraCharacteristics(@NonNull ImplementationProvider implementation) {
		super(implementation);
	}

	/**
	 * Plain HashMap lookup, so an unknown name gives null. When several constants share an Android
	 * name, the last one declared wins. For example, the name of the platform
	 * SENSOR_INFO_EXPOSURE_TIME_RANGE resolves to SENSOR_MAX_EXPOSURE_TIME, not to the range key.
	 */
	public static @Nullable Key<?, ?, ?> getKeyByAndroidName(@NonNull String name) {
		return KEYS_ANDROID.get(name);
	}

	/**
	 * Returns null for an unknown name. When several constants share an Tellatec name, this
	 * returns the last one declared.
	 */
	public static @Nullable Key<?, ?, ?> getKeyByTellatecName(@NonNull String name) {
		// For example, the Tellatec name of LENS_SHORTEST_FOCUS_DISTANCE returns the constant
		// declared last in the file. It does not return LENS_INFO_MINIMUM_FOCUS_DISTANCE, which
		// uses the same Tellatec key.
		return KEYS_TELLATEC.get(name);
	}

	/**
	 * The result is typed as the key's exposed type TE, not as either platform's type.
	 * SENSOR_MIN_EXPOSURE_TIME therefore yields a Long even though its Android key holds a
	 * Range<Long>. Each key carries its own converter for that bridging, available through
	 * getConverter.
	 */
	public abstract @Nullable <TE, TIA, TII> TE get(@NonNull Key<TE, TIA, TII> key);

	public abstract boolean containsKey(@NonNull Key<?, ?, ?> key);

	public abstract @NonNull List<CaptureRequest.Key<?, ?, ?>> getAvailableCaptureRequestKeys();

	public abstract @NonNull List<CaptureResult.Key<?, ?, ?>> getAvailableCaptureResultKeys();

	/**
	 * TE is the value type callers see, TIA the platform key's value type and TII the Tellatec
	 * key's value type. The converter bridges between them. Instances exist only as the static
	 * constants below, because every constructor is private.
	 */
	public static final class Key<TE, TIA, TII> {
		/**
		 * Taken from the Android key when there is one, otherwise from the Tellatec key. Both
		 * hashCode and equals depend on it.
		 */
		private final @NonNull String mName;
		private final @NonNull Class<TE> mType;
		/**
		 * At most one of the two dispatch keys is null for keys built by the dispatching
		 * constructors. Only the name-and-type constructor leaves both null.
		 */
		private final @Nullable android.hardware.camera2.CameraCharacteristics.Key<TIA> mDispatchKeyAndroid;
		private final @Nullable com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII>
				mDispatchKeyTellatec;
		/**
		 * Never null. Constructors that are not given a converter install KeyConverter.Identity,
		 * which relies on the three type arguments matching.
		 */
		private final @NonNull KeyConverter<TE, TIA, TII> mConvert;
		/**
		 * False after every constructor. Only setUnlisted changes it.
		 */
		private boolean mUnlisted;

		private Key(@NonNull android.hardware.camera2.CameraCharacteristics.Key<TIA> key, @NonNull Class<TE> type) {
			// Android-only key with the identity converter. It reaches only KEYS_ANDROID because
			// the delegated constructor skips the Tellatec map when that key is null. The
			// constants using this form repeat one type for TE, TIA and TII.
			this(key, null, type, new KeyConverter.Identity<>());
		}

		/**
		 * Builds a key backed by both sides without conversion, so the exposed, platform and
		 * Tellatec value types must all be the same.
		 */
		private Key(@NonNull android.hardware.camera2.CameraCharacteristics.Key<TIA> key,
				@NonNull com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII> dispatch,
				@NonNull Class<TE> type) {
			this(key, dispatch, type, new KeyConverter.Identity<>());
		}

		/**
		 * Builds a key that exists only on the Tellatec side. It is registered only in
		 * KEYS_TELLATEC, its name and type come from the Tellatec key, and it uses the identity
		 * converter.
		 */
		private Key(@NonNull com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII> dispatch) {
			// The @NonNull annotation is not enforced at runtime, so a null key is rejected here
			// before getName would dereference it.
			if (dispatch == null)
				throw new IllegalArgumentException("key parameter can't be null.");
			// With no Android key, the Tellatec name becomes mName. getName and toString therefore
			// show the Tellatec name for such keys.
			mName = dispatch.getName();
			try {
				// The cast is unchecked, so TE is whatever the declaring constant states. It must
				// match the Tellatec key's real value type.
				mType = (Class<TE>) dispatch.getType();
			} catch (ClassCastException e) {
				throw new ImplementationException("Key error: type mismatch for key value types.", e);
			}
			// No Android dispatch key, so toAndroidKey returns null and KEYS_ANDROID is not
			// touched.
			mDispatchKeyAndroid = null;
			mDispatchKeyTellatec = dispatch;
			mConvert = new KeyConverter.Identity<>();
			mUnlisted = false;
			// Registering here makes the key visible to getKeyByTellatecName. A later constant
			// built on a key with the same Tellatec name would replace it.
			KEYS_TELLATEC.put(mName, this);
		}

		/**
		 * Builds a key that has neither dispatch key. It is not written into either map and
		 * bypasses the both-null check in the dispatching constructor, so toAndroidKey and
		 * toTellatecKey both return null. No constant in this file is built this way.
		 */
		private Key(@NonNull String name, @NonNull Class<TE> type) {
			mName = name;
			mType = type;
			mDispatchKeyAndroid = null;
			mDispatchKeyTellatec = null;
			mConvert = new KeyConverter.Identity<>();
			mUnlisted = false;
		}

		/**
		 * Every other dispatching constructor funnels here, apart from the Tellatec-only one. A
		 * null converter is not checked, even though getConverter promises a non-null result.
		 */
		private Key(@Nullable android.hardware.camera2.CameraCharacteristics.Key<TIA> dispatchAndroid,
				@Nullable com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII> dispatchTellatec,
				@NonNull Class<TE> type,
				@NonNull KeyConverter<TE, TIA, TII> convert) {
			// At least one side must exist, otherwise the key has no name to take. A single null,
			// as in SENSOR_BLACK_LEVEL_PATTERN, is allowed.
			if (dispatchAndroid == null && dispatchTellatec == null)
				throw new IllegalArgumentException("key parameters can't be both null.");

			// The Android name wins when both dispatch keys exist. Hashing uses only this name;
			// equality also compares the Tellatec key, so two keys built from the same Android key
			// but reading different Tellatec values stay apart.
			mName = dispatchAndroid == null ? dispatchTellatec.getName() : dispatchAndroid.getName();
			mType = type;
			mDispatchKeyAndroid = dispatchAndroid;
			mDispatchKeyTellatec = dispatchTellatec;
			mConvert = convert;
			mUnlisted = false;

			// Each non-null side is registered under its own platform's name.
			// CONTROL_AE_AVAILABLE_MODES, for instance, becomes findable through both lookup
			// methods.
			if (mDispatchKeyAndroid != null)
				KEYS_ANDROID.put(dispatchAndroid.getName(), this);
			if (mDispatchKeyTellatec != null)
				KEYS_TELLATEC.put(dispatchTellatec.getName(), this);
		}

		/**
		 * Null when the key has no Tellatec counterpart.
		 */
		public @Nullable com.tellatec.smartglass.core.camera.CameraCharacteristics.Key<TII> toTellatecKey() {
			return this.mDispatchKeyTellatec;
		}

		/**
		 * Null when the key exists only on the Tellatec side.
		 */
		public @Nullable
		android.hardware.camera2.CameraCharacteristics.Key<TIA> toAndroidKey() {
			return this.mDispatchKeyAndroid;
		}

		/**
		 * Private, so only code inside CameraCharacteristics can mark a key. Once set, the flag
		 * stays true because nothing clears it.
		 */
		private void setUnlisted() {
			mUnlisted = true;
		}

		/**
		 * Reports false for any key on which setUnlisted was never called.
		 */
		public boolean isUnlisted() {
			return mUnlisted;
		}

		/**
		 * Holds the identity converter unless a specific converter was passed to the four-argument
		 * constructor.
		 */
		public @NonNull KeyConverter<TE, TIA, TII> getConverter() {
			return this.mConvert;
		}

		/**
		 * Shows the Android name whenever an Android key exists. For example,
		 * LENS_SHORTEST_FOCUS_DISTANCE reports the platform name of
		 * LENS_INFO_MINIMUM_FOCUS_DISTANCE, and SCALER_MAX_ZOOM reports the platform digital-zoom
		 * name.
		 */
		public @NonNull String getName() {
			return this.mName;
		}

		/**
		 * For generic value types this is the Class obtained through Util.TypeHelp. Java has no
		 * class literal for something like Range<Integer>.
		 */
		public @NonNull Class<TE> getType() {
			return this.mType;
		}

		@Override
		public int hashCode() {
			// Hashing by name alone stays consistent with equals, since equal keys always have
			// equal names. Keys such as SENSOR_MIN_EXPOSURE_TIME and SENSOR_MAX_EXPOSURE_TIME
			// share a hash but are not equal.
			return mName.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			// The instanceof test already returns false for null.
			if (o == null || !(o instanceof Key))
				return false;
			Key<?, ?, ?> other = (Key<?, ?, ?>) o;
			// Keys match when both the name and the Tellatec key match. So
			// SCALER_AVAILABLE_MAX_DIGITAL_ZOOM equals SCALER_MAX_ZOOM, because both have the same
			// Android name and Tellatec key. SENSOR_INFO_EXPOSURE_TIME_RANGE, with a null Tellatec
			// key, does not equal SENSOR_MIN_EXPOSURE_TIME.
			return mName.equals(other.getName()) && Objects.equals(mDispatchKeyTellatec, other.toTellatecKey());
		}

		@Override
		public String toString() {
			// Uses getName, so a key with both sides prints its Android name.
			return "CameraCharacteristics.Key(" + getName() + ")";
		}
	}


	/**
	 * Keys built from only a platform key and a class use the identity converter and are
	 * registered only in KEYS_ANDROID. For them toTellatecKey returns null.
	 */
	public static final Key<int[], int[], int[]> COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES, int[].class);
	public static final Key<int[], int[], int[]> CONTROL_AE_AVAILABLE_ANTIBANDING_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, int[].class);
	/**
	 * Backed by both sides with the same int[] type, so it is registered in KEYS_ANDROID under the
	 * platform name and in KEYS_TELLATEC under the Tellatec name.
	 */
	public static final Key<int[], int[], int[]> CONTROL_AE_AVAILABLE_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, com.tellatec.smartglass.core.camera.CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, int[].class);
	/**
	 * The anonymous TypeHelp subclass supplies a Class for the generic array type
	 * Range<Integer>[], which cannot be written as a class literal.
	 */
	public static final Key<Range<Integer>[], Range<Integer>[], Range<Integer>[]> CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Util.TypeHelp<Range<Integer>[]>() {}.mClass);
	public static final Key<Range<Integer>, Range<Integer>, Range<Integer>> CONTROL_AE_COMPENSATION_RANGE = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Util.TypeHelp<Range<Integer>>() {}.mClass);
	public static final Key<Rational, Rational, Rational> CONTROL_AE_COMPENSATION_STEP = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational.class);
	public static final Key<Boolean, Boolean, Boolean> CONTROL_AE_LOCK_AVAILABLE = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, Boolean.class);
	public static final Key<int[], int[], int[]> CONTROL_AF_AVAILABLE_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, com.tellatec.smartglass.core.camera.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, int[].class);
	public static final Key<int[], int[], int[]> CONTROL_AVAILABLE_EFFECTS = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, int[].class);
	public static final Key<int[], int[], int[]> CONTROL_AVAILABLE_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_MODES, int[].class);
	public static final Key<int[], int[], int[]> CONTROL_AVAILABLE_SCENE_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, int[].class);
	public static final Key<int[], int[], int[]> CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, int[].class);
	public static final Key<int[], int[], int[]> CONTROL_AWB_AVAILABLE_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, int[].class);
	public static final Key<Boolean, Boolean, Boolean> CONTROL_AWB_LOCK_AVAILABLE = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, Boolean.class);
	public static final Key<Integer, Integer, Integer> CONTROL_MAX_REGIONS_AE = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AE, Integer.class);
	public static final Key<Integer, Integer, Integer> CONTROL_MAX_REGIONS_AF = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AF, Integer.class);
	public static final Key<Integer, Integer, Integer> CONTROL_MAX_REGIONS_AWB = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, Integer.class);
	public static final Key<Range<Integer>, Range<Integer>, Range<Integer>> CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE = new Key<>(android.hardware.camera2.CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE, new Util.TypeHelp<Range<Integer>>() {}.mClass);
	public static final Key<Boolean, Boolean, Boolean> DEPTH_DEPTH_IS_EXCLUSIVE = new Key<>(android.hardware.camera2.CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE, Boolean.class);
	public static final Key<int[], int[], int[]> EDGE_AVAILABLE_EDGE_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, int[].class);
	public static final Key<Boolean, Boolean, Boolean> FLASH_INFO_AVAILABLE = new Key<>(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE, Boolean.class);
	public static final Key<int[], int[], int[]> HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES, int[].class);
	public static final Key<Integer, Integer, Integer> INFO_SUPPORTED_HARDWARE_LEVEL = new Key<>(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, Integer.class);
	public static final Key<Size[], Size[], Size[]> JPEG_AVAILABLE_THUMBNAIL_SIZES = new Key<>(android.hardware.camera2.CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, Size[].class);
	public static final Key<Integer, Integer, Integer> LENS_FACING = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_FACING, Integer.class);
	public static final Key<float[], float[], float[]> LENS_INFO_AVAILABLE_APERTURES = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, float[].class);
	public static final Key<float[], float[], float[]> LENS_INFO_AVAILABLE_FILTER_DENSITIES = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES, float[].class);
	public static final Key<float[], float[], float[]> LENS_INFO_AVAILABLE_FOCAL_LENGTHS = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, float[].class);
	public static final Key<int[], int[], int[]> LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, int[].class);
	public static final Key<Integer, Integer, Integer> LENS_INFO_FOCUS_DISTANCE_CALIBRATION = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION, Integer.class);
	public static final Key<Float, Float, Float> LENS_INFO_HYPERFOCAL_DISTANCE = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, Float.class);
	/**
	 * The Android side and the Tellatec side here differ in name. LENS_SHORTEST_FOCUS_DISTANCE,
	 * declared last, uses both of the same dispatch keys, so it replaces this constant in both
	 * maps and compares equal to it.
	 */
	public static final Key<Float, Float, Float> LENS_INFO_MINIMUM_FOCUS_DISTANCE = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, com.tellatec.smartglass.core.camera.CameraCharacteristics.LENS_SHORTEST_FOCUS_DISTANCE, Float.class);
	public static final Key<float[], float[], float[]> LENS_INTRINSIC_CALIBRATION = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_INTRINSIC_CALIBRATION, float[].class);
	public static final Key<float[], float[], float[]> LENS_POSE_ROTATION = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_POSE_ROTATION, float[].class);
	public static final Key<float[], float[], float[]> LENS_POSE_TRANSLATION = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_POSE_TRANSLATION, float[].class);
	public static final Key<float[], float[], float[]> LENS_RADIAL_DISTORTION = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_RADIAL_DISTORTION, float[].class);
	public static final Key<int[], int[], int[]> NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, int[].class);
	public static final Key<Integer, Integer, Integer> REPROCESS_MAX_CAPTURE_STALL = new Key<>(android.hardware.camera2.CameraCharacteristics.REPROCESS_MAX_CAPTURE_STALL, Integer.class);
	public static final Key<int[], int[], int[]> REQUEST_AVAILABLE_CAPABILITIES = new Key<>(android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, int[].class);
	public static final Key<Integer, Integer, Integer> REQUEST_MAX_NUM_INPUT_STREAMS = new Key<>(android.hardware.camera2.CameraCharacteristics.REQUEST_MAX_NUM_INPUT_STREAMS, Integer.class);
	public static final Key<Integer, Integer, Integer> REQUEST_MAX_NUM_OUTPUT_PROC = new Key<>(android.hardware.camera2.CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC, Integer.class);
	public static final Key<Integer, Integer, Integer> REQUEST_MAX_NUM_OUTPUT_PROC_STALLING = new Key<>(android.hardware.camera2.CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING, Integer.class);
	public static final Key<Integer, Integer, Integer> REQUEST_MAX_NUM_OUTPUT_RAW = new Key<>(android.hardware.camera2.CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW, Integer.class);
	public static final Key<Integer, Integer, Integer> REQUEST_PARTIAL_RESULT_COUNT = new Key<>(android.hardware.camera2.CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, Integer.class);
	public static final Key<Byte, Byte, Byte> REQUEST_PIPELINE_MAX_DEPTH = new Key<>(android.hardware.camera2.CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH, Byte.class);
	/**
	 * SCALER_MAX_ZOOM, declared further down, uses the same Android and Tellatec dispatch keys. It
	 * replaces this key in both lookup maps, so name lookups never return this constant.
	 */
	public static final Key<Float, Float, Float> SCALER_AVAILABLE_MAX_DIGITAL_ZOOM = new Key<>(android.hardware.camera2.CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, com.tellatec.smartglass.core.camera.CameraCharacteristics.SCALER_MAX_ZOOM, Float.class);
	public static final Key<Integer, Integer, Integer> SCALER_CROPPING_TYPE = new Key<>(android.hardware.camera2.CameraCharacteristics.SCALER_CROPPING_TYPE, Integer.class);
	/**
	 * The only key whose three type arguments all differ: this package's map, the platform's map
	 * and the Tellatec nested map. StreamConfigurationMapConverter bridges between them instead of
	 * the identity converter.
	 */
	public static final Key<StreamConfigurationMap, android.hardware.camera2.params.StreamConfigurationMap, com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap> SCALER_STREAM_CONFIGURATION_MAP = new Key<>(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, com.tellatec.smartglass.core.camera.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMap.class, new KeyConverter.StreamConfigurationMapConverter());
	public static final Key<int[], int[], int[]> SENSOR_AVAILABLE_TEST_PATTERN_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES, int[].class);
	/**
	 * A null Tellatec key makes this value reachable only through the platform key. The converter
	 * turns the platform BlackLevelPattern into this package's class.
	 */
	public static final Key<BlackLevelPattern, android.hardware.camera2.params.BlackLevelPattern, BlackLevelPattern> SENSOR_BLACK_LEVEL_PATTERN = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN, null, BlackLevelPattern.class, new KeyConverter.BlackLevelPatternConverter());
	/**
	 * The six transform and matrix keys from here on share this shape. Each is platform-only, with
	 * its own ColorSpaceTransformConverter, and is registered only in KEYS_ANDROID.
	 */
	public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_CALIBRATION_TRANSFORM1 = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1, null, ColorSpaceTransform.class, new KeyConverter.ColorSpaceTransformConverter());
	public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_CALIBRATION_TRANSFORM2 = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2, null, ColorSpaceTransform.class, new KeyConverter.ColorSpaceTransformConverter());
	public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_COLOR_TRANSFORM1 = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_COLOR_TRANSFORM1, null, ColorSpaceTransform.class, new KeyConverter.ColorSpaceTransformConverter());
	public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_COLOR_TRANSFORM2 = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_COLOR_TRANSFORM2, null, ColorSpaceTransform.class, new KeyConverter.ColorSpaceTransformConverter());
	public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_FORWARD_MATRIX1 = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_FORWARD_MATRIX1, null, ColorSpaceTransform.class, new KeyConverter.ColorSpaceTransformConverter());
	public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform> SENSOR_FORWARD_MATRIX2 = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_FORWARD_MATRIX2, null, ColorSpaceTransform.class, new KeyConverter.ColorSpaceTransformConverter());
	public static final Key<Rect, Rect, Rect> SENSOR_INFO_ACTIVE_ARRAY_SIZE = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect.class);
	public static final Key<Integer, Integer, Integer> SENSOR_INFO_COLOR_FILTER_ARRANGEMENT = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, Integer.class);
	/**
	 * TII is Object because there is no Tellatec key. Its KEYS_ANDROID entry is replaced first by
	 * SENSOR_MIN_EXPOSURE_TIME and then by SENSOR_MAX_EXPOSURE_TIME.
	 */
	public static final Key<Range<Long>, Range<Long>, Object> SENSOR_INFO_EXPOSURE_TIME_RANGE = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, null, new Util.TypeHelp<Range<Long>>() {}.mClass, new KeyConverter.SensorExposureTimeRangeConverter());
	public static final Key<Boolean, Boolean, Boolean> SENSOR_INFO_LENS_SHADING_APPLIED = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_LENS_SHADING_APPLIED, Boolean.class);
	/**
	 * Registered in KEYS_TELLATEC under the name of the Tellatec SENSOR_MAX_FRAME_DURATION key,
	 * while getName still reports the platform INFO name.
	 */
	public static final Key<Long, Long, Long> SENSOR_INFO_MAX_FRAME_DURATION = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, com.tellatec.smartglass.core.camera.CameraCharacteristics.SENSOR_MAX_FRAME_DURATION, Long.class);
	public static final Key<SizeF, SizeF, SizeF> SENSOR_INFO_PHYSICAL_SIZE = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF.class);
	public static final Key<Size, Size, Size> SENSOR_INFO_PIXEL_ARRAY_SIZE = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size.class);
	public static final Key<Rect, Rect, Rect> SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE, Rect.class);
	/**
	 * Has no Tellatec key, so it does not equal SENSOR_MAX_GAIN, which shares its Android name. It
	 * is still reachable directly as this constant.
	 */
	public static final Key<Range<Integer>, Range<Integer>, Range<Integer>> SENSOR_INFO_SENSITIVITY_RANGE = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Util.TypeHelp<Range<Integer>>() {}.mClass);
	public static final Key<Integer, Integer, Integer> SENSOR_INFO_TIMESTAMP_SOURCE = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, Integer.class);
	public static final Key<Integer, Integer, Integer> SENSOR_INFO_WHITE_LEVEL = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, Integer.class);
	public static final Key<Integer, Integer, Integer> SENSOR_MAX_ANALOG_SENSITIVITY = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, Integer.class);
	public static final Key<Rect[], Rect[], Rect[]> SENSOR_OPTICAL_BLACK_REGIONS = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS, Rect[].class);
	public static final Key<Integer, Integer, Integer> SENSOR_ORIENTATION = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION, Integer.class);
	public static final Key<Integer, Integer, Integer> SENSOR_REFERENCE_ILLUMINANT1 = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1, Integer.class);
	public static final Key<Byte, Byte, Byte> SENSOR_REFERENCE_ILLUMINANT2 = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2, Byte.class);
	public static final Key<int[], int[], int[]> SHADING_AVAILABLE_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.SHADING_AVAILABLE_MODES, int[].class);
	public static final Key<int[], int[], int[]> STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, int[].class);
	public static final Key<boolean[], boolean[], boolean[]> STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES, boolean[].class);
	public static final Key<int[], int[], int[]> STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES, int[].class);
	public static final Key<Integer, Integer, Integer> STATISTICS_INFO_MAX_FACE_COUNT = new Key<>(android.hardware.camera2.CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, Integer.class);
	public static final Key<Integer, Integer, Integer> SYNC_MAX_LATENCY = new Key<>(android.hardware.camera2.CameraCharacteristics.SYNC_MAX_LATENCY, Integer.class);
	public static final Key<int[], int[], int[]> TONEMAP_AVAILABLE_TONE_MAP_MODES = new Key<>(android.hardware.camera2.CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES, int[].class);
	public static final Key<Integer, Integer, Integer> TONEMAP_MAX_CURVE_POINTS = new Key<>(android.hardware.camera2.CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS, Integer.class);

	// These keys are unique to the com.tellatec SDK
	public static final Key<Float, Float, Float> SCALER_MAX_ZOOM = new Key<>(android.hardware.camera2.CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, com.tellatec.smartglass.core.camera.CameraCharacteristics.SCALER_MAX_ZOOM, Float.class);
	/**
	 * Tellatec-only key, so toAndroidKey returns null for it.
	 */
	public static final Key<Point, Point, Point> SCALER_MAX_OFFSET = new Key<>(com.tellatec.smartglass.core.camera.CameraCharacteristics.SCALER_MAX_OFFSET);
	/**
	 * The Android value is a whole Range<Long>, while TE and the Tellatec value are a single Long.
	 * The converter gets true here and false for SENSOR_MAX_EXPOSURE_TIME, its only difference
	 * from that key.
	 */
	public static final Key<Long, Range<Long>, Long> SENSOR_MIN_EXPOSURE_TIME = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, com.tellatec.smartglass.core.camera.CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME, Long.class, new KeyConverter.SensorMinMaxExposureTimeConverter(true));
	/**
	 * Declared after SENSOR_MIN_EXPOSURE_TIME, so it holds the KEYS_ANDROID entry for the
	 * exposure-range name. The two keys stay separate in KEYS_TELLATEC because their Tellatec
	 * names differ.
	 */
	public static final Key<Long, Range<Long>, Long> SENSOR_MAX_EXPOSURE_TIME = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, com.tellatec.smartglass.core.camera.CameraCharacteristics.SENSOR_MAX_EXPOSURE_TIME, Long.class, new KeyConverter.SensorMinMaxExposureTimeConverter(false));
	/**
	 * Registers under the Android name of SENSOR_INFO_SENSITIVITY_RANGE and replaces that key in
	 * KEYS_ANDROID. The converter maps the Android Range<Integer> to a single Float on the Android
	 * side, while the Tellatec value is already a Float.
	 */
	public static final Key<Float, Range<Integer>, Float> SENSOR_MAX_GAIN = new Key<>(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, com.tellatec.smartglass.core.camera.CameraCharacteristics.SENSOR_MAX_GAIN, Float.class, new KeyConverter.SensorGainSensitivityConverter());
	/**
	 * Declared last with the same dispatch keys as LENS_INFO_MINIMUM_FOCUS_DISTANCE, so it holds
	 * both map entries for those names. Its getName is the platform minimum-focus name.
	 */
	public static final Key<Float, Float, Float> LENS_SHORTEST_FOCUS_DISTANCE = new Key<>(android.hardware.camera2.CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, com.tellatec.smartglass.core.camera.CameraCharacteristics.LENS_SHORTEST_FOCUS_DISTANCE, Float.class);
}
