package com.ixbevo.remoteeye;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Starts the stand-in server and MainActivity as the launcher does, with the setting pointed at
 * the server. Every test gets a fresh server on the same port, since the hub URL is fixed once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCamera.class, HostYuvImage.class})
public abstract class AppTest {
    private static int port;
    protected StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    @Rule
    public final TestName name = new TestName();

    @Before
    public void startApp() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // FileProvider keeps each authority's folders for the process; every test has new ones.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        server = StandInServer.start(port);
        port = server.port();
        System.setProperty("remoteeye.server", server.url());
        beforeStart();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The host around the app; a test that needs other devices overrides it. */
    protected void beforeStart() {
        Host.phone(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopApp() {
        server.stop();
        if (controller != null) controller.pause().stop().destroy();
    }

    /** How long a step waits for the app, unless it says otherwise. */
    protected static final long WAIT_MS = 20_000;

    /** Runs the main looper, its clock about in step with real time, until the condition holds. */
    protected void runUntil(BooleanSupplier condition) {
        runUntil(condition, WAIT_MS);
    }

    /** runUntil, giving up after millis. */
    protected void runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            run(50);
        }
    }

    /** Runs the main looper for millis of its clock, giving other threads up to 50 ms. */
    protected void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(Math.min(millis, 50));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The arguments of the device's next invocation of method, running the app meanwhile. */
    protected List<Object> await(String method) {
        return await(method, WAIT_MS);
    }

    /** await, giving up after millis. */
    protected List<Object> await(String method, long millis) {
        List<Object>[] args = new List[1];
        runUntil(() -> (args[0] = server.await(method, 0)) != null, millis);
        return args[0];
    }
}
