package com.tellatec.smartglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection2;
import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.support.app.HudActivity;
import com.tellatec.smartglass.support.app.HudPresentation;
import com.tellatec.smartglass.support.app.TellatecApp;
import com.tellatec.smartglass.support.app.TellatecConfiguration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** B6: TellatecApp on the application, binding as activities start, the HUD of a HudActivity. */
public class TellatecAppTest extends HeadsetTest {
    /**
     * Each test asserts this log's exact contents and order.
     */
    private final List<String> told = new ArrayList<>();

    /**
     * Static nested, so Robolectric can build it without an outer test instance.
     */
    public static class Hud extends Activity implements HudActivity {
        HudPresentation presentation;
        final List<Integer> gestures = new ArrayList<>();

        @Override
        public HudPresentation onCreateHudPresentation(Display display) {
            // Keeps the latest presentation. After a recreation, the field belongs to the new
            // activity, or stays null if none was made.
            return presentation = new HudPresentation(this, display) {
                @Override
                public boolean onTouchEvent(TouchEvent event) {
                    // Logs the gesture code and reports the touch handled, because add returns
                    // true.
                    return gestures.add(event.getGestureCode());
                }
            };
        }
    }

    private final TellatecConnection2 listener = new TellatecConnection2() {
        @Override
        public void onTellatecServiceInitialized(TellatecBinding binding) {
            told.add("binding");
        }

        @Override
        public void onTellatecServiceError(int error) {
            told.add("error " + error);
        }

        @Override
        public void onHeadsetConnected(Headset headset) {
            told.add("headset " + headset.getSerialNumber());
        }

        @Override
        public void onHeadsetDisconnected(Headset headset) {
            told.add("no headset");
        }

        @Override
        public void onPocketUnitConnected(PocketUnit pocketUnit) {
            told.add("pocket unit " + pocketUnit.getSerialNumber());
        }

        @Override
        public void onGlobalStateChanged(int state) {
            told.add("state " + state);
        }
    };

    @After
    public void forgetApp() throws Exception {
        // mInstance holds the singleton that init sets. Clearing it lets the next test call init
        // again from nothing.
        Field instance = TellatecApp.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void hudActivityShowsItsPresentationOnTheHeadsetDisplay() {
        TellatecApp.init(app);
        // Registered again, all of the listener's callbacks move to the new handler.
        TellatecApp.registerConnectionListener(listener, new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                return false;
            }
        });
        // Registering again with null replaces the dropping handler, and the full log below proves
        // the callbacks moved.
        TellatecApp.registerConnectionListener(listener, null);
        ActivityController<Hud> controller = Robolectric.buildActivity(Hud.class).setup();
        idle();
        // The headset came after the activity, which is recreated for it.
        Hud hud = controller.get();
        assertTrue(hud.presentation.isShowing());
        // The presentation is on the headset's display, not the phone's.
        assertEquals("Tellatec Display", hud.presentation.getDisplay().getName());
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE,
                hud.getWindow().getDecorView().getSystemUiVisibility());
        // The wrapped context's configuration reports no touchscreen.
        assertEquals(Configuration.TOUCHSCREEN_NOTOUCH,
                TellatecApp.wrapContext(hud).getResources().getConfiguration().touchscreen);
        // The double tap reaches the presentation's onTouchEvent.
        service.touch(TouchEvent.GESTURE_DOUBLE_TAP, 100, 50);
        idle();
        assertEquals(List.of(TouchEvent.GESTURE_DOUBLE_TAP), hud.gestures);
        controller.pause();
        idle();
        assertFalse(hud.presentation.isShowing());
        // Pausing hides the HUD and removes its touch callback, so no touchpad flags remain.
        assertEquals(0, service.touchpadFlags());
        service.detachHeadset();
        idle();
        // The listener hears the bind, the pocket unit, the headset, a state change and, last, the
        // detach.
        assertEquals(List.of("binding", "pocket unit PU-0000001", "headset TS-0000001", "state 2", "no headset"), told);
    }

    /**
     * The HUD opens with its activity's resume and closes with its pause; attach and detach
     * recreate the activities that are not destroyed.
     */
    @Test
    public void hudAndRecreationFollowTheActivityStates() {
        TellatecApp.init(app);
        idle();
        // An activity started while the headset is connected gets its HUD at once.
        ActivityController<Hud> hud = Robolectric.buildActivity(Hud.class).setup();
        idle();
        HudPresentation first = hud.get().presentation;
        assertTrue(first.isShowing());
        // The order of a real switch: the HUD pauses, the other activity starts, then the HUD
        // stops.
        hud.pause();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        hud.stop();
        idle();
        assertFalse(first.isShowing());
        other.pause();
        // Switching back makes a new presentation on resume instead of reusing the first.
        hud.restart().resume();
        other.stop();
        idle();
        assertTrue(hud.get().presentation.isShowing());
        assertNotSame(first, hud.get().presentation);
        Hud shown = hud.get();
        Activity stopped = other.get();
        // Created and destroyed before the detach, so it must not be recreated.
        ActivityController<Activity> gone = Robolectric.buildActivity(Activity.class).create().destroy();
        Activity destroyed = gone.get();
        service.detachHeadset();
        idle();
        // The detach recreates the live HUD, and with no headset display the new one gets no
        // presentation.
        assertNotSame(shown, hud.get());
        assertNull(hud.get().presentation);
        // A stopped but living activity is recreated too.
        assertNotSame(stopped, other.get());
        assertSame(destroyed, gone.get());
    }

    /** A service error is replayed to new listeners, and the next activity binds again. */
    @Test
    public void aFailedBindIsTriedAgainWhenAnActivityStarts() {
        // bindService throws, so init reports a service error.
        shadowOf(app).setThrowInBindService(new SecurityException("not allowed"));
        TellatecApp.init(app);
        idle();
        // From here on, binds succeed.
        shadowOf(app).setThrowInBindService(null);
        // Registered after the error, the listener still hears it first, because the error is
        // replayed.
        TellatecApp.registerConnectionListener(listener, null);
        idle();
        // Creating an activity starts a new bind.
        Robolectric.buildActivity(Activity.class).create();
        idle();
        assertEquals(List.of("error 2", "binding", "pocket unit PU-0000001", "headset TS-0000001"), told);
    }
}
