package com.tellatec.smartglass.support.camera2;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import android.view.Surface;

import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;
import com.tellatec.smartglass.support.camera2.internal.KeyConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * A capture request for a phone or headset camera, made by the Builder that
 * CameraDevice.createCaptureRequest returns. The request keys are listed in this class.
 */
@Deprecated
public abstract class CaptureRequest extends CameraMetadata<CaptureRequest.Key<?, ?, ?>> {

    /**
     * Both maps must stay above every Key constant: each registering constructor puts into them
     * while the class initializes.
     */
    private static final Map<String, Key<?, ?, ?>> KEYS_ANDROID = new HashMap<>();
    private static final Map<String, Key<?, ?, ?>> KEYS_TELLATEC = new HashMap<>();

    public static Key<?, ?, ?> getKeyByAndroidName(String androidName) {
        return KEYS_ANDROID.get(androidName);
    }

    public static Key<?, ?, ?> getKeyByTellatecName(String tellatecName) {
        return KEYS_TELLATEC.get(tellatecName);
    }

    protected CaptureRequest(ImplementationProvider provider) {
        super(provider);
    }

    public abstract Object getTag();

    public abstract <T, TA, TI> T get(Key<T, TA, TI> key);

    public abstract <T, TA, TI> boolean containsKey(Key<T, TA, TI> key);

    public abstract boolean isReprocess();

    /**
     * TE is the value type callers see, TIA the Android key's value type and TII the Tellatec
     * key's. Like CaptureResult.Key, equality and hashing use the name only, and the name is the
     * Android one when both dispatch keys exist.
     */
    public static final class Key<TE, TIA, TII> {
        private final String mName;
        private final Class<TE> mType;
        private final android.hardware.camera2.CaptureRequest.Key<TIA> mDispatchKeyAndroid;
        private final com.tellatec.smartglass.core.camera.CaptureRequest.Key<TII> mDispatchKeyTellatec;
        private final KeyConverter<TE, TIA, TII> mConvert;
        private boolean mUnlisted;

        @SuppressWarnings("unchecked")
        private Key(com.tellatec.smartglass.core.camera.CaptureRequest.Key<TII> tellatecKey) {
            if (tellatecKey == null)
                throw new IllegalArgumentException("key parameter can't be null.");
            mName = tellatecKey.getName();
            try {
                mType = (Class<TE>) tellatecKey.getType();
            } catch (ClassCastException e) {
                throw new ImplementationException("Key error: type mismatch for key value types.", e);
            }
            mDispatchKeyAndroid = null;
            mDispatchKeyTellatec = tellatecKey;
            mConvert = new KeyConverter.Identity<>();
            KEYS_TELLATEC.put(mName, this);
        }

        private Key(android.hardware.camera2.CaptureRequest.Key<TIA> androidKey,
                com.tellatec.smartglass.core.camera.CaptureRequest.Key<TII> tellatecKey, Class<TE> type) {
            this(androidKey, tellatecKey, type, new KeyConverter.Identity<>());
        }

        private Key(android.hardware.camera2.CaptureRequest.Key<TIA> androidKey,
                com.tellatec.smartglass.core.camera.CaptureRequest.Key<TII> tellatecKey, Class<TE> type,
                KeyConverter<TE, TIA, TII> converter) {
            if (androidKey == null && tellatecKey == null)
                throw new IllegalArgumentException("key parameters can't be both null.");
            mName = androidKey == null ? tellatecKey.getName() : androidKey.getName();
            mType = type;
            mDispatchKeyAndroid = androidKey;
            mDispatchKeyTellatec = tellatecKey;
            mConvert = converter;
            if (androidKey != null)
                KEYS_ANDROID.put(androidKey.getName(), this);
            if (tellatecKey != null)
                KEYS_TELLATEC.put(tellatecKey.getName(), this);
        }

        private void setUnlisted() {
            mUnlisted = true;
        }

        public boolean isUnlisted() {
            return mUnlisted;
        }

        public com.tellatec.smartglass.core.camera.CaptureRequest.Key<TII> toTellatecKey() {
            return mDispatchKeyTellatec;
        }

        public android.hardware.camera2.CaptureRequest.Key<TIA> toAndroidKey() {
            return mDispatchKeyAndroid;
        }

        public KeyConverter<TE, TIA, TII> getConverter() {
            return mConvert;
        }

