/*
 * Opens the headset's first camera, configures a session on an ImageReader surface and sets a
 * repeating preview request on it. After two captures complete, the test closes the camera. The
 * listeners append to got, started and completed, so the test can check the shutdown order
 * (captures aborted, then session closed, then camera closed) and that each capture's start
 * timestamp equals its result's sensor timestamp.
 */
package com.tellatec.smartglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.media.ImageReader;

import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.camera.CaptureListener2;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.camera.CaptureSession;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** B2: a headset camera's characteristics, a session with repeating captures, and the close. */
public class HeadsetCameraTest extends HeadsetTest {
    /**
     * Ordered record of abort and close callbacks, checked as an exact list.
     */
    private final List<String> got = new ArrayList<>();
    private final List<Long> started = new ArrayList<>();
    private final List<Long> completed = new ArrayList<>();
    /**
     * Set in onOpened before the session is created, so onConfigured can build requests from it.
     */
    private CameraDevice camera;

    @Test
    public void characteristicsListTheResultKeysAndTheStreamMap() {
        CameraCharacteristics chars = headset.getCameraCharacteristics(headset.getCameraIdList()[0]);
        // Exactly these two keys in this order; any extra key fails the check.
        assertEquals(List.of(CaptureResult.SENSOR_TIMESTAMP, CaptureResult.CONTROL_AF_STATE), chars.getAvailableCaptureResultKeys());
        assertTrue(chars.getKeys().contains(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
        assertTrue(chars.containsKey(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
    }

    /** Captures start at their result's timestamp; closing the camera aborts them and closes the session first. */
    @Test
    public void closingTheCameraEndsItsSessionAndCaptures() {
        // The reader holds at most two images, which the session uses as its output surface.
        ImageReader reader = ImageReader.newInstance(320, 240, PixelFormat.RGBA_8888, 2);
        CaptureListener2 captures = new CaptureListener2() {
            public void onCaptureStarted(CaptureSession s, CaptureRequest request, long timestamp) {
                started.add(timestamp);
            }

            public void onCaptureCompleted(CaptureSession s, CaptureRequest request, CaptureResult result) {
                completed.add(result.get(CaptureResult.SENSOR_TIMESTAMP));
            }

            public void onCaptureSequenceAborted(CaptureSession s, int sequenceId) {
                got.add("aborted");
            }
        };
        CaptureSession.Listener session = new CaptureSession.Listener() {
            public void onConfigured(CaptureSession s) {
                CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.addTarget(reader.getSurface());
                s.setRepeatingRequest(builder.build(), captures, null);
            }

            public void onClosed(CaptureSession s) {
                got.add("session closed");
            }

            public void onConfigureFailed(CaptureSession s, int reason) {}
            public void onActive(CaptureSession s) {}
            public void onCaptureQueueEmpty(CaptureSession s) {}
            public void onReady(CaptureSession s) {}
        };
        headset.openCamera(headset.getCameraIdList()[0], new CameraDevice.Listener() {
            public void onOpened(CameraDevice c) {
                camera = c;
                c.createCaptureSession(List.of(reader.getSurface()), session, null);
            }

            public void onClosed(CameraDevice c) {
                got.add("camera closed");
            }

            public void onDisconnected(CameraDevice c) {}
            public void onError(CameraDevice c, int error) {}
        }, null);
        // Frames come in real time, so runUntil polls until at least two captures complete before
        // closing.
        runUntil(() -> completed.size() >= 2);
        camera.close();
        runUntil(() -> got.contains("camera closed"));
        assertEquals(List.of("aborted", "session closed", "camera closed"), got);
        // Only the first two captures are compared, because more may have started without
        // completing before the close.
        assertEquals(completed.subList(0, 2), started.subList(0, 2));
    }
}
