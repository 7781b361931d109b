/*
 * Checks each input path from the headset service to its SDK callback. The service is driven
 * directly (touch, speak, sensorValue, battery, barcode), and each callback appends to the shared
 * list got. Where the order matters, idle runs the main looper so the callbacks land before the
 * assertions. Unregistering is checked by sending again afterwards and expecting nothing new in
 * got. Interaction rules, focus and entry go the other way, from the binding to the service, and
 * are read back with service.request.
 */
package com.tellatec.smartglass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.media.ImageReader;
import android.widget.Button;

import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.SensorEventListener;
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

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** B5: touch, voice, sensors, interaction rules, the pocket unit and barcodes, from the headset service. */
public class HeadsetInputTest extends HeadsetTest {
    private final List<Object> got = new ArrayList<>();

    @Test
    public void touchpadGesturesReachTheCallback() {
        // Each event is stored as it arrives, and its toString form is compared at the end.
        TouchEvent.Callback callback = got::add;
        headset.registerTouchEventCallback(callback, null);
        service.touch(TouchEvent.GESTURE_TAP, 12, 34);
        idle();
        headset.unregisterTouchEventCallback(callback);
        // Sent after unregistering, so it must not appear in got.
        service.touch(TouchEvent.GESTURE_TAP, 1, 2);
        idle();
        assertEquals("[TouchEvent:TAP(12.0,34.0)]", got.toString());
    }

    @Test
    public void spokenCommandsReachTheirRegistration() {
        VoiceEvent.Callback callback = e -> got.add(e.getCommandIndex());
        // speak returns whether the service matched a registered command, so the test can check
        // matching without waiting for the callback.
        assertTrue(headset.registerVoiceCommands(new String[]{"take photo", "next"}, callback, null));
        assertTrue(service.speak("next"));
        // Registering again replaces the commands of the same registration.
        headset.registerVoiceCommands(new String[]{"back", "take photo"}, callback, null);
        // The second registration dropped "next", so it no longer matches.
        assertFalse(service.speak("next"));
        service.speak("take photo");
        idle();
        headset.unregisterVoiceCommands(callback);
        assertFalse(service.speak("back"));
        // Both callbacks carry index 1: "next" in the first array, then "take photo" in the
        // second.
        assertEquals(List.of(1, 1), got);
    }

    @Test
    public void sensorValuesReachListenersWhileRegistered() {
        com.tellatec.smartglass.core.Sensor accelerometer = headset.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        SensorEventListener listener = e -> got.add(e.values);
        assertTrue(headset.registerSensorListener(listener, accelerometer, 20000, null));
        service.sensorValue(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0.5f);
        // No listener is registered for the gyroscope, so this value is dropped.
        service.sensorValue(Sensor.TYPE_GYROSCOPE, 1, 1, 1);
        idle();
        headset.unregisterSensorListener(listener);
        service.sensorValue(Sensor.TYPE_ACCELEROMETER, 1, 1, 1);
        idle();
        assertEquals(1, got.size());
        // The delta is 0, so the values must match exactly.
        assertArrayEquals(new float[]{0, 9.8f, 0.5f}, (float[]) got.get(0), 0);
    }

    @Test
    public void interactionRulesFocusAndEntryReachTheService() {
        // A single rule matching view names against btn_.*; the service must receive exactly one
        // rule.
        binding.setInteractionRules(List.of(InteractionRule.create().match("btn_.*")
                .set(InteractionRule.NAVIGATION, InteractionRule.NAVIGATION_CYCLIC)));
        Button button = new Button(app);
        button.setId(android.R.id.button1);
        binding.focusView(button);
        binding.enterView(android.R.id.content);
        assertEquals(1, service.request(ServiceAction.INTERACTION_CONFIGURE).getAll(Bag.Key.INTERACTION_RULE).size());
        Bag focus = service.request(ServiceAction.INTERACTION_FOCUS);
        // The button is never laid out, so its bounds are an empty Rect; its id arrives as the
        // resource name.
        assertEquals("android:id/button1 " + new Rect(), focus.get(Bag.Key.INTERACTION_VIEWID) + " " + focus.get(Bag.Key.INTERACTION_BOUNDS));
        assertEquals("android:id/content", service.request(ServiceAction.INTERACTION_ENTER).get(Bag.Key.INTERACTION_VIEWID));
    }