        public String getName() {
            return mName;
        }

        public Class<TE> getType() {
            return mType;
        }

        @Override
        public final int hashCode() {
            return mName.hashCode();
        }

        @Override
        public final boolean equals(Object o) {
            return o instanceof Key && mName.equals(((Key<?, ?, ?>) o).getName());
        }

        @Override
        public String toString() {
            return "CaptureRequest.Key(" + getName() + ")";
        }
    }

    public abstract static class Builder {
        public abstract void addTarget(Surface outputTarget);

        public abstract void removeTarget(Surface outputTarget);

        public abstract <T, TA, TI> T get(Key<T, TA, TI> key);

        public abstract <T, TA, TI> void set(Key<T, TA, TI> key, T value);

        public abstract void setTag(Object tag);

        public abstract CaptureRequest build();
    }

    /**
     * These keys, and the headset's zoom and offset, are those a headset request supports, each
     * with a default in CaptureRequestImplTellatec. Mode values are numbered alike on both stacks,
     * so they pass unchanged.
     */
    public static final Key<Integer, Integer, Integer> CONTROL_AE_MODE = new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE, com.tellatec.smartglass.core.camera.CaptureRequest.CONTROL_AE_MODE, Integer.class);
    public static final Key<Integer, Integer, Integer> CONTROL_AF_MODE = new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE, com.tellatec.smartglass.core.camera.CaptureRequest.CONTROL_AF_MODE, Integer.class);
    public static final Key<Integer, Integer, Integer> CONTROL_AF_TRIGGER = new Key<>(android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER, com.tellatec.smartglass.core.camera.CaptureRequest.CONTROL_AF_TRIGGER, Integer.class);
    public static final Key<Float, Float, Float> LENS_FOCUS_DISTANCE = new Key<>(android.hardware.camera2.CaptureRequest.LENS_FOCUS_DISTANCE, com.tellatec.smartglass.core.camera.CaptureRequest.LENS_FOCUS_DISTANCE, Float.class);
    public static final Key<Long, Long, Long> SENSOR_EXPOSURE_TIME = new Key<>(android.hardware.camera2.CaptureRequest.SENSOR_EXPOSURE_TIME, com.tellatec.smartglass.core.camera.CaptureRequest.SENSOR_EXPOSURE_TIME, Long.class);
    public static final Key<Long, Long, Long> SENSOR_FRAME_DURATION = new Key<>(android.hardware.camera2.CaptureRequest.SENSOR_FRAME_DURATION, com.tellatec.smartglass.core.camera.CaptureRequest.SENSOR_FRAME_DURATION, Long.class);
    /**
     * A gain multiplier, like CameraCharacteristics.SENSOR_MAX_GAIN. On a phone it becomes an ISO
     * value: gain times the lowest sensitivity of the camera.
     */
    public static final Key<Float, Integer, Float> SENSOR_SENSITIVITY = new Key<>(android.hardware.camera2.CaptureRequest.SENSOR_SENSITIVITY, com.tellatec.smartglass.core.camera.CaptureRequest.SENSOR_GAIN, Float.class, new KeyConverter.SensorSensitivityConverter());
    /**
     * Headset only. Values are android.graphics.ImageFormat constants.
     */
    public static final Key<Integer, Integer, Integer> FORMAT = new Key<>(null, com.tellatec.smartglass.core.camera.CaptureRequest.FORMAT, Integer.class, new KeyConverter.FormatConverter());
    /**
     * On a headset the crop region is stored as SCALER_ZOOM and SCALER_OFFSET, which only the
     * request implementations use.
     */
    public static final Key<Rect, Rect, Pair<Float, Point>> SCALER_CROP_REGION = new Key<>(android.hardware.camera2.CaptureRequest.SCALER_CROP_REGION, null, Rect.class, new KeyConverter.CropRegionConverter());
    protected static final Key<Float, Float, Float> SCALER_ZOOM = new Key<>(com.tellatec.smartglass.core.camera.CaptureRequest.SCALER_ZOOM);
    protected static final Key<Point, Point, Point> SCALER_OFFSET = new Key<>(com.tellatec.smartglass.core.camera.CaptureRequest.SCALER_OFFSET);

    static {
        SCALER_ZOOM.setUnlisted();
        SCALER_OFFSET.setUnlisted();
    }
}
