package com.tellatec.smartglass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Binder;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.internal.TypedBundle;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.Endpoint;
import com.tellatec.smartglass.core.internal.protocol.RemoteEndpoint;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;
import com.tellatec.smartglass.core.internal.protocol.UnknownDescriptorException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

/** Rules of the SDK's wire format, endpoints, bundles, interaction rules and touch events. */
public class SdkRulesTest extends HeadsetTest {

    /** Each value comes back by its key's wire type, repeated keys in order; unknown keys are skipped, a count past the data refused. */
    @Test
    public void bagItemsCrossAParcelByTheirKeysTypes() {
        // A fresh Binder lets assertSame below prove that a binder item comes back as the very
        // same object.
        IBinder token = new Binder();
        // One item per wire type: boolean, a long above the int range (2^40), a byte array, a
        // binder, a Point, a Rect, a repeated float key and a nested bag.
        Bag sent = new Bag().put(Bag.Key.CAMERA_NEED_CALLBACK, true).put(Bag.Key.CAMERA_FRAME_NUMBER, 1L << 40)
                .put(Bag.Key.CAMERA_BARCODE_DATA, new byte[]{1, 2, 3}).put(Bag.Key.CAMERA_TOKEN, token)
                .put(Bag.Key.CAMERA_STREAM_SIZE, new Point(640, 480)).put(Bag.Key.INTERACTION_BOUNDS, new Rect(1, 2, 3, 4))
                .append(Bag.Key.SENSOR_VALUE, 1f).append(Bag.Key.SENSOR_VALUE, 2f).put(Bag.Key.CAMERA_INFO, new Bag(Bag.ERROR_GENERIC, "inner"));
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so without this rewind createFromParcel would
        // start reading past the data.
        parcel.setDataPosition(0);
        Bag got = Bag.CREATOR.createFromParcel(parcel);
        assertEquals(true, got.get(Bag.Key.CAMERA_NEED_CALLBACK));
        assertEquals(1L << 40, (long) got.get(Bag.Key.CAMERA_FRAME_NUMBER));
        assertArrayEquals(new byte[]{1, 2, 3}, got.get(Bag.Key.CAMERA_BARCODE_DATA));
        assertSame(token, got.get(Bag.Key.CAMERA_TOKEN));
        assertEquals(new Point(640, 480), got.get(Bag.Key.CAMERA_STREAM_SIZE));
        assertEquals(new Rect(1, 2, 3, 4), got.get(Bag.Key.INTERACTION_BOUNDS));
        // getAll returns both appended SENSOR_VALUE entries in order, so repeated keys must cross
        // the parcel as separate items.
        assertEquals(List.of(1f, 2f), got.getAll(Bag.Key.SENSOR_VALUE));
        // The nested bag comes back as a Bag, so its error message survives two levels of
        // parcelling.
        assertEquals("inner", got.<Bag>get(Bag.Key.CAMERA_INFO).getErrorMessage());

        // A newer peer's key 999 holding a long, then an error code.
        parcel = Parcel.obtain();
        // Read in order, the ints are: item count 2, then key 999 with a byte length of 8 and two
        // zero ints as its long, then the ERROR key with a length of 4 and the code.
        for (int value : new int[]{2, 999, 8, 0, 0, Bag.Key.ERROR.ordinal(), 4, Bag.ERROR_DISCONNECTED})
            parcel.writeInt(value);
        parcel.setDataPosition(0);
        // Only the known item remains: the length let the reader skip key 999's 8 bytes instead of
        // failing the whole bag.
        assertEquals("{ERROR=2}", Bag.CREATOR.createFromParcel(parcel).toString());
        parcel.setDataPosition(0);
        // Overwrites the item count with 100 while only two items follow, so the reader would run
        // past the data.
        parcel.writeInt(100);
        parcel.setDataPosition(0);
        // An effectively final copy, so the lambda below can capture it.
        Parcel corrupt = parcel;
        assertThrows(BadParcelableException.class, () -> Bag.CREATOR.createFromParcel(corrupt));
    }

