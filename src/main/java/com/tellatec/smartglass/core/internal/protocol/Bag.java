/*
 * Holds typed values under enum keys and serializes them into a flat parcel format for binder
 * transport. Each key's declared class limits what put, append and extend accept, and it also
 * selects how writeToParcel and readFromParcel encode the value, so the type branches of those two
 * methods must stay in step. On the wire a bag is an item count followed by one record per value:
 * the key's ordinal, a byte length, then the payload. The length lets a reader skip records whose
 * key index it does not know, or whose payload it did not fully consume. The error helpers read
 * the ERROR and ERROR_MESSAGE keys to report the status of a transaction.
 */
package com.tellatec.smartglass.core.internal.protocol;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Parcelable container of typed values, keyed by {@link Key}. A key may hold several values.
 *
 * <p>Following Java types are written directly to the parcel:
 *
 * <ul>
 *     <li>{@link Boolean} (Java <code>boolean</code>)</li>
 *     <li>{@link Integer} (Java <code>int</code>)</li>
 *     <li>{@link Long} (Java <code>long</code>)</li>
 *     <li>{@link Float} (Java <code>float</code>)</li>
 *     <li>{@link Double} (Java <code>double</code>)</li>
 *     <li>{@link String}</li>
 *     <li><code>byte[]</code></li>
 *     <li>{@link android.os.IBinder}</li>
 *     <li>{@link android.graphics.Point}</li>
 * </ul>
 *
 * <p>Any other value type is written through its own {@link Parcelable} implementation
 * and read back through its <code>CREATOR</code> field.
 */
public class Bag implements Parcelable {

    /**
     * Each key's ordinal is its wire index, so adding keys anywhere but the end, or reordering
     * them, makes the two sides of a transaction disagree on which key a record carries.
     */
    public enum Key {
        ERROR(Integer.class),
        ERROR_MESSAGE(String.class),
        CLIENT(android.os.IBinder.class),
        VERSION(String.class),
        HEADSET_ID(String.class),
        DISPLAY_SURFACE(android.view.Surface.class),
        DISPLAY_WIDTH(Integer.class),
        DISPLAY_HEIGHT(Integer.class),
        DISPLAY_DENSITY(Integer.class),
        DISPLAY_CLOSE_REASON(Integer.class),
        CAMERA_INFO(Bag.class),
        CAMERA_ID(String.class),
        CAMERA_CHARACTERISTICS(Bundle.class),
        CAMERA_DEFAULT_FORMAT(Integer.class),
        CAMERA_REQUEST_KEY(String.class),
        CAMERA_RESULT_KEY(String.class),
        CAMERA_STREAM_INFO(Bag.class),
        CAMERA_STREAM_FORMAT(Integer.class),
        CAMERA_STREAM_SIZE(android.graphics.Point.class),
        CAMERA_STREAM_MAX_RATE(Long.class),
        CAMERA_TOKEN(android.os.IBinder.class),
        CAMERA_SESSION_TOKEN(android.os.IBinder.class),
        CAMERA_SEQUENCE_ID(Integer.class),
        CAMERA_ERROR(Integer.class),
        CAMERA_TEMPLATE_TYPE(Integer.class),
        CAMERA_OUTPUT(android.view.Surface.class),
        CAMERA_OUTPUT_ID(Integer.class),
        CAMERA_REQUEST(Bag.class),
        CAMERA_REQUEST_ID(Integer.class),
        CAMERA_REQUEST_BUNDLE(Bundle.class),
        CAMERA_NEED_CALLBACK(Boolean.class),
        CAMERA_TIMESTAMP(Long.class),
        CAMERA_FRAME_NUMBER(Long.class),
        CAMERA_RESULT_STATUS(Integer.class),
        CAMERA_RESULT_BUNDLE(Bundle.class),
        CAMERA_FRAME_DROPPED(Boolean.class),
        SENSOR_INFO(Bag.class),
        SENSOR_ID(Integer.class),
        SENSOR_TYPE(Integer.class),
        SENSOR_RATE(Integer.class),
        SENSOR_VALUE(Float.class),
        TOUCH_GESTURE(Integer.class),
        TOUCH_MOTION(android.view.MotionEvent.class),
        INTERACTION_MODE(Integer.class),
        TOUCHPAD_FLAGS(Integer.class),
        DISPLAY_TOKEN(android.os.IBinder.class),
        @Deprecated LICENSE(String.class),
        INTERACTION_RULE(Bag.class),
        INTERACTION_VIEWID(String.class),
        INTERACTION_VIEWREGEX(String.class),
        INTERACTION_RULE_BUNDLE(Bundle.class),
        INTERACTION_BOUNDS(android.graphics.Rect.class),
        VOICE_TOKEN(android.os.IBinder.class),
        VOICE_TEXT(String.class),
        VOICE_INDEX(Integer.class),
        VOICE_FLAGS(Integer.class),
        TORCH_MODE(Integer.class),
        LASER_MODE(Integer.class),
        CAMERA_SESSION_ERROR(Integer.class),
        GLOBAL_STATE(Integer.class),
        POCKET_ID(String.class),
        POCKET_SERIAL(String.class),
        HEADSET_SERIAL(String.class),
        BATTERY_LEVEL(Float.class),
        CAMERA_BARCODE(Bag.class),
        CAMERA_BARCODE_VALUE(String.class),
        CAMERA_BARCODE_FORMAT(String.class),
        CAMERA_BARCODE_POINT(android.graphics.Point.class),
        CAMERA_BARCODE_DATA(byte[].class);
        /**
         * Every value for this key must be assignable to this class, and the class also picks the
         * encoding branch in writeToParcel and readFromParcel; any type outside the directly
         * written list needs a public static CREATOR field.
         */
        public final Class<?> type;

