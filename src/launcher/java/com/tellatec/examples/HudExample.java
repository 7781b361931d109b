/*
 * Drives one HUD activity through a scripted session. The test method calls the service's touch,
 * speak, sensorValue, barcode, battery and detachHeadset methods, then runs the main looper so the
 * resulting callbacks reach App's connection listener and the Hud activity. Hud keeps the page,
 * tilt and last code in fields, and render writes them to the headset TextView, which exists only
 * after the presentation's onCreate has run. Voice and sensor listeners are registered in onResume
 * and removed in onPause, so the activity listens only while it is resumed. Phone sets up the
 * service binding before App.onCreate runs, and after each step the test prints what the headset
 * display shows.
 */
package com.tellatec.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.widget.TextView;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.SensorEvent;
import com.tellatec.smartglass.core.SensorEventListener;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection2;
import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.VoiceEvent;
import com.tellatec.smartglass.core.camera.Barcode;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.camera.CaptureListener2;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.camera.CaptureSession;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;
import com.tellatec.smartglass.service.TellatecService;
import com.tellatec.smartglass.support.app.HudActivity;
import com.tellatec.smartglass.support.app.HudPresentation;
import com.tellatec.smartglass.support.app.TellatecApp;
import com.tellatec.smartglass.support.app.TellatecConfiguration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Headset SDK example: an application with TellatecApp and a HUD activity whose presentation is
 * shown on the headset display while it is resumed. The HUD pages with touchpad swipes and the
 * voice command "next page", shows the headset's tilt from its accelerometer, and on "scan code"
 * captures a barcode with a headset camera. The host's part: a phone with the headset service
 * stand-in installed before the application starts, then the user: gestures, words, a tilt, a
 * barcode before the camera, a draining pocket unit battery and the headset unplugged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HudExample.Phone.class)
public class HudExample {