    /** A bag read again holds only what it read; a byte array longer than the data, or negative, is refused. */
    @Test
    public void bagReadAgainKeepsOnlyTheNewItems() {
        Parcel parcel = Parcel.obtain();
        new Bag(Bag.ERROR_DISCONNECTED, null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The old message and HEADSET_ID are there only to check that the read drops them.
        Bag reused = new Bag(Bag.ERROR_GENERIC, "old").put(Bag.Key.HEADSET_ID, "h0");
        reused.readFromParcel(parcel);
        Parcel again = Parcel.obtain();
        reused.writeToParcel(again, 0);
        again.setDataPosition(0);
        // Only the freshly read error code remains, so readFromParcel replaces the bag's earlier
        // items rather than adding to them.
        assertEquals("{ERROR=2}", Bag.CREATOR.createFromParcel(again).toString());

        // One size is negative and the other is far larger than the few bytes written after it.
        for (int size : new int[]{-1, Integer.MAX_VALUE}) {
            Parcel bytes = Parcel.obtain();
            // One item under the byte-array key with a length of 8, carrying the bad array size.
            for (int value : new int[]{1, Bag.Key.CAMERA_BARCODE_DATA.ordinal(), 8, size, size})
                bytes.writeInt(value);
            bytes.setDataPosition(0);
            assertThrows(BadParcelableException.class, () -> Bag.CREATOR.createFromParcel(bytes));
        }
    }

    /** Through a binder that is not the endpoint itself, actions go as parcels by code: answered, one-way, unknown codes refused. */
    @Test
    public void endpointsDispatchParcelledActionsByCode() throws Exception {
        // Records each executed event with the HEADSET_ID it carried, in arrival order.
        List<String> got = new ArrayList<>();
        Endpoint<ClientEvent> client = new Endpoint<ClientEvent>(ClientEvent.class) {
            @Override
            protected Bag onExecute(ClientEvent event, Bag data) {
                got.add(event + " " + data.get(Bag.Key.HEADSET_ID));
                // The reply carries the event name as its message, so the test can see the answer
                // travelled back through the reply parcel.
                return new Bag(Bag.ERROR_FUTURE_API, event.name());
            }
        };
        // What the other process holds: a proxy, not the endpoint.
        IBinder proxy = new Binder(ClientEvent.DESCRIPTOR) {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                // Passes the raw code and parcels straight to the endpoint's transact, so each
                // call is marshalled even though it stays in the process.
                return client.transact(code, data, reply, flags);
            }
        };
        // The proxy's descriptor is ClientEvent's, which is why this wrap succeeds and the
        // ServiceAction wrap below fails.
        RemoteEndpoint<ClientEvent> remote = new RemoteEndpoint<>(proxy, ClientEvent.class);
        assertFalse(remote.isLocal());
        // execute returns the endpoint's reply bag; here that is the FUTURE_API error and the
        // event's name.
        Bag reply = remote.execute(ClientEvent.CAMERA_CAPTURE_POSTPROCESS_COMPLETED, new Bag().put(Bag.Key.HEADSET_ID, "h0"));
        assertEquals(Bag.ERROR_FUTURE_API, reply.getError());
        assertEquals("CAMERA_CAPTURE_POSTPROCESS_COMPLETED", reply.getErrorMessage());
        // send is one-way and its reply is not read, yet its event still shows up in got.
        remote.send(ClientEvent.HEADSET_CONNECTED, new Bag().put(Bag.Key.HEADSET_ID, "h1"));
        assertEquals(List.of("CAMERA_CAPTURE_POSTPROCESS_COMPLETED h0", "HEADSET_CONNECTED h1"), got);
        // A code past the number of events matches no action, so transact returns false instead of
        // dispatching.
        assertFalse(proxy.transact(ClientEvent.values().length + 1, Parcel.obtain(), Parcel.obtain(), 0));
        // Asking for a ServiceAction endpoint over a ClientEvent binder fails, and the exception
        // reports the descriptor it actually found.
        UnknownDescriptorException wrong = assertThrows(UnknownDescriptorException.class, () -> new RemoteEndpoint<>(proxy, ServiceAction.class));
        assertEquals(ClientEvent.DESCRIPTOR, wrong.getDescriptor());
    }

    /** Values keep their types across a parcel; parcelable arrays come back as the asked array type. */
    @Test
    public void typedBundleReadsBackWhatWasPutAfterAParcel() {
        TypedBundle sent = new TypedBundle();
        sent.put("zoom", 2.5f);
        sent.put("corners", new Point[]{new Point(1, 2), new Point(3, 4)});
        sent.put("formats", new String[]{"QR_CODE"});
        sent.put("gone", 7);
        // Putting null under an existing key removes it, so "gone" reads back as null.
        sent.put("gone", null);
        // Lists are not a supported value type, so put refuses them at once.
        assertThrows(UnsupportedOperationException.class, () -> sent.put("list", new ArrayList<>()));
        Parcel parcel = Parcel.obtain();
        // The bundle travels as a Bag item, the way a camera request carries it.
        new Bag().put(Bag.Key.CAMERA_REQUEST_BUNDLE, sent.getBundle()).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TypedBundle got = new TypedBundle(Bag.CREATOR.createFromParcel(parcel), Bag.Key.CAMERA_REQUEST_BUNDLE);
        assertEquals(2.5f, got.get("zoom", float.class), 0);
        // The Point array comes back typed as Point[], the type asked for.
        assertArrayEquals(new Point[]{new Point(1, 2), new Point(3, 4)}, got.get("corners", Point[].class));
        assertArrayEquals(new String[]{"QR_CODE"}, got.get("formats", String[].class));
        assertNull(got.get("gone", Integer.class));
        // Another type reads as that type's default.
        assertEquals(0, (int) got.get("zoom", int.class));
    }