        Key(Class<?> type) {
            this.type = type;
        }
    }

    /**
     * Null error code, !isError() == success.
     */
    public static final int ERROR_NONE = 0;
    /**
     * Generic error, use ERROR_MESSAGE for details.
     */
    public static final int ERROR_GENERIC = 1;
    /**
     * Headset disconnected error.
     */
    public static final int ERROR_DISCONNECTED = 2;
    /**
     * Session closed error.
     */
    public static final int ERROR_SESSION_CLOSED = 3;
    /**
     * Future API error, request requires a newer service version.
     */
    public static final int ERROR_FUTURE_API = 4;
    /**
     * Deprecated API error, request requires an older service version.
     */
    public static final int ERROR_DEPRECATED_API = 5;
    /**
     * API license error.
     */
    @Deprecated
    public static final int ERROR_INVALID_LICENSE = 6;
    /**
     * Resources exhausted error, use ERROR_MESSAGE for details.
     */
    public static final int ERROR_RESOURCES_EXHAUSTED = 7;

    /**
     * Values for each key are kept in insertion order, and EnumMap iterates keys by ordinal, so
     * toString and writeToParcel emit keys in declaration order; extend with no values can leave a
     * key mapped to an empty list.
     */
    private final Map<Key, List<Object>> mMap = new EnumMap<>(Key.class);

    /**
     * Total number of values across all keys, written first by writeToParcel as the record count;
     * every mutator adjusts it together with mMap.
     */
    private int mCount = 0;

    public Bag() {
    }

    /**
     * Builds an error reply; a null message leaves ERROR_MESSAGE absent, so getErrorMessage
     * returns null.
     */
    public Bag(int error, String message) {
        put(Key.ERROR, error);
        if (message != null)
            put(Key.ERROR_MESSAGE, message);
    }

    /**
     * Emptiness is checked as well, because extend with an empty list leaves the key mapped to an
     * empty list.
     */
    public boolean contains(Key key) {
        List<Object> list = mMap.get(key);
        return (list != null) && !list.isEmpty();
    }

    /**
     * Returns only the first value of a multi-value key, or null when the key is absent; the cast
     * is unchecked, so a wrong T shows up as ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Key key) {
        List<Object> list = mMap.get(key);
        if (list == null || list.isEmpty())
            return null;
        return (T) list.get(0);
    }

    /**
     * Falls back to dflt only when nothing is stored, since put, append and extend all reject a
     * null value.
     */
    public <T> T get(Key key, T dflt) {
        T v = get(key);
        if (v != null)
            return v;
        return dflt;
    }

    /**
     * Returns a read-only view backed by the live list, so later appends show through it; an
     * absent key yields an empty list rather than null.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getAll(Key key) {
        List<Object> list = mMap.get(key);
        if (list == null)
            return Collections.emptyList();
        return (List<T>) Collections.unmodifiableList(list);
    }

    /**
     * Replaces every value under the key with this one, and a null value fails at getClass() with
     * NullPointerException. Example: a key holding 3 values with mCount 5 drops mCount to 2, then
     * the add raises it to 3.
     */
    @SuppressWarnings("unchecked")
    public Bag put(Key key, Object value) {
        if (!key.type.isAssignableFrom(value.getClass()))
            throw new ClassCastException("Invalid value type for key " + key);
        List<Object> list = mMap.get(key);
        if (list == null) {
            list = new ArrayList<Object>(1);
            mMap.put(key, list);
        } else {
            mCount -= list.size();
            list.clear();
        }
        list.add(value);
        mCount++;
        return this;
    }