    /**
     * Sets the Robolectric property before JUnitCore starts the runner, then exits with 0 on
     * success and 1 otherwise.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(HudExample.class).wasSuccessful() ? 0 : 1);
    }

    /** The example's application: TellatecApp on it, with a listener that tells what the service reports. */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            TellatecApp.init(this, new TellatecConfiguration().setHudHideStatusBar(true));
            // The rule matches names against the regular expression page_.*, so page_1 or
            // page_next both match, and sets cyclic navigation for them; the test later reads the
            // rules back from the service with INTERACTION_CONFIGURE.
            TellatecApp.setInteractionRules(List.of(InteractionRule.create().match("page_.*")
                    .set(InteractionRule.NAVIGATION, InteractionRule.NAVIGATION_CYCLIC)));
            // One listener is registered for the whole application; it only prints what the
            // service reports.
            TellatecApp.registerConnectionListener(new TellatecConnection2() {
                @Override
                public void onTellatecServiceInitialized(TellatecBinding binding) {
                    say("service bound, state " + binding.getGlobalState());
                }

                @Override
                public void onTellatecServiceError(int error) {
                    say("service error " + error);
                }

                @Override
                public void onHeadsetConnected(Headset headset) {
                    say("headset " + headset.getSerialNumber() + " connected, interaction mode " + headset.getInteractionMode());
                }

                @Override
                public void onHeadsetDisconnected(Headset headset) {
                    say("headset disconnected");
                }

                @Override
                public void onPocketUnitConnected(PocketUnit pocketUnit) {
                    // getBatteryLevel is a fraction that is turned into a percentage, so a level
                    // of 0.15 times 100 rounds to 15%.
                    say("pocket unit " + pocketUnit.getSerialNumber() + ", battery " + Math.round(pocketUnit.getBatteryLevel() * 100) + "%");
                    // Registered on each pocket unit connection; later level changes print through
                    // the same percentage conversion.
                    pocketUnit.registerBatteryCallback(new PocketUnit.BatteryCallback() {
                        @Override
                        public void onLevelChanged(float level) {
                            say("battery " + Math.round(level * 100) + "%");
                        }
                    }, null);
                }
            }, null);
        }
    }

    /** The HUD activity: a note on the phone, the page, tilt and last code on the headset. */
    public static class Hud extends Activity implements HudActivity, VoiceEvent.Callback, SensorEventListener {
        /**
         * Order matters: onVoiceEvent treats index 0 as "next page" and any other index as "scan
         * code".
         */
        private static final String[] COMMANDS = {"next page", "scan code"};
        /**
         * Null until the presentation's onCreate runs; render checks for this, so events that come
         * earlier only update the fields.
         */
        private TextView hud;
        /**
         * Starts at 1; swipes and "next page" change it, and a backward swipe never takes it below
         * 1.
         */
        private int page = 1;
        /**
         * Whole degrees, rounded from the accelerometer values in onSensorChanged.
         */
        private long tilt;
        /**
         * Reads "none" until a scan finishes, then either "not found" or the first code's value
         * and bounds.
         */
        private String code = "none";

        /**
         * The phone screen gets only a note; the HUD content is built in onCreateHudPresentation.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView note = new TextView(this);
            note.setText("See the headset display");
            setContentView(note);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // getHeadset can return null, for example when the activity resumes with no headset
            // connected; nothing is registered then.
            Headset headset = TellatecApp.getHeadset();
            if (headset != null) {
                headset.registerVoiceCommands(COMMANDS, this, null);
                // Listens to the headset's default accelerometer, not the phone's.
                headset.registerSensorListener(this, headset.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 100000, null);
            }
        }

        @Override
        protected void onPause() {
            Headset headset = TellatecApp.getHeadset();
            if (headset != null) {
                // Both listeners are removed before super.onPause, undoing what onResume
                // registered.
                headset.unregisterVoiceCommands(this);
                headset.unregisterSensorListener(this);
            }
            super.onPause();
        }

        @Override
        public HudPresentation onCreateHudPresentation(Display display) {
            return new HudPresentation(this, display) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    // Assigning hud here is what makes render take effect; render is called right
                    // away so the first text shows the current page, tilt and code.
                    hud = new TextView(getContext());
                    setContentView(hud);
                    render();
                }

                @Override
                public boolean onTouchEvent(TouchEvent event) {
                    // A forward swipe always advances, and a backward swipe counts only above page
                    // 1. Any other gesture, or backward on page 1, returns false as not handled
                    // and skips render. Starting from page 1, forward, forward, backward gives
                    // pages 2, 3, 2.
                    if (event.getGestureCode() == TouchEvent.GESTURE_SWIPE_FORWARD)
                        page++;
                    else if (event.getGestureCode() == TouchEvent.GESTURE_SWIPE_BACKWARD && page > 1)
                        page--;
                    else
                        return false;
                    render();
                    return true;
                }
            };
        }

        @Override
        public void onVoiceEvent(VoiceEvent event) {
            // Index 0 turns the page forward; any other index starts a scan with the headset that
            // is current now.
            if (event.getCommandIndex() == 0) {
                page++;
                render();
            } else {
                scan(TellatecApp.getHeadset());
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Measures the angle from the y axis toward z and ignores x. Values (0.2, 8.5, 4.9)
            // give atan2(4.9, 8.5), about 29.96°, which rounds to 30.
            tilt = Math.round(Math.toDegrees(Math.atan2(event.values[2], event.values[1])));
            render();
        }

        private void render() {
            if (hud != null)
                hud.setText("Page " + page + " | tilt " + tilt + "° | code " + code);
        }

        /** One capture from the headset's first camera that looks for QR codes. */
        private void scan(Headset headset) {
            // Each scan makes its own reader, and the camera's onClosed closes it.
            ImageReader frames = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2);
            headset.openCamera(headset.getCameraIdList()[0], new CameraDevice.Listener() {
                @Override
                public void onOpened(CameraDevice camera) {
                    camera.createCaptureSession(List.of(frames.getSurface()), new CaptureSession.Listener() {
                        @Override
                        public void onConfigured(CaptureSession session) {
                            // Uses the barcode template, with QR code as the only post-processing
                            // format.
                            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_BARCODE);
                            request.addTarget(frames.getSurface());
                            request.set(CaptureRequest.POSTPROCESS_BARCODE_FORMATS, new String[]{CaptureRequest.POSTPROCESS_BARCODE_FORMAT_QR_CODE});
                            // A single capture rather than a repeating request, so one result ends
                            // the scan.
                            session.capture(request.build(), new CaptureListener2() {
                                @Override
                                public void onCaptureCompleted(CaptureSession s, CaptureRequest r, CaptureResult result) {
                                    Barcode[] codes = result.get(CaptureResult.POSTPROCESS_BARCODES);
                                    // A null result means no code was found; otherwise only the
                                    // first detected code is shown, with its bounds as a short
                                    // string.
                                    code = codes == null ? "not found" : codes[0].getValue() + " at " + codes[0].getBounds().toShortString();
                                    render();
                                    // Closing the camera triggers onClosed below, which closes the
                                    // reader.
                                    camera.close();
                                }
                            }, null);
                        }

                        // A failed session still closes the camera, so the reader is closed
                        // through onClosed.
                        @Override public void onConfigureFailed(CaptureSession session, int reason) { camera.close(); }
                        @Override public void onClosed(CaptureSession session) {}
                        @Override public void onActive(CaptureSession session) {}
                        @Override public void onCaptureQueueEmpty(CaptureSession session) {}
                        @Override public void onReady(CaptureSession session) {}
                    }, null);
                }

                @Override public void onDisconnected(CameraDevice camera) {}
                @Override public void onError(CameraDevice camera, int error) { say("camera error " + error); }
                @Override public void onClosed(CameraDevice camera) { frames.close(); }
            }, null);
        }
    }

    /** The host's part, before the application starts: a phone with the headset service app installed. */
    public static class Phone extends App {
        /**
         * Static so the test method can reach the instance this application created.
         */
        static TellatecService service;

        @Override
        public void onCreate() {
            // The service is created and its binder mapped to the service's component before
            // super.onCreate, so the binding is already in place when App.onCreate calls
            // TellatecApp.init.
            service = Robolectric.setupService(TellatecService.class);
            ComponentName cn = new ComponentName("com.tellatec.smartglass.service", "com.tellatec.smartglass.service.TellatecService");
            Intent intent = new Intent().setComponent(cn);
            // Through the Robolectric shadow, a bindService call for this component gets the
            // service's own onBind result.
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, cn, service.onBind(intent));
            super.onCreate();
        }
    }

    @Test
    public void run() {
        // Robolectric creates the configured Phone application before the test runs, so the field
        // is already set here.
        TellatecService service = Phone.service;
        // setup takes the activity through to resumed, so onResume has registered its voice and
        // sensor listeners.
        ActivityController<Hud> controller = Robolectric.buildActivity(Hud.class).setup();
        idle();
        show(controller);
        host("swipes forward twice and back once");
        // Two forward swipes and one backward leave the page at 2 (1, then 2, 3, 2).
        service.touch(TouchEvent.GESTURE_SWIPE_FORWARD, 300, 100);
        service.touch(TouchEvent.GESTURE_SWIPE_FORWARD, 300, 100);
        service.touch(TouchEvent.GESTURE_SWIPE_BACKWARD, 20, 100);
        idle();
        show(controller);
        host("says \"next page\" and tilts the headset");
        // "next page" takes the page to 3, and the accelerometer values below give a tilt of 30°.
        service.speak("next page");
        service.sensorValue(Sensor.TYPE_ACCELEROMETER, 0.2f, 8.5f, 4.9f);
        idle();
        show(controller);
        host("holds a QR code before the camera and says \"scan code\"");
        // The code is placed before the camera first; "scan code" then opens the camera, whose
        // frames come in real time, hence runUntil instead of a single idle.
        service.barcode(CaptureRequest.POSTPROCESS_BARCODE_FORMAT_QR_CODE, "PART-42",
                new Point(280, 200), new Point(360, 200), new Point(360, 280), new Point(280, 280));
        service.speak("scan code");
        // Waits, for up to ten seconds, until the headset text holds the code's value.
        runUntil(() -> controller.get().hud.getText().toString().contains("PART-42"));
        show(controller);
        host("the pocket unit's battery drains");
        // The battery callback registered on connection prints 15%.
        service.battery(0.15f);
        idle();
        // Reads back the rules that were set in App.onCreate.
        host("sees the app's interaction rules " + service.request(ServiceAction.INTERACTION_CONFIGURE).getAll(Bag.Key.INTERACTION_RULE));
        host("pauses the activity");
        // Pausing removes the voice and sensor listeners; show then reports whether the HUD is
        // still displayed.
        controller.pause();
        idle();
        show(controller);
        host("resumes it and unplugs the headset");
        // Resuming registers the listeners again while the headset is still connected.
        controller.resume();
        idle();
        show(controller);
        service.detachHeadset();
        idle();
        show(controller);
        // Runs the rest of the lifecycle, so onPause unregisters before the activity is destroyed.
        controller.pause().stop().destroy();
    }

    private static void show(ActivityController<Hud> controller) {
        TextView hud = controller.get().hud;
        // The TextView may be null, or may exist without being shown; both cases print "nothing
        // shown".
        say("headset display: " + (hud != null && hud.isShown() ? hud.getText() : "nothing shown"));
    }

    private static void say(String what) {
        System.out.println("[app] " + what);
    }

    private static void host(String what) {
        System.out.println("[host] " + what);
    }

    private static void idle() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the camera's frames come in real time. */
    private static void runUntil(BooleanSupplier condition) {
        // idle runs after each check and 20 ms sleep. On timeout the loop simply ends without
        // failing, and the next show prints whatever is displayed.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; idle())
            SystemClock.sleep(20);
    }
}
