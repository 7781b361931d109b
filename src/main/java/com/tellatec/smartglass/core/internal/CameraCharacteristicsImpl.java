/*
 * Exposes the fixed capabilities of one camera, all read once from a protocol Bag in the
 * constructor. General values sit in a TypedBundle, and stream configurations are grouped by pixel
 * format in the nested StreamsInfo. The request and result key names the camera supports are
 * resolved to Key constants through the name tables of CameraCaptureRequest and
 * CameraCaptureResult, and names that match no constant are dropped.
 * SCALER_STREAM_CONFIGURATION_MAP is answered by StreamsInfo rather than the bundle.
 */
package com.tellatec.smartglass.core.internal;

import android.graphics.Point;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class CameraCharacteristicsImpl extends CameraCharacteristics {

    private static final Map<String, Key<?>> KEYS;

    static {
        // Same reflection scan as the request and result classes, applied to the Key fields of
        // CameraCharacteristics.
        KEYS = new HashMap<>();
        for (Field f : CameraCharacteristics.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != Key.class)
                continue;
            try {
                Key<?> k = (Key<?>) f.get(null);
                KEYS.put(k.getName(), k);
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    @Nullable
    private static Key<?> getKeyByName(@NonNull String key) {
        return KEYS.get(key);
    }

    /**
     * Maps each pixel format to its sizes and minimum frame durations, listed in the order the bag
     * gives them. Sizes are looked up under the default format when none is passed.
     */
    private static final class StreamsInfo extends StreamConfigurationMap {
        private static class FrameInfo {
            final Point size;
            /**
             * Filled from the CAMERA_STREAM_MAX_RATE field of each stream entry.
             */
            final long minDuration;

            FrameInfo(@NonNull Point size, long minDuration) {
                this.size = size;
                this.minDuration = minDuration;
            }
        }

        private final SparseArray<List<FrameInfo>> mConfigs = new SparseArray<>();
        private final int mDefaultFormat;

        StreamsInfo(@NonNull Bag bag) {
            for (Bag stream : bag.<Bag>getAll(Bag.Key.CAMERA_STREAM_INFO)) {
                Integer format = stream.get(Bag.Key.CAMERA_STREAM_FORMAT);
                Point size = stream.get(Bag.Key.CAMERA_STREAM_SIZE);
                Long minDuration = stream.get(Bag.Key.CAMERA_STREAM_MAX_RATE);
                // A stream entry missing any of format, size or rate is skipped entirely rather
                // than stored partly.
                if (format == null || size == null || minDuration == null)
                    continue;
                List<FrameInfo> sizes = mConfigs.get(format);
                if (sizes == null) {
                    sizes = new ArrayList<>();
                    mConfigs.put(format, sizes);
                }
                // Duplicate sizes within one format are all kept, and getMinFrameDuration returns
                // the duration of the first one.
                sizes.add(new FrameInfo(size, minDuration));
            }
            // Defaults to -1 when absent. In that case the default-format overloads return no
            // sizes, and getMinFrameDuration throws unless -1 was itself listed as a format.
            mDefaultFormat = bag.get(Bag.Key.CAMERA_DEFAULT_FORMAT, -1);
        }

        @Override
        @NonNull
        public int[] getFormats() {
            int[] formats = new int[mConfigs.size()];
            for (int i = 0, j = 0; i < mConfigs.size(); ++i, ++j) {
                formats[j] = mConfigs.keyAt(i);
            }
            // Callers get formats in ascending order, e.g. keys 35 and 17 come back as [17, 35].
            Arrays.sort(formats);
            return formats;
        }

        @Override
        public boolean hasFormat(int format) {
            return mConfigs.indexOfKey(format) >= 0;
        }

        @Override
        @NonNull
        public Point[] getSizes() {
            return getSizes(mDefaultFormat);
        }

        @Override
        @NonNull
        public Point[] getSizes(int format) {
            // An unknown format yields an empty array rather than null or an exception.
            List<FrameInfo> sizes = mConfigs.get(format);
            if (sizes == null)
                return new Point[0];
            Point[] out = new Point[sizes.size()];
            int i = 0;
            for (FrameInfo info : sizes) {
                // Each Point is a fresh copy, so callers cannot alter the stored sizes.
                out[i++] = new Point(info.size);
            }
            return out;
        }

        @Override
        public long getMinFrameDuration(@NonNull Point size) {
            return getMinFrameDuration(mDefaultFormat, size);
        }

        @Override
        public long getMinFrameDuration(int format, @NonNull Point size) {
            // A null size fails here with NullPointerException before any lookup.
            Objects.requireNonNull(size);
            List<FrameInfo> sizes = mConfigs.get(format);
            if (sizes == null)
                throw new IllegalArgumentException("unsupported format: " + format);
            // Sizes match by Point.equals, so width and height must both be exact. For example, a
            // format offering 1920x1080 and 1280x720 throws when asked for 640x480.
            for (FrameInfo info : sizes) {
                if (info.size.equals(size))
                    return info.minDuration;
            }
            throw new IllegalArgumentException("unsupported size: " + size);
        }
    }

    private final TypedBundle mBundle;
    private final StreamsInfo mStreamsInfo;
    private final List<CaptureRequest.Key<?>> mRequestKeys;
    private final List<CaptureResult.Key<?>> mResultKeys;

    CameraCharacteristicsImpl(@NonNull Bag c) {
        mBundle = new TypedBundle(c, Bag.Key.CAMERA_CHARACTERISTICS);
        mStreamsInfo = new StreamsInfo(c);
        List<String> requestKeys = c.getAll(Bag.Key.CAMERA_REQUEST_KEY);
        mRequestKeys = new ArrayList<>(requestKeys.size());
        // Names that match no CaptureRequest key are dropped, so the list may be shorter than the
        // bag's list.
        for (String key : requestKeys) {
            CaptureRequest.Key<?> k = CameraCaptureRequest.getKeyByName(key);
            if (k != null)
                mRequestKeys.add(k);
        }
        List<String> resultKeys = c.getAll(Bag.Key.CAMERA_RESULT_KEY);
        mResultKeys = new ArrayList<>(resultKeys.size());
        // Likewise, result key names unknown to CameraCaptureResult are left out.
        for (String key : resultKeys) {
            CaptureResult.Key<?> k = CameraCaptureResult.getKeyByName(key);
            if (k != null)
                mResultKeys.add(k);
        }
    }

    @Override
    public <T> T get(@NonNull Key<T> key) {
        // The map is held outside the bundle, so it is returned directly and cast to the caller's
        // type.
        if (key == SCALER_STREAM_CONFIGURATION_MAP) {
            //noinspection unchecked
            return (T) mStreamsInfo;
        } else {
            return mBundle.get(key);
        }
    }

    @NonNull
    @Override
    public List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        // The view is read-only but backed by the internal list, which nothing changes after
        // construction.
        return Collections.unmodifiableList(mRequestKeys);
    }

    @NonNull
    @Override
    public List<CaptureResult.Key<?>> getAvailableCaptureResultKeys() {
        return Collections.unmodifiableList(mResultKeys);
    }

    @Override
    @NonNull
    public List<Key<?>> getKeys() {
        ArrayList<Key<?>> result = new ArrayList<>();
        for (String key : mBundle.keySet()) {
            Key<?> k = getKeyByName(key);
            if (k != null)
                result.add(k);
        }
        // Appended unconditionally, since StreamsInfo is always built, even when the bag lists no
        // streams.
        result.add(SCALER_STREAM_CONFIGURATION_MAP);
        return Collections.unmodifiableList(result);
    }

    @Override
    public boolean containsKey(@NonNull Key<?> key) {
        // Like get and getKeys, the stream configuration map is always there.
        return key == SCALER_STREAM_CONFIGURATION_MAP || mBundle.containsKey(key);
    }
}
