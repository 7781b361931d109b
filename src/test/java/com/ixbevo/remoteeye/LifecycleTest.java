/*
 * Checks that pausing and stopping the activity halts the keep-alive "hola" messages and that
 * starting and resuming brings them back. The test also checks that the activity's OnPause and
 * OnResume and the app's background and foreground events reach the bus. Events land in one list
 * in arrival order, so the test reads their positions. A second test destroys the activity and
 * checks that no EventBus subscriber, registered receiver or queued NetworkStatusChecker callback
 * is left behind.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.ixbevo.remoteeye.events.android.OnAppBackground;
import com.ixbevo.remoteeye.events.android.OnAppForeground;
import com.ixbevo.remoteeye.events.android.OnPause;
import com.ixbevo.remoteeye.events.android.OnResume;
import com.ixbevo.remoteeye.ui.NetworkStatusChecker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A26: pause and resume reach the app's parts, stop the keep-alive and start it again; destroy lets go. */
public class LifecycleTest extends AppTest {
    /**
     * Holds the activity from pause and resume events and the strings "background" and
     * "foreground", in the order posted.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(OnPause event) {
        events.add(event.getActivity());
    }

    @Subscribe
    public void on(OnResume event) {
        events.add(event.getActivity());
    }

    @Subscribe
    public void on(OnAppBackground event) {
        events.add("background");
    }

    @Subscribe
    public void on(OnAppForeground event) {
        events.add("foreground");
    }

    @Test
    public void pauseStopsTheKeepAliveAndResumeRestartsIt() {
        await("hola");
        // Registered after the first hola so only the lifecycle changes below are recorded.
        EventBus.getDefault().register(this);
        controller.pause().stop();
        // Thirty seconds of looper time without a single hola shows the keep-alive stopped; the
        // zero wait then only checks what already arrived.
        run(30_000);
        assertNull(server.await("hola", 0));
        controller.start().resume();
        await("hola");
        // The first recorded event is the pause and the last the resume, both carrying this
        // activity.
        assertSame(activity, events.get(0));
        assertSame(activity, events.get(events.size() - 1));
        // Earlier tests' applications stay observers of the one process lifecycle, so each
        // background and foreground event may come more than once.
        int background = events.indexOf("background");
        assertTrue(background > 0 && events.lastIndexOf("foreground") > background);
    }

    @Test
    public void destroyLetsGoOfTheBusTheBatteryReceiverAndTheSpeedTest() {
        await("hola");
        controller.pause().stop().destroy();
        controller = null;
        // typesBySubscriber is EventBus's private map keyed by subscriber, so empty keys mean no
        // subscriber is left.
        Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
        assertEquals(Set.of(), subscribers.keySet());
        assertEquals(List.of(), shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers());
        // Walks the main looper's pending messages through their private next links. It fails if
        // any callback's class name starts with NetworkStatusChecker's, which also covers its
        // inner and lambda classes.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            assertFalse(m.getCallback() != null && m.getCallback().getClass().getName().startsWith(NetworkStatusChecker.class.getName()));
    }
}
