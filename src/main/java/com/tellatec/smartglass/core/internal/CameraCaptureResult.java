/*
 * Holds the metadata the camera reports for one captured frame, together with the request that
 * produced it. The constructor reads the sequence id and frame number from the result Bag, falling
 * back to -1 when either is absent. It wraps the result bundle in a TypedBundle and turns each
 * CAMERA_BARCODE sub-bag into a BarcodeImpl. POSTPROCESS_BARCODES is answered from that barcode
 * array rather than the bundle, consistently in get, getKeys and containsKey. Other keys go to the
 * bundle, and their names are mapped back to Key constants through a reflection-built table.
 */
package com.tellatec.smartglass.core.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.camera.Barcode;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CameraCaptureResult extends CaptureResult {

    private static final Map<String, Key<?>> KEYS;

    static {
        // Maps each name to the static Key field of CaptureResult bearing it. Fields that cannot
        // be read are skipped, and a later field with the same name replaces an earlier one.
        KEYS = new HashMap<>();
        for (Field f : CaptureResult.class.getDeclaredFields()) {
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
    static Key<?> getKeyByName(@NonNull String key) {
        return KEYS.get(key);
    }

    @NonNull
    private final TypedBundle mBundle;
    @NonNull
    private final CaptureRequest mRequest;
    private final int mSequenceId;
    private final long mFrameNumber;
    /**
     * Null when the result bag has no CAMERA_BARCODE entry. get, getKeys and containsKey all treat
     * that as the barcode key being absent.
     */
    @Nullable
    private final Barcode[] mBarcodes;

    CameraCaptureResult(@NonNull CaptureRequest request, @NonNull Bag result) {
        mRequest = request;
        mSequenceId = result.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
        mFrameNumber = result.get(Bag.Key.CAMERA_FRAME_NUMBER, -1L);
        mBundle = new TypedBundle(result, Bag.Key.CAMERA_RESULT_BUNDLE);
        if (result.contains(Bag.Key.CAMERA_BARCODE)) {
            List<Bag> barcodes = result.getAll(Bag.Key.CAMERA_BARCODE);
            mBarcodes = new Barcode[barcodes.size()];
            // Barcodes keep the order in which the bag lists them.
            for (int i = 0; i < mBarcodes.length; ++i) {
                mBarcodes[i] = new BarcodeImpl(barcodes.get(i));
            }
        } else {
            mBarcodes = null;
        }
    }

    @Override
    @NonNull
    public CaptureRequest getRequest() {
        return mRequest;
    }

    @Override
    public int getSequenceId() {
        return mSequenceId;
    }

    @Override
    public long getFrameNumber() {
        return mFrameNumber;
    }

    @Override
    @NonNull
    public String toString() {
        return "CaptureResult(seqId=" + mSequenceId + " frame=" + mFrameNumber + " req=" + mRequest + ")";
    }

    @Override
    public <T> T get(@NonNull Key<T> key) {
        // Compared by identity, which works because keys are the shared static constants. For this
        // key, get returns null when the frame carried no barcodes.
        if (key == POSTPROCESS_BARCODES) {
            //noinspection unchecked
            return (T) mBarcodes;
        } else {
            return mBundle.get(key);
        }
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
        // The barcode key is not stored in the bundle, so it is added here by hand, and only when
        // barcodes exist.
        if (mBarcodes != null)
            result.add(POSTPROCESS_BARCODES);
        return Collections.unmodifiableList(result);
    }

    @Override
    public boolean containsKey(@NonNull Key<?> key) {
        if (key == POSTPROCESS_BARCODES) {
            return (mBarcodes != null);
        } else {
            return mBundle.containsKey(key);
        }
    }
}
