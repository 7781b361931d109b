/*
 * Wraps an Android Bundle keyed by string names so that camera characteristic, capture request,
 * capture result and interaction-rule keys can store and read values by their declared Java type.
 * put picks the Bundle setter from the value's runtime class, and get picks the getter from the
 * requested class. Both cover boxed primitives, String, Parcelable and arrays of primitives,
 * String and Parcelable, and throw UnsupportedOperationException for any other type. The typed-key
 * overloads forward key.getName(), plus key.getType() for reads, so a value written with one key
 * family can be read with another that uses the same name.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Bundle;
import android.os.Parcelable;

import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.lang.reflect.Array;
import java.util.Set;

public class TypedBundle {
    private final Bundle mBundle;

    public TypedBundle() {
        mBundle = new Bundle();
    }

    /**
     * Uses the bag's Bundle itself rather than a copy, so writes here change that bag's contents;
     * a missing entry gives a fresh empty Bundle.
     */
    public TypedBundle(Bag request, Bag.Key containerKey) {
        Bundle bndl = request.get(containerKey);
        mBundle = bndl != null ? bndl : new Bundle();
    }

    public TypedBundle(TypedBundle obj) {
        // Bundle's copy constructor copies the mappings shallowly, so later puts or removes do not
        // affect obj, but mutable values such as arrays stay shared.
        mBundle = new Bundle(obj.getBundle());
    }

    /**
     * Returns the live Bundle, so changes to it show up in this wrapper.
     */
    public Bundle getBundle() {
        return mBundle;
    }

    public boolean isEmpty() {
        return mBundle.isEmpty();
    }

    public Set<String> keySet() {
        return mBundle.keySet();
    }

    private boolean containsKey(String key) {
        return mBundle.containsKey(key);
    }

    public <T> boolean containsKey(CameraCharacteristics.Key<T> key) {
        return containsKey(key.getName());
    }

    public <T> boolean containsKey(CaptureRequest.Key<T> key) {
        return containsKey(key.getName());
    }

    public <T> boolean containsKey(CaptureResult.Key<T> key) {
        return containsKey(key.getName());
    }

    public <T> boolean containsKey(InteractionRule.Key<T> key) {
        return containsKey(key.getName());
    }

    public <T> void put(String key, T value) {
        // A null value removes the key, so a later get returns null and the defaulted getters
        // return their default.
        if (value == null) {
            mBundle.remove(key);
            return;
        }

        Class type = value.getClass();
        // For example put("x", 3) autoboxes to Integer and goes to putInt, new float[]{1f} goes to
        // putFloatArray, and a List reaches the final UnsupportedOperationException.
        if (type == boolean.class || type == Boolean.class)
            mBundle.putBoolean(key, (Boolean) value);
        else if (type == int.class || type == Integer.class)
            mBundle.putInt(key, (Integer) value);
        else if (type == long.class || type == Long.class)
            mBundle.putLong(key, (Long) value);
        else if (type == float.class || type == Float.class)
            mBundle.putFloat(key, (Float) value);
        else if (type == double.class || type == Double.class)
            mBundle.putDouble(key, (Double) value);
        else if (type == String.class)
            mBundle.putString(key, (String) value);
        else if (Parcelable.class.isAssignableFrom(type))
            mBundle.putParcelable(key, (Parcelable) value);

        else if (type.isArray() && type.getComponentType() == boolean.class)
            mBundle.putBooleanArray(key, (boolean[]) value);
        else if (type.isArray() && type.getComponentType() == int.class)
            mBundle.putIntArray(key, (int[]) value);
        else if (type.isArray() && type.getComponentType() == long.class)
            mBundle.putLongArray(key, (long[]) value);
        else if (type.isArray() && type.getComponentType() == float.class)
            mBundle.putFloatArray(key, (float[]) value);
        else if (type.isArray() && type.getComponentType() == double.class)
            mBundle.putDoubleArray(key, (double[]) value);
        else if (type.isArray() && type.getComponentType() == String.class)
            mBundle.putStringArray(key, (String[]) value);
        else if (type.isArray() && type.getComponentType() != null &&
                 Parcelable.class.isAssignableFrom(type.getComponentType()))
            mBundle.putParcelableArray(key, (Parcelable[]) value);

        else
            throw new UnsupportedOperationException("Unsupported key type: " + type);
    }

    public <T> void put(CameraCharacteristics.Key<T> key, T value) {
        put(key.getName(), value);
    }

    public <T> void put(CaptureRequest.Key<T> key, T value) {
        put(key.getName(), value);
    }

    public <T> void put(CaptureResult.Key<T> key, T value) {
        put(key.getName(), value);
    }

    public <T> void put(InteractionRule.Key<T> key, T value) {
        put(key.getName(), value);
    }

    public <T> T get(String key, Class<T> type) {
        // Absent keys return null before any getter runs, so a missing primitive never comes back
        // as Bundle's 0 or false default.
        if (!mBundle.containsKey(key))
            return null;

        // Both the primitive and the boxed class are accepted because a key's declared type may be
        // either.
        if (type == boolean.class || type == Boolean.class)
            return (T) Boolean.valueOf(mBundle.getBoolean(key));
        if (type == int.class || type == Integer.class)
            return (T) Integer.valueOf(mBundle.getInt(key));
        if (type == long.class || type == Long.class)
            return (T) Long.valueOf(mBundle.getLong(key));
        if (type == float.class || type == Float.class)
            return (T) Float.valueOf(mBundle.getFloat(key));
        if (type == double.class || type == Double.class)
            return (T) Double.valueOf(mBundle.getDouble(key));
        if (type == String.class)
            return (T) mBundle.getString(key);
        // Any Parcelable subtype is read with getParcelable and returned as the requested type.
        if (Parcelable.class.isAssignableFrom(type))
            return mBundle.getParcelable(key);

        if (type.isArray() && type.getComponentType() == boolean.class)
            return (T) mBundle.getBooleanArray(key);
        if (type.isArray() && type.getComponentType() == int.class)
            return (T) mBundle.getIntArray(key);
        if (type.isArray() && type.getComponentType() == long.class)
            return (T) mBundle.getLongArray(key);
        if (type.isArray() && type.getComponentType() == float.class)
            return (T) mBundle.getFloatArray(key);
        if (type.isArray() && type.getComponentType() == double.class)
            return (T) mBundle.getDoubleArray(key);
        if (type.isArray() && type.getComponentType() == String.class)
            return (T) mBundle.getStringArray(key);
        if (type.isArray() && type.getComponentType() != null &&
            Parcelable.class.isAssignableFrom(type.getComponentType())) {
            // The Bundle hands back a Parcelable[], which cannot be cast to a subtype array such
            // as Rect[]. The elements are therefore copied into a new array of the requested
            // component type, so two stored Rects become a new Rect[2]. An element of another
            // class makes arraycopy throw ArrayStoreException.
            Parcelable[] a = mBundle.getParcelableArray(key);
            if (a == null)
                return null;
            Object cpy = Array.newInstance(type.getComponentType(), a.length);
            System.arraycopy(a, 0, cpy, 0, a.length);
            return (T) cpy;
        }

        throw new UnsupportedOperationException("Unsupported key type: " + type);
    }

    public <T> T get(CameraCharacteristics.Key<T> key) {
        return get(key.getName(), key.getType());
    }

    /**
     * The default applies only when nothing is stored under the name; a stored value always wins.
     */
    public <T> T get(CameraCharacteristics.Key<T> key, T defaultValue) {
        T o = get(key.getName(), key.getType());
        return o != null ? o : defaultValue;
    }

    public <T> T get(CaptureRequest.Key<T> key) {
        return get(key.getName(), key.getType());
    }

    public <T> T get(CaptureRequest.Key<T> key, T defaultValue) {
        T o = get(key.getName(), key.getType());
        return o != null ? o : defaultValue;
    }

    public <T> T get(CaptureResult.Key<T> key) {
        return get(key.getName(), key.getType());
    }

    public <T> T get(CaptureResult.Key<T> key, T defaultValue) {
        T o = get(key.getName(), key.getType());
        return o != null ? o : defaultValue;
    }

    public <T> T get(InteractionRule.Key<T> key) {
        return get(key.getName(), key.getType());
    }

    public <T> T get(InteractionRule.Key<T> key, T defaultValue) {
        T o = get(key.getName(), key.getType());
        return o != null ? o : defaultValue;
    }
}