    /**
     * Adds the value after any existing ones, so get still returns the first value stored.
     */
    @SuppressWarnings("unchecked")
    public Bag append(Key key, Object value) {
        if (!key.type.isAssignableFrom(value.getClass()))
            throw new ClassCastException("Invalid value type for key " + key);
        List<Object> list = mMap.get(key);
        if (list == null) {
            list = new ArrayList<Object>();
            mMap.put(key, list);
        }
        list.add(value);
        mCount++;
        return this;
    }

    /**
     * Adds each value in list order, rejecting nulls explicitly and checking each value's class,
     * then raises mCount by the list size after the loop.
     */
    @SuppressWarnings("unchecked")
    public <T> Bag extend(Key key, List<T> values) {
        List<Object> list = mMap.get(key);
        if (list == null) {
            list = new ArrayList<Object>();
            mMap.put(key, list);
        }
        for (T value : values) {
            if (value == null)
                throw new NullPointerException("Attempt to add null value for key " + key);
            if (!key.type.isAssignableFrom(value.getClass()))
                throw new ClassCastException("Invalid value type for key " + key);
            list.add(value);
        }
        mCount += values.size();
        return this;
    }

    /**
     * Drops the key and subtracts its value count; removing an absent key changes nothing.
     */
    public Bag remove(Key key) {
        List<Object> vals = mMap.remove(key);
        if (vals != null)
            mCount -= vals.size();
        return this;
    }

    /**
     * Formats the bag as {KEY=value, ...}, printing a single value bare and several values as a
     * list, e.g. {ERROR=1, ERROR_MESSAGE=Disconnected}.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("{");
        boolean sep = false;
        for (Map.Entry<Key, List<Object>> e : mMap.entrySet()) {
            Key key = e.getKey();
            List<Object> vals = e.getValue();
            if (sep)
                s.append(", ");
            s.append(key);
            s.append('=');
            if (key.type == Bundle.class) {
                // Accessing the bundle unparcels it, so its contents get printed
                for (Object v : vals) {
                    Bundle b = (Bundle) v;
                    b.get("_dummy");
                }
            }
            if (vals.size() == 1)
                s.append(vals.get(0));
            else
                s.append(vals);
            sep = true;
        }
        return s.append("}").toString();
    }

    /**
     * Get transaction error
     */
    public int getError() {
        // An absent ERROR key reads as ERROR_NONE, so a bag without an error key counts as
        // success.
        return get(Key.ERROR, ERROR_NONE);
    }

    /**
     * Optional error message
     */
    public String getErrorMessage() {
        return get(Key.ERROR_MESSAGE);
    }

    /**
     * Transaction failed, see ERROR and ERROR_MESSAGE keys
     */
    public boolean isError() {
        return getError() != ERROR_NONE;
    }

