/*
 * Exercises the SDK's camera2-style CameraManager end to end under Robolectric. run binds the
 * headset service, registers availability, torch and headset callbacks and adds a phone camera "0"
 * to Robolectric's camera2 shadows. Then, for the phone camera and the headset camera, it calls
 * repeat, which opens the camera, configures a session on an ImageReader, waits for one capture
 * result and closes everything. Every wait goes through await, which drives the main looper in
 * step with real time until a callback has filled an AtomicReference. PhoneCameraSession makes
 * Robolectric's phone session answer a repeating request with one result.
 */
package com.tellatec.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.service.TellatecService;
import com.tellatec.smartglass.support.camera2.CameraAccessException;
import com.tellatec.smartglass.support.camera2.CameraCaptureSession;
import com.tellatec.smartglass.support.camera2.CameraDevice;
import com.tellatec.smartglass.support.camera2.CameraManager;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.CaptureResult;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The camera2-style CameraManager over a phone camera and a headset camera, doing the host's
 * part: a phone camera "0" registered with Robolectric's camera shadows and the headset service
 * stand-in bound. Lists the cameras, runs a repeating request on each (one result, and the
 * frame size where the camera draws one: Robolectric's phone camera draws none), closes them,
 * switches the torch and prints what the callbacks report.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Camera2Example.PhoneCameraSession.class)