    /** Each rule goes out as its view ids, regexes and values; a copy changes apart from its original. */
    @Test
    public void interactionRulesGoOutAsBagsAndCopiesStandApart() {
        // The resource id goes out as its android:id/button1 name. The regex and the two values
        // fill the rule's own bundle.
        InteractionRule rule = InteractionRule.create().match(app, android.R.id.button1).match("btn_.*")
                .set(InteractionRule.NAVIGATION, InteractionRule.NAVIGATION_CYCLIC)
                .set(InteractionRule.HIGHLIGHT_STROKE_WIDTH, 2f);
        // The copy adds a second regex and sets NAVIGATION to null to drop it. Neither change may
        // reach rule.
        InteractionRule copy = rule.copy().match("list_.*").set(InteractionRule.NAVIGATION, null);
        // An invalid pattern throws when it is matched, and rule's regex list stays as it was, as
        // the first rule's regexes below show.
        assertThrows(PatternSyntaxException.class, () -> rule.match("btn_("));
        binding.setInteractionRules(List.of(rule, copy));
        // One INTERACTION_RULE item per rule, in list order.
        List<Bag> sent = service.request(ServiceAction.INTERACTION_CONFIGURE).getAll(Bag.Key.INTERACTION_RULE);
        assertEquals(List.of("android:id/button1"), sent.get(0).getAll(Bag.Key.INTERACTION_VIEWID));
        assertEquals(List.of("btn_.*"), sent.get(0).getAll(Bag.Key.INTERACTION_VIEWREGEX));
        // The copy keeps the original's regex first, then adds its own.
        assertEquals(List.of("btn_.*", "list_.*"), sent.get(1).getAll(Bag.Key.INTERACTION_VIEWREGEX));
        Bundle values = sent.get(0).get(Bag.Key.INTERACTION_RULE_BUNDLE);
        // Inside the bundle, values sit under their wire names "navigation" and
        // "highlight_stroke_width".
        assertEquals(InteractionRule.NAVIGATION_CYCLIC, values.getInt("navigation"));
        assertEquals(2f, values.getFloat("highlight_stroke_width"), 0);
        // Compared as sets because the order of rule's keys is not asserted. The copy's list shows
        // that only NAVIGATION was removed.
        assertEquals(Set.of(InteractionRule.NAVIGATION, InteractionRule.HIGHLIGHT_STROKE_WIDTH), Set.copyOf(rule.getKeys()));
        assertEquals(List.of(InteractionRule.HIGHLIGHT_STROKE_WIDTH), copy.getKeys());
        // With null, the next configure bag carries no rule items at all.
        binding.setInteractionRules(null);
        assertFalse(service.request(ServiceAction.INTERACTION_CONFIGURE).contains(Bag.Key.INTERACTION_RULE));
    }

    /** Known gestures by name, the retired swipe up as unknown, the touch point when there is one. */
    @Test
    public void touchEventsDecodeTheirGesture() {
        List<TouchEvent> got = new ArrayList<>();
        // Registered with flags 0 and a null handler.
        headset.registerTouchEventCallback(got::add, null, 0);
        // Code 3 has no name. GESTURE_NONE carries no gesture, only the point.
        for (int gesture : new int[]{TouchEvent.GESTURE_SWIPE_FORWARD, 3, TouchEvent.GESTURE_TAP_UNCONFIRMED, TouchEvent.GESTURE_NONE})
            service.touch(gesture, 5, 6);
        // Lets the queued deliveries run before the list is read.
        idle();
        // Named gestures print their name, code 3 prints as UNKNOWN:3, and GESTURE_NONE prints
        // only the point.
        assertEquals("[TouchEvent:SWIPE_FORWARD(5.0,6.0), TouchEvent:UNKNOWN:3(5.0,6.0), "
                + "TouchEvent:TAP_UNCONFIRMED(5.0,6.0), TouchEvent(5.0,6.0)]", got.toString());
        assertEquals(TouchEvent.GESTURE_TAP_UNCONFIRMED, got.get(2).getGestureCode());
        // The touch point also reaches the motion event: y is 6, from touch(gesture, 5, 6).
        assertEquals(6f, got.get(2).getMotionEvent().getY(), 0);
    }

    /** The service gets the flags of all callbacks together, and only those still registered. */
    @Test
    public void touchpadFlagsAreThoseOfTheRegisteredCallbacks() {
        TouchEvent.Callback navigation = e -> {};
        TouchEvent.Callback all = e -> {};
        // Registered without flags, this callback adds 1, as the last check shows. The next one
        // adds flag 2.
        headset.registerTouchEventCallback(navigation, null);
        headset.registerTouchEventCallback(all, null, 2);
        // 1 and 2 together make 3.
        assertEquals(3, service.touchpadFlags());
        headset.unregisterTouchEventCallback(navigation);
        // Each unregistration takes away only that callback's flags. Registering again brings its
        // 1 back.
        assertEquals(2, service.touchpadFlags());
        headset.unregisterTouchEventCallback(all);
        assertEquals(0, service.touchpadFlags());
        headset.registerTouchEventCallback(navigation, null);
        assertEquals(1, service.touchpadFlags());
    }
}