    /**
     * A null source yields an empty bag instead of failing.
     */
    public static final Parcelable.Creator<Bag> CREATOR = new Parcelable.Creator<Bag>() {
        public Bag createFromParcel(Parcel source) {
            Bag bag = new Bag();
            if (source != null) {
                bag.readFromParcel(source);
            }
            return bag;
        }
        public Bag[] newArray(int size) {
            return new Bag[size];
        }
    };

    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        // Clearing first means reading into a used bag replaces its contents instead of merging
        // with them.
        mMap.clear();
        mCount = 0;
        int cnt = in.readInt();
        // Each record needs at least 8 bytes for its key index and length, so 40 available bytes
        // allow at most 5 items; a larger count is rejected before the loop starts.
        if (cnt > in.dataAvail() / 8)
            throw new BadParcelableException("Bag item count (" + cnt + ") exceeds available parcel size (" + in.dataAvail() + ")");
        Key keys[] = Key.values();
        for (int i = 0; i < cnt; i++) {
            if (in.dataAvail() < 8)
                throw new BadParcelableException("End of parcel at item " + i + " out of " + cnt);
            int keyIdx = in.readInt();
            int len = in.readInt();
            // The declared length must fit in the remaining data, so the jump to pos + len below
            // stays inside the parcel.
            if (in.dataAvail() < len)
                throw new BadParcelableException("Bag item " + i + " exceeds available parcel size: need " + len + ", have " + in.dataAvail());
            int pos = in.dataPosition();
            // Indexes outside this side's key list are skipped without decoding, so a bag written
            // by a peer with more keys can still be read.
            if (keyIdx >= 0 && keyIdx < keys.length) {
                Key key = keys[keyIdx];
                Object val;
                if (key.type == Boolean.class) {
                    val = in.readByte() != 0;
                } else if (key.type == Integer.class) {
                    val = in.readInt();
                } else if (key.type == Long.class) {
                    val = in.readLong();
                } else if (key.type == Float.class) {
                    val = in.readFloat();
                } else if (key.type == Double.class) {
                    val = in.readDouble();
                } else if (key.type == String.class) {
                    // A null string is stored as an empty string, because append would reject
                    // null.
                    val = in.readString();
                    if (val == null)
                        val = "";
                } else if (key.type == byte[].class) {
                    // The size prefix written by writeToParcel is read and checked against the
                    // remaining data before the buffer is allocated, so a bogus length cannot
                    // allocate more than the parcel holds.
                    int size = in.readInt();
                    if (size < 0 || size > in.dataAvail())
                        throw new BadParcelableException("Bag item " + i + " byte array length (" + size + ") exceeds available parcel size (" + in.dataAvail() + ")");
                    byte[] buf = new byte[size];
                    val = buf;
                    in.readByteArray(buf);
                } else if (key.type == android.os.IBinder.class) {
                    val = in.readStrongBinder();
                } else if (key.type == android.graphics.Point.class) {
                    int x = in.readInt(), y = in.readInt();
                    val = new android.graphics.Point(x, y);
                } else {
                    Parcelable.Creator creator;
                    try {
                        // Reads the public static CREATOR of the key's class, e.g. Bag.CREATOR for
                        // nested bags; a class without an accessible one fails with
                        // BadParcelableException.
                        creator = (Parcelable.Creator) key.type.getField("CREATOR").get(null);
                    } catch (NoSuchFieldException e) {
                        throw new BadParcelableException(e);
                    } catch (IllegalAccessException e) {
                        throw new BadParcelableException(e);
                    }
                    val = creator.createFromParcel(in);
                }
                append(key, val);
            }
            // Jumps to the end of the record however much the decoder consumed, which keeps later
            // records aligned.
            in.setDataPosition(pos + len);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // mCount equals the number of records written below, because each value becomes its own
        // record even when a key repeats.
        out.writeInt(mCount);
        for (Map.Entry<Key, List<Object>> e : mMap.entrySet()) {
            Key key = e.getKey();
            for (Object v : e.getValue()) {
                out.writeInt(key.ordinal());
                // Reserves a 4-byte length slot at pos and marks where the payload starts; the
                // slot is filled in once the payload size is known.
                int pos = out.dataPosition();
                out.writeInt(0);
                int len = out.dataPosition();
                if (key.type == Boolean.class) {
                    out.writeByte((byte) (((Boolean) v) ? 1 : 0));
                } else if (key.type == Integer.class) {
                    out.writeInt((int) v);
                } else if (key.type == Long.class) {
                    out.writeLong((long) v);
                } else if (key.type == Float.class) {
                    out.writeFloat((float) v);
                } else if (key.type == Double.class) {
                    out.writeDouble((double) v);
                } else if (key.type == String.class) {
                    out.writeString((String) v);
                } else if (key.type == byte[].class) {
                    byte[] buf = (byte[]) v;
                    out.writeInt(buf.length);
                    out.writeByteArray(buf);
                } else if (key.type == android.os.IBinder.class) {
                    out.writeStrongBinder((android.os.IBinder) v);
                } else if (key.type == android.graphics.Point.class) {
                    android.graphics.Point p = (android.graphics.Point) v;
                    out.writeInt(p.x);
                    out.writeInt(p.y);
                } else {
                    ((Parcelable) v).writeToParcel(out, flags);
                }
                // Computes the payload size, writes it into the reserved slot, then moves past the
                // payload. Example: a 4-byte Integer payload with its slot at pos 100 writes 4 at
                // 100 and resumes at 108.
                len = out.dataPosition() - len;
                out.setDataPosition(pos);
                out.writeInt(len);
                out.setDataPosition(pos + 4 + len);
            }
        }
    }

    /**
     * Writes the same bytes as an empty Bag's writeToParcel, a count of zero, without creating a
     * Bag; flags is not used.
     */
    public static void writeEmptyBagToParcel(Parcel out, int flags) {
        out.writeInt(0);
    }
}