public class Camera2Example {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Camera2Example.class);
        // Failure traces are printed before the process exits with 1.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The binding is registered before the manager is obtained.
        bindHeadsetService(app);
        CameraManager manager = CameraManager.getInstance(app);
        manager.registerAvailabilityCallback(new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(String cameraId) {
                System.out.println("[camera2] available: " + cameraId);
            }

            @Override
            public void onCameraUnavailable(String cameraId) {
                System.out.println("[camera2] unavailable: " + cameraId);
            }
        }, null);
        manager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                System.out.println("[camera2] torch " + cameraId + ": " + (enabled ? "on" : "off"));
            }
        }, null);
        // Added only after the availability and torch callbacks are registered.
        addPhoneCamera(app, "0");
        AtomicReference<String> headset = new AtomicReference<>();
        manager.registerHeadsetCallback(new CameraManager.HeadsetCallback() {
            @Override
            public void onHeadsetConnected(Headset h) {
                headset.set(h.getSerialNumber());
            }
        }, null);
        // Blocks, driving the looper, until a headset reports its serial number, and fails with
        // AssertionError after 10 s.
        System.out.println("[camera2] headset connected: " + await(headset));
        System.out.println("[camera2] cameras: " + String.join(", ", manager.getCameraIdList()));

        // Both cameras go through the same repeat, so their output lines can be compared.
        for (String id : new String[]{"0", "headset0.0"}) {
            String[] frame = new String[1];
            CaptureResult result = repeat(manager, id, frame);
            System.out.println("[camera2] " + id + " result: " + result.getTag() + ", timestamp "
                    + result.get(CaptureResult.SENSOR_TIMESTAMP) + ", frame " + (frame[0] == null ? "none" : frame[0]));
        }
        manager.setTorchMode("0", true);
        // A CameraAccessException from the headset torch is caught and its message printed, so the
        // run still succeeds.
        try {
            manager.setTorchMode("headset0.0", true);
        } catch (CameraAccessException e) {
            System.out.println("[camera2] headset torch: " + e.getMessage());
        }
        // Gives posted torch callbacks 200 ms to be delivered before the test ends.
        idle(200);
    }

    /**
     * Opens the camera, runs a repeating preview request into an ImageReader until the first
     * result, puts the size of the frame the reader got (if any) in frame[0], then stops and
     * closes everything.
     */
    public static CaptureResult repeat(CameraManager manager, String id, String[] frame) throws Exception {
        AtomicReference<String> closed = new AtomicReference<>();
        CameraDevice camera = open(manager, id, closed);
        // At most two images; closing each one in the listener returns its buffer, so the reader
        // can keep receiving.
        ImageReader reader = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            try (Image image = r.acquireNextImage()) {
                // null when an earlier call already took the frame this one was told of
                if (image != null) frame[0] = image.getWidth() + "x" + image.getHeight();
            }
        }, null);
        AtomicReference<CameraCaptureSession> configured = new AtomicReference<>();
        camera.createCaptureSession(List.of(reader.getSurface()), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                configured.set(session);
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                System.out.println("[camera2] " + id + " session failed");
            }
        }, null);
        // A failed configuration only prints, so this await then times out after 10 s.
        CameraCaptureSession session = await(configured);
        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(reader.getSurface());
        // The tag lets the printed result show which request produced it.
        builder.setTag(id + " preview");
        AtomicReference<CaptureResult> first = new AtomicReference<>();
        session.setRepeatingRequest(builder.build(), new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, CaptureResult result) {
                // compareAndSet keeps the first result even if more arrive before the request is
                // stopped.
                first.compareAndSet(null, result);
            }
        }, null);
        CaptureResult result = await(first);
        // Tears down in order: the repeating request, then the session, camera and reader;
        // await(closed) then waits for onClosed to confirm the camera closed.
        session.stopRepeating();
        session.close();
        camera.close();
        reader.close();
        System.out.println("[camera2] closed: " + await(closed));
        return result;
    }

    /** Opens the camera and waits for it; its id goes into closed once it has closed. */
    public static CameraDevice open(CameraManager manager, String id, AtomicReference<String> closed)
            throws CameraAccessException {
        AtomicReference<CameraDevice> device = new AtomicReference<>();
        manager.openCamera(id, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                device.set(camera);
            }

            @Override
            public void onClosed(CameraDevice camera) {
                // Fills the caller's reference, which repeat waits on after closing.
                closed.set(camera.getId());
            }

            // Disconnects are ignored.
            @Override
            public void onDisconnected(CameraDevice camera) {
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                System.out.println("[camera2] " + camera.getId() + " error " + error);
            }
        }, null);
        // Throws AssertionError when onOpened does not arrive within 10 s.
        return await(device);
    }

    /** The host's part: binds the headset service stand-in where the SDK looks for it. */
    public static TellatecService bindHeadsetService(Application app) {
        // Robolectric creates the service, and its binder from onBind is registered so a
        // bindService for this component is answered with that binder directly.
        TellatecService service = Robolectric.setupService(TellatecService.class);
        ComponentName cn = new ComponentName("com.tellatec.smartglass.service", "com.tellatec.smartglass.service.TellatecService");
        Intent intent = new Intent().setComponent(cn);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, service.onBind(intent));
        return service;
    }

    /** The host's part: a 4000x3000 back camera with ISO 100-1600 and 10 µs-1 s exposures. */
    public static void addPhoneCamera(Application app, String id) {
        android.hardware.camera2.CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
        // Active array of 4000x3000 pixels; the ranges below are ISO 100 to 1600 and exposure in
        // nanoseconds, 10_000 ns = 10 µs to 1_000_000_000 ns = 1 s.
        shadow.set(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        shadow.set(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(10_000L, 1_000_000_000L));
        // Registers the characteristics under the given id with the platform camera2
        // CameraManager's shadow.
        shadowOf((android.hardware.camera2.CameraManager) app.getSystemService(android.content.Context.CAMERA_SERVICE)).addCamera(id, chars);
    }

    /** Runs the main looper, its clock in step with real time, until the value is there. */
    public static <T> T await(AtomicReference<T> value) {
        // A 10 s wall-clock deadline; a value already set returns at once without idling.
        long end = System.currentTimeMillis() + 10_000;
        while (value.get() == null) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle(20);
        }
        return value.get();
    }

    public static void idle(long millis) {
        // Runs tasks due within millis on the looper's clock, then sleeps as long in real time, so
        // looper-delayed posts and work from other threads advance together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * The phone camera's part under Robolectric, whose own session drops every request: a
     * repeating request completes one result (with its timestamp) at once.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class PhoneCameraSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int setRepeatingRequest(android.hardware.camera2.CaptureRequest request,
                                          android.hardware.camera2.CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            // With no callback nothing is posted; the id 1 is returned either way.
            if (callback != null) {
                TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                        .set(android.hardware.camera2.CaptureResult.SENSOR_TIMESTAMP, System.nanoTime()).build();
                // The built result carries no request, so the private mRequest field is set to
                // make it refer to the request it answers.
                ReflectionHelpers.setField(result, "mRequest", request);
                // Posted rather than called, so the result arrives on the given handler after
                // setRepeatingRequest returns; one result is sent per call.
                handler.post(() -> callback.onCaptureCompleted(session, request, result));
            }
            return 1;
        }
    }
}
