package com.tellatec.smartglass.support.camera2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.util.Range;

import com.tellatec.examples.Camera2Example;
import com.tellatec.smartglass.service.TellatecService;
import com.tellatec.smartglass.support.camera2.internal.KeyConverter;
import com.tellatec.smartglass.support.camera2.internal.impl.CameraManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One manager over the host's phone camera "0" (Robolectric's camera shadows) and the headset
 * service stand-in's cameras "headset0.0" and "headset0.1", as Camera2Example sets them up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Camera2Example.PhoneCameraSession.class)
public class CameraManagerTest {
    /**
     * Tests index into this list by position, so the order of callbacks matters.
     */
    private final List<String> events = new ArrayList<>();
    private TellatecService service;
    private CameraManager manager;

    @Before
    public void phoneAndHeadset() throws Exception {
        // The manager is a process-wide singleton; each test gets one over its own application.
        Field instance = CameraManagerImpl.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        service = Camera2Example.bindHeadsetService(app);
        manager = CameraManager.getInstance(app);
        // Null handler for both callbacks. Their events are collected while awaitEvent idles.
        manager.registerAvailabilityCallback(new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(String cameraId) {
                events.add(cameraId + " available");
            }

            @Override
            public void onCameraUnavailable(String cameraId) {
                events.add(cameraId + " unavailable");
            }
        }, null);
        manager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                events.add(cameraId + " torch " + enabled);
            }
        }, null);
        Camera2Example.addPhoneCamera(app, "0");
        // Setup waits on headset0.1 because it is reported last, as the first test's order shows.
        awaitEvent("headset0.1 available");
    }

    /**
     * Polls events for up to 10 seconds, with Camera2Example.idle(20) between checks so queued
     * callbacks are delivered. On failure, the message lists every event seen.
     */
    private void awaitEvent(String event) {
        long end = System.currentTimeMillis() + 10_000;
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no " + event + " in " + events);
            Camera2Example.idle(20);
        }
    }

    @Test
    public void phoneCameraRunsARepeatingRequest() throws Exception {
        // The order of the setup events: the phone first, then both headset cameras.
        assertEquals(List.of("0 available", "headset0.0 available", "headset0.1 available"), events);
        assertArrayEquals(new String[]{"0", "headset0.0", "headset0.1"}, manager.getCameraIdList());

        // The one-element array receives the frame size. It is not checked for the phone.
        CaptureResult result = Camera2Example.repeat(manager, "0", new String[1]);
        assertEquals("0 preview", result.getTag());
        assertNotNull(result.get(CaptureResult.SENSOR_TIMESTAMP));

        // The phone camera has a torch, so the change reaches the torch callback.
        manager.setTorchMode("0", true);
        awaitEvent("0 torch true");
    }

    @Test
    public void headsetCameraRunsARepeatingRequest() throws Exception {
        String[] frame = new String[1];
        CaptureResult result = Camera2Example.repeat(manager, "headset0.1", frame);
        assertEquals("headset0.1 preview", result.getTag());
        assertTrue(result.get(CaptureResult.SENSOR_TIMESTAMP) > 0);
        assertEquals("640x480", frame[0]);
        // Taken while open, given back on close; a headset camera has no torch of its own.
        assertEquals(List.of("headset0.1 unavailable", "headset0.1 available"), events.subList(3, 5));
        assertThrows(CameraAccessException.class, () -> manager.setTorchMode("headset0.1", true));

        // The detach takes both headset cameras away, in id order, and removes them from the id
        // list.
        service.detachHeadset();
        awaitEvent("headset0.0 unavailable");
        assertEquals(List.of("headset0.0 unavailable", "headset0.1 unavailable"), events.subList(5, 7));
        assertArrayEquals(new String[]{"0"}, manager.getCameraIdList());
    }

    /** A listener registering from another thread while a camera is taken waits its turn, then hears the camera's state. */
    @Test
    public void availabilityListenersRegisterWhileACameraReports() throws Exception {
        List<String> late = new ArrayList<>();
        CameraManager.AvailabilityCallback lateCallback = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraUnavailable(String cameraId) {
                late.add(cameraId + " unavailable");
            }
        };
        // Started only from inside the slow handler's first post.
        Thread registering = new Thread(() -> manager.registerAvailabilityCallback(lateCallback, new Handler(Looper.getMainLooper())));
        AtomicBoolean armed = new AtomicBoolean();
        // Posting to these listeners gives the other thread its time to register.
        Handler slow = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // getAndSet clears armed, so only the first post starts the thread.
                if (armed.getAndSet(false)) {
                    registering.start();
                    try {
                        // Waits at most 200 ms, so the post goes on even while the registering
                        // thread is still held up.
                        registering.join(200);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        // Three listeners behind the slow handler keep the report going across several posts.
        for (int i = 0; i < 3; i++)
            manager.registerAvailabilityCallback(new CameraManager.AvailabilityCallback() {}, slow);
        armed.set(true);
        // Opening the camera makes it unavailable, which starts the report that reaches the slow
        // handler.
        Camera2Example.open(manager, "headset0.1", new AtomicReference<>());
        registering.join();
        awaitEvent("headset0.1 unavailable");
        Camera2Example.idle(20);
        // The late listener still hears the state of the camera taken while it was registering.
        assertTrue(late.contains("headset0.1 unavailable"));
    }

    @Test
    public void requestKeysMapOntoEachCamerasOwnKeys() throws Exception {
        CaptureRequest.Builder headset = Camera2Example.open(manager, "headset0.1", new AtomicReference<>())
                .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        // The service's defaults: YUY2, and no crop of the largest output size (it reports no array).
        assertEquals(Integer.valueOf(ImageFormat.YUY2), headset.get(CaptureRequest.FORMAT));
        // 1920x1080 is the whole output, so the default crop is the full frame.
        assertEquals(new Rect(0, 0, 1920, 1080), headset.get(CaptureRequest.SCALER_CROP_REGION));
        // The crop region goes to the headset as zoom 2 about an offset centre, and comes back.
        headset.set(CaptureRequest.SCALER_CROP_REGION, new Rect(580, 270, 1540, 810));
        headset.set(CaptureRequest.FORMAT, ImageFormat.JPEG);
        headset.set(CaptureRequest.CONTROL_AF_MODE, null);
        // No exposure limits reported: no default, so the key is cleared.
        headset.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 5_000_000L);
        headset.set(CaptureRequest.SENSOR_EXPOSURE_TIME, null);
        CaptureRequest request = headset.build();
        assertEquals(new Rect(580, 270, 1540, 810), request.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(Integer.valueOf(ImageFormat.JPEG), request.get(CaptureRequest.FORMAT));
        // A null AF mode reads back as 0 rather than missing.
        assertEquals(Integer.valueOf(0), request.get(CaptureRequest.CONTROL_AF_MODE));
        assertFalse(request.containsKey(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertTrue(request.getKeys().contains(CaptureRequest.SCALER_CROP_REGION));
        // NV21 is refused on the headset camera.
        assertThrows(IllegalArgumentException.class, () -> headset.set(CaptureRequest.FORMAT, ImageFormat.NV21));

        CaptureRequest.Builder phone = Camera2Example.open(manager, "0", new AtomicReference<>())
                .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        // JPEG is refused as FORMAT on the phone camera.
        assertThrows(IllegalArgumentException.class, () -> phone.set(CaptureRequest.FORMAT, ImageFormat.JPEG));
    }

    @Test
    public void convertersTurnCropGainFormatAndExposureIntoEachStacksValues() throws Exception {
        CameraCharacteristics phone = manager.getCameraCharacteristics("0");
        KeyConverter.CropRegionConverter crop = new KeyConverter.CropRegionConverter();
        Rect region = new Rect(1100, 700, 3100, 2200);
        // The phone's array is 4000x3000, and 2000x1500 is half of it, so zoom is 2. The centre
        // (2100, 1450) minus (2000, 1500) gives the offset (100, -50).
        assertEquals(new Pair<>(2f, new Point(100, -50)), crop.convertEtoITellatec(region, phone, null, null));
        assertEquals(region, crop.convertITellatecToE(new Pair<>(2f, new Point(100, -50)), phone, null, null));
        // Zoom 0.5 with no centre gives the whole 4000x3000 array.
        assertEquals(new Rect(0, 0, 4000, 3000), crop.convertITellatecToE(new Pair<>(0.5f, null), phone, null, null));
        // An empty rect has no size to derive a zoom from, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> crop.convertEtoITellatec(new Rect(), phone, null, null));

        // Gain 1 is the phone's lowest ISO (100); its highest gain is 1600 / 100.
        KeyConverter.SensorSensitivityConverter gain = new KeyConverter.SensorSensitivityConverter();
        // 2.5 times the lowest ISO of 100 is 250.
        assertEquals(Integer.valueOf(250), gain.convertEtoIAndroid(2.5f, phone, null, null));
        // ISO 400 divided by 100 is a gain of 4.
        assertEquals(Float.valueOf(4f), gain.convertIAndroidToE(400, phone, null, null));
        assertEquals(Float.valueOf(16f), phone.get(CameraCharacteristics.SENSOR_MAX_GAIN));

        KeyConverter.FormatConverter format = new KeyConverter.FormatConverter();
        assertEquals(Integer.valueOf(com.tellatec.smartglass.core.camera.CaptureRequest.FORMAT_Y8),
                format.convertEtoITellatec(ImageFormat.Y8, phone, null, null));
        assertEquals(Integer.valueOf(ImageFormat.YUY2),
                format.convertITellatecToE(com.tellatec.smartglass.core.camera.CaptureRequest.FORMAT_YUY2, phone, null, null));
        // An unknown Tellatec format code maps to -1.
        assertEquals(-1, KeyConverter.FormatConverter.fromTellatec(99));

        // A phone's exposure range gives both ends; a headset's range is built from its ends.
        assertEquals(Long.valueOf(10_000L), phone.get(CameraCharacteristics.SENSOR_MIN_EXPOSURE_TIME));
        assertEquals(Long.valueOf(1_000_000_000L), phone.get(CameraCharacteristics.SENSOR_MAX_EXPOSURE_TIME));
        // With a null input, the converter builds the range from the phone's minimum and maximum
        // exposure.
        assertEquals(new Range<>(10_000L, 1_000_000_000L),
                new KeyConverter.SensorExposureTimeRangeConverter().convertITellatecToE(null, phone, null, null));
        // The headset reports no exposure limits, so it has no exposure range.
        assertNull(manager.getCameraCharacteristics("headset0.0").get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));
    }
}
