/*
 * Adapts a Tellatec core CaptureRequest to the library's CaptureRequest type and builds such
 * requests through the nested Builder. The core request stores zoom and offset as separate keys.
 * Reads, presence checks and key listings turn that pair into SCALER_CROP_REGION, while
 * Builder.set splits a crop rectangle back into the two keys through that key's converter. Callers
 * cannot read or write zoom or offset directly. Builder.build places the wrapper in the core
 * request's tag, which fromTellatec reads back.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps an Tellatec core CaptureRequest. That request has no crop region, so SCALER_CROP_REGION is
 * emulated from the separate zoom and offset keys.
 */
final class CaptureRequestImplTellatec extends CaptureRequestImplAbstr {

    @NonNull
    private com.tellatec.smartglass.core.camera.CaptureRequest mRequestTellatec;

    /**
     * Values Builder.set substitutes when given null for these keys; the zoom entry of 1 and the
     * offset entry of the origin point also form the crop region written when the crop region is
     * set to null.
     */
    private static final Map<Key<?, ?, ?>, Object> TELLATEC_DEFAULTS = new HashMap<>();

    static {
        TELLATEC_DEFAULTS.put(CaptureRequest.CONTROL_AE_MODE, 0);
        TELLATEC_DEFAULTS.put(CaptureRequest.CONTROL_AF_MODE, 0);
        TELLATEC_DEFAULTS.put(CaptureRequest.CONTROL_AF_TRIGGER, 0);
        TELLATEC_DEFAULTS.put(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        TELLATEC_DEFAULTS.put(CaptureRequest.SENSOR_SENSITIVITY, 1f);
        TELLATEC_DEFAULTS.put(FORMAT, ImageFormat.JPEG);
        TELLATEC_DEFAULTS.put(CaptureRequestImplAbstr.SCALER_ZOOM, 1f);
        TELLATEC_DEFAULTS.put(CaptureRequestImplAbstr.SCALER_OFFSET, new Point(0, 0));
    }

    private CaptureRequestImplTellatec() {
        super(ImplementationProvider.TELLATEC);
    }

    /**
     * Called only from Builder.build, right after the private constructor.
     */
    private void setRequest(@NonNull com.tellatec.smartglass.core.camera.CaptureRequest request) {
        mRequestTellatec = request;
    }

    @Nullable
    static CaptureRequestImplAbstr fromTellatec(@NonNull com.tellatec.smartglass.core.camera.CaptureRequest request) {
        Object impl = request.getTag();
        if (impl instanceof CaptureRequestImplTellatec) {
            return (CaptureRequestImplAbstr) impl;
        } else {
            Log.e("TellatecCompatibility", "Not a Tellatec CaptureRequest implementation: " + request);
            return null;
        }
    }

    @NonNull
    com.tellatec.smartglass.core.camera.CaptureRequest getRequest() {
        return mRequestTellatec;
    }

    @NonNull
    @Override
    public List<Key<?, ?, ?>> getKeys() {
        List<Key<?, ?, ?>> keys = new ArrayList<>();
        boolean hasScaler = false;
        for (com.tellatec.smartglass.core.camera.CaptureRequest.Key<?> tellatecKey : mRequestTellatec.getKeys()) {
            Key<?, ?, ?> key = getKeyByTellatecName(tellatecKey.getName());
            if (key != null) {
                if (key == SCALER_ZOOM || key == SCALER_OFFSET)
                    hasScaler = true;
                else if (!key.isUnlisted())
                    keys.add(key);
            } else {
                Log.d("TellatecCompatibility", "Unknown Tellatec CaptureRequest key: " + tellatecKey.getName());
            }
        }
        if (hasScaler)
            keys.add(SCALER_CROP_REGION);
        return Collections.unmodifiableList(keys);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, TA, TI> T get(@NonNull Key<T, TA, TI> key) {
        if (key == null) {
            throw new IllegalArgumentException("Lookup key may not be 'null'.");
        } else if (key == SCALER_ZOOM || key == SCALER_OFFSET) {
            throw new IllegalArgumentException("Invalid key");
        } else {
            return getImpl(key);
        }
    }

    @SuppressWarnings("unchecked")
    private <T, TA, TI> T getImpl(@NonNull Key<T, TA, TI> key) {
        if (key == SCALER_CROP_REGION) {
            Pair<Float, Point> rawValue = new Pair<>(
                    getImpl(SCALER_ZOOM),
                    getImpl(SCALER_OFFSET)
            );
            return (T) SCALER_CROP_REGION.getConverter().convertITellatecToE(rawValue, mChars, this, null);
        } else {
            com.tellatec.smartglass.core.camera.CaptureRequest.Key ikey = key.toTellatecKey();
            if (ikey != null) {
                return key.getConverter().convertITellatecToE(mRequestTellatec.get(key.toTellatecKey()), mChars, this, null);
            } else
                throw new IllegalArgumentException("Lookup key not supported by Tellatec camera: " + key.getName());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, TA, TI> boolean containsKey(@NonNull Key<T, TA, TI> key) {
        if (key == null)
            throw new IllegalArgumentException("Lookup key may not be 'null'.");
        else if (key == SCALER_ZOOM || key == SCALER_OFFSET)
            throw new IllegalArgumentException("Invalid key");
        else {
            return containsKeyImpl(key);
        }
    }

    @SuppressWarnings("unchecked")
    private <T, TA, TI> boolean containsKeyImpl(@NonNull Key<T, TA, TI> key) {
        if (key == SCALER_CROP_REGION) {
            return (containsKeyImpl(SCALER_ZOOM) || containsKeyImpl(SCALER_OFFSET));
        } else {
            com.tellatec.smartglass.core.camera.CaptureRequest.Key ikey = key.toTellatecKey();
            if (ikey != null)
                return mRequestTellatec.containsKey(key.toTellatecKey());
            else
                throw new IllegalArgumentException("Lookup key not supported by Tellatec camera: " + key.getName());
        }
    }

    @Override
    public boolean isReprocess() {
        if (mRequestTellatec == null)
            throw new ImplementationException("Tellatec CaptureRequest is 'null', yet provider is set to 'TELLATEC'.");
        // Tellatec requests are never reprocess requests. The null check only guards against a
        // wrapper that was never given a request.
        return false;
    }

    /**
     * The caller's tag is kept apart from the core builder, because build uses the core builder's
     * tag for the wrapper.
     */
    static final class Builder extends CaptureRequest.Builder {

        private final com.tellatec.smartglass.core.camera.CaptureRequest.Builder mBuilderTellatec;
        private final CameraCharacteristics mChars;
        @Nullable
        private Object mTag;

        Builder(@NonNull final com.tellatec.smartglass.core.camera.CaptureRequest.Builder builder, @NonNull final CameraCharacteristics characteristics) {
            if (builder == null) {
                throw new IllegalArgumentException("'builder' may not be 'null'.");
            }
            mBuilderTellatec = builder;
            mChars = characteristics;
            mTag = null;
        }

        @Override
        public void addTarget(@NonNull Surface outputTarget) {
            mBuilderTellatec.addTarget(outputTarget);
        }

        @Override
        public void removeTarget(@NonNull Surface outputTarget) {
            mBuilderTellatec.removeTarget(outputTarget);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T, TA, TI> T get(@NonNull Key<T, TA, TI> key) {
            if (key == null) {
                throw new IllegalArgumentException("'key' may not be 'null'.");
            }
            if (key == CaptureRequestImplAbstr.SCALER_ZOOM || key == CaptureRequestImplAbstr.SCALER_OFFSET) {
                throw new IllegalArgumentException("Invalid key");
            } else {
                return getImpl(key);
            }
        }

        @SuppressWarnings("unchecked")
        private <T, TA, TI> T getImpl(@NonNull Key<T, TA, TI> key) {
            if (key == SCALER_CROP_REGION) {
                Pair<Float, Point> rawValue = new Pair<>(
                        getImpl(SCALER_ZOOM),
                        getImpl(SCALER_OFFSET)
                );
                return (T) SCALER_CROP_REGION.getConverter().convertITellatecToE(rawValue, mChars, null, null);
            } else {
                return key.getConverter().convertITellatecToE(mBuilderTellatec.get(key.toTellatecKey()), mChars, null, null);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T, TA, TI> void set(@NonNull Key<T, TA, TI> key, T value) {
            Pair<Float, Point> rawValue;
            if (key == null) {
                throw new IllegalArgumentException("'key' may not be 'null'.");
            }
            if (key == SCALER_CROP_REGION) {
                if (value == null) {
                    rawValue = new Pair<>(
                            (Float) TELLATEC_DEFAULTS.get(SCALER_ZOOM),
                            (Point) TELLATEC_DEFAULTS.get(SCALER_OFFSET)
                    );
                } else {
                    rawValue = SCALER_CROP_REGION.getConverter().convertEtoITellatec((Rect) value, mChars, null, null);
                }
                mBuilderTellatec.set(SCALER_ZOOM.toTellatecKey(), rawValue.first);
                mBuilderTellatec.set(SCALER_OFFSET.toTellatecKey(), rawValue.second);
            } else {
                com.tellatec.smartglass.core.camera.CaptureRequest.Key<TI> ikey = key.toTellatecKey();
                if (ikey != null) {
                    // Null is replaced by a default and set again. The minimum exposure time and
                    // maximum frame duration come from the characteristics; other keys come from
                    // TELLATEC_DEFAULTS. Without a default the key is cleared.
                    if (value == null) {
                        Object def = key == SENSOR_EXPOSURE_TIME ? mChars.get(CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME)
                                : key == SENSOR_FRAME_DURATION ? mChars.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION)
                                : TELLATEC_DEFAULTS.get(key);
                        // For example, set(CONTROL_AE_MODE, null) finds the default 0 and calls
                        // set(CONTROL_AE_MODE, 0), which then takes the non-null branch. Zoom and
                        // offset also have defaults, so a null for them reaches the non-null
                        // branch and is refused there.
                        if (def == null)
                            mBuilderTellatec.set(ikey, null);
                        else
                            set(key, (T) def);
                    } else {
                        // Zoom and offset are refused only after the null branch, so
                        // SCALER_CROP_REGION is the only path that writes them.
                        if (key == SCALER_ZOOM || key == SCALER_OFFSET)
                            throw new IllegalArgumentException("Invalid key");
                        mBuilderTellatec.set(key.toTellatecKey(), key.getConverter().convertEtoITellatec(value, mChars, null, null));
                        Log.d("TellatecCompatibility", "Setting " + key.toTellatecKey() + " to " + key.getConverter().convertEtoITellatec(value, mChars, null, null));
                    }
                } else {
                    throw new IllegalArgumentException("Unsupported CaptureRequest key: " + key.getName());
                }
            }
        }

        @Override
        public void setTag(@Nullable Object tag) {
            mTag = tag;
        }

        @NonNull
        @Override
        public CaptureRequest build() {
            CaptureRequestImplTellatec request = new CaptureRequestImplTellatec();
            // The tag must be set before build so the built core request carries this wrapper,
            // which fromTellatec reads back.
            mBuilderTellatec.setTag(request);
            request.setRequest(mBuilderTellatec.build());
            request.setTag(mTag);
            request.setCharacteristics(mChars);
            return request;
        }

    }

}