    @Test
    public void pocketUnitReportsItsBattery() {
        pocketUnit.registerBatteryCallback(new PocketUnit.BatteryCallback() {
            @Override
            public void onLevelChanged(float level) {
                got.add(level);
            }
        }, null);
        // The level reported before any change; after the push, both the callback and the getter
        // must show 0.25.
        assertEquals(0.8f, pocketUnit.getBatteryLevel(), 0);
        service.battery(0.25f);
        idle();
        assertEquals(List.of(0.25f), got);
        assertEquals(0.25f, pocketUnit.getBatteryLevel(), 0);
    }

    /** One immediate and one asynchronous request; only the asynchronous result comes later. */
    @Test
    public void capturesFindTheBarcodeBeforeTheCamera() {
        // The service is given the QR code before the camera opens, so every capture can find it.
        // The expected bounds enclose the four corners: x from 8 to 52, y from 18 to 60.
        service.barcode(CaptureRequest.POSTPROCESS_BARCODE_FORMAT_QR_CODE, "PART-42",
                new Point(10, 20), new Point(50, 18), new Point(52, 60), new Point(8, 58));
        ImageReader reader = ImageReader.newInstance(320, 240, PixelFormat.RGBA_8888, 2);
        headset.openCamera(headset.getCameraIdList()[0], new CameraDevice.Listener() {
            public void onOpened(CameraDevice camera) {
                camera.createCaptureSession(List.of(reader.getSurface()), new CaptureSession.Listener() {
                    public void onConfigured(CaptureSession session) {
                        List<CaptureRequest> requests = new ArrayList<>();
                        // One burst with an immediate and an asynchronous request, both for QR
                        // codes.
                        for (int mode : new int[]{CaptureRequest.POSTPROCESS_MODE_IMMEDIATE, CaptureRequest.POSTPROCESS_MODE_ASYNCHRONOUS}) {
                            CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_BARCODE);
                            builder.addTarget(reader.getSurface());
                            builder.set(CaptureRequest.POSTPROCESS_MODE, mode);
                            builder.set(CaptureRequest.POSTPROCESS_BARCODE_FORMATS, new String[]{"QR_CODE"});
                            requests.add(builder.build());
                        }
                        session.captureBurst(requests, new CaptureListener2() {
                            public void onCaptureCompleted(CaptureSession s, CaptureRequest request, CaptureResult result) {
                                got.add(result.get(CaptureResult.POSTPROCESS_BARCODES));
                            }

                            public void onPostProcessCompleted(CaptureSession s, CaptureRequest request, CaptureResult result) {
                                got.add(result.get(CaptureResult.POSTPROCESS_BARCODES));
                            }
                        }, null);
                    }

                    public void onConfigureFailed(CaptureSession session, int reason) {}
                    public void onClosed(CaptureSession session) {}
                    public void onActive(CaptureSession session) {}
                    public void onCaptureQueueEmpty(CaptureSession session) {}
                    public void onReady(CaptureSession session) {}
                }, null);
            }

            public void onDisconnected(CameraDevice camera) {}
            public void onError(CameraDevice camera, int error) {}
            public void onClosed(CameraDevice camera) {}
        }, null);
        // Three results are expected: the immediate completion with barcodes, the asynchronous
        // completion without them (null), and the later post-process result with them.
        runUntil(() -> got.size() == 3);
        Barcode code = ((Barcode[]) got.get(0))[0];
        assertEquals("QR_CODE PART-42 PART-42 " + new Rect(8, 18, 52, 60),
                code.getFormat() + " " + code.getValue() + " " + new String(code.getRawData()) + " " + code.getBounds());
        assertNull(got.get(1));
        assertEquals("PART-42", ((Barcode[]) got.get(2))[0].getValue());
    }
}
