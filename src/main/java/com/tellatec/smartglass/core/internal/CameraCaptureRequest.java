/*
 * Implements a capture request whose settings live in a TypedBundle seeded from a protocol Bag,
 * alongside a list of output surfaces and an opaque tag. A static table built by reflection maps
 * key names to CaptureRequest.Key constants, so names read back from the bundle can be turned into
 * keys again. The nested Builder edits a private working request in place. Its build method
 * returns a new request made from that working request, with its own target list. getBag turns a
 * request back into a Bag by replacing each target surface with its index among the capture
 * session's outputs.
 */
package com.tellatec.smartglass.core.internal;

import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CameraCaptureRequest extends CaptureRequest {

    private static final Map<String, Key<?>> KEYS;

    static {
        // Holds one entry per static field of CaptureRequest whose declared type is exactly Key.
        // Fields that throw IllegalAccessException are skipped silently. If two fields share a
        // name, the one read later replaces the earlier one.
        KEYS = new HashMap<>();
        for (Field f : CaptureRequest.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != Key.class)
                continue;
            try {
                Key<?> k = (Key<?>) f.get(null);
                KEYS.put(k.getName(), k);
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    /**
     * Returns null for a name that matches no Key constant, and callers drop such names.
     */
    @Nullable
    static Key<?> getKeyByName(@NonNull String key) {
        return KEYS.get(key);
    }

    static final class Builder extends CaptureRequest.Builder {
        private final CameraCaptureRequest mRequest;

        Builder(@NonNull Bag bag) {
            mRequest = new CameraCaptureRequest(bag);
        }

        @Override
        public void addTarget(@NonNull Surface outputTarget) {
            // The contains check keeps the target list free of duplicates, so removeTarget's
            // single remove takes the surface out completely.
            if (!mRequest.mTargets.contains(outputTarget))
                mRequest.mTargets.add(outputTarget);
        }

        @Override
        public void removeTarget(@NonNull Surface outputTarget) {
            mRequest.mTargets.remove(outputTarget);
        }

        @Override
        public <T> T get(@NonNull CaptureRequest.Key<T> key) {
            return mRequest.get(key);
        }

        @Override
        public <T> void set(@NonNull CaptureRequest.Key<T> key, @Nullable T value) {
            mRequest.set(key, value);
        }

        @Override
        public void setTag(@Nullable Object tag) {
            mRequest.mTag = tag;
        }

        @Override
        public CameraCaptureRequest build() {
            // Each call yields a separate request, so later edits to the builder's targets or tag
            // do not reach requests that were already built.
            return new CameraCaptureRequest(mRequest);
        }
    }

    private final List<Surface> mTargets;
    private final TypedBundle mBundle;
    private Object mTag;

    private CameraCaptureRequest(@NonNull Bag bag) {
        mTargets = new ArrayList<>();
        mBundle = new TypedBundle(bag, Bag.Key.CAMERA_REQUEST_BUNDLE);
        mTag = null;
    }

    private CameraCaptureRequest(@NonNull CameraCaptureRequest other) {
        mTargets = new ArrayList<>(other.mTargets);
        mBundle = new TypedBundle(other.mBundle);
        mTag = other.getTag();
    }

    /**
     * Each target becomes its index in outputs, in the order targets were added. For example, with
     * outputs [A, B] and targets [B], one CAMERA_OUTPUT_ID of 1 is appended. Any target missing
     * from outputs throws IllegalArgumentException before the bundle is added.
     */
    @NonNull
    Bag getBag(@NonNull List<Surface> outputs) {
        Bag bag = new Bag();
        for (Surface target : mTargets) {
            int id = outputs.indexOf(target);
            if (id < 0)
                throw new IllegalArgumentException("Target is not configured as output of the capture session");
            bag.append(Bag.Key.CAMERA_OUTPUT_ID, id);
        }
        bag.put(Bag.Key.CAMERA_REQUEST_BUNDLE, mBundle.getBundle());
        return bag;
    }

    @Override
    public <T> T get(@NonNull Key<T> key) {
        return mBundle.get(key);
    }

    private <T> void set(@NonNull Key<T> key, @Nullable T value) {
        mBundle.put(key, value);
    }

    @Override
    @NonNull
    public List<Key<?>> getKeys() {
        ArrayList<Key<?>> result = new ArrayList<>();
        // Bundle names with no matching Key constant are left out, so the list can be shorter than
        // the bundle's key set.
        for (String key : mBundle.keySet()) {
            Key<?> k = getKeyByName(key);
            if (k != null)
                result.add(k);
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public boolean containsKey(@NonNull Key<?> key) {
        return mBundle.containsKey(key);
    }

    @Override
    @Nullable
    public Object getTag() {
        return mTag;
    }
}
