/*
 * Gives each headset test a bound SDK. Before each test, the service is installed so that binding
 * to its component name returns its binder, and the manager is bound with a connection whose
 * callbacks keep the binding, headset and pocket unit. The main looper is then idled so those
 * callbacks have run before the test body. After each test the connection is unbound. Subclasses
 * call idle for posted work and runUntil for frames that arrive in real time.
 */
package com.tellatec.smartglass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection2;
import com.tellatec.smartglass.core.TellatecManager;
import com.tellatec.smartglass.service.TellatecService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The SDK bound to the headset service stand-in, installed as on a phone with the service app;
 * keeps the binding, headset and pocket unit it reports.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HeadsetTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected TellatecService service;
    protected TellatecBinding binding;
    protected Headset headset;
    protected PocketUnit pocketUnit;

    /**
     * Callbacks only store what they receive; onHeadsetDisconnected clears headset, so tests that
     * detach keep their own reference.
     */
    private final TellatecConnection2 connection = new TellatecConnection2() {
        @Override
        public void onTellatecServiceInitialized(TellatecBinding b) {
            binding = b;
        }

        @Override
        public void onHeadsetConnected(Headset h) {
            headset = h;
        }

        @Override
        public void onHeadsetDisconnected(Headset h) {
            headset = null;
        }

        @Override
        public void onPocketUnitConnected(PocketUnit p) {
            pocketUnit = p;
        }
    };

    @Before
    public void bind() {
        service = install(app);
        TellatecManager.getInstance().bind(connection, app, null);
        // Without this idle, the connection callbacks would still be queued and binding and
        // headset would be null when the test starts.
        idle();
    }

    @After
    public void unbind() {
        TellatecManager.getInstance().unbind(connection);
    }

    /** The host's part: the service app installed, its binder handed to whoever binds it. */
    static TellatecService install(Application app) {
        TellatecService service = Robolectric.setupService(TellatecService.class);
        ComponentName cn = new ComponentName("com.tellatec.smartglass.service", "com.tellatec.smartglass.service.TellatecService");
        Intent intent = new Intent().setComponent(cn);
        // Binding resolves only for an intent naming this component, and it hands over the binder
        // from the service's onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, service.onBind(intent));
        return service;
    }

    static void idle() {
        // Runs the tasks already posted to the main looper, including SDK callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the service's frames come in real time. */
    static void runUntil(BooleanSupplier condition) {
        // The deadline is 10 seconds of wall time; each pass checks the condition, then sleeps 20
        // ms so the service's threads can produce, then idles the looper, and throws
        // AssertionError once the time is up.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            SystemClock.sleep(20);
        }
    }
}
