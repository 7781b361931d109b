/*
 * Runs as a Robolectric test, or from main through JUnitCore, as one sequence of steps that waits
 * on callback results. The listener callbacks store the headset, the newest frame description and
 * the opened and closed camera in atomic fields. The test method reads each of these back through
 * Camera2Example.await before it takes its next step. The steps run in a fixed order: bind, take
 * the headset, open the camera, see a first frame, switch the torch on and wait for a changed
 * frame, then close the camera before detaching the headset and unbinding.
 */
package com.tellatec.examples;

import android.app.Application;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecManager;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureSession;
import com.tellatec.smartglass.service.TellatecService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Headset SDK core example: binds TellatecManager to the headset service, takes the headset it
 * reports, opens its first camera with a repeating preview into an ImageReader and switches the
 * torch, printing the callbacks and how bright the frames are. The host's part: the headset
 * service stand-in bound (as in Camera2Example), and at the end the headset unplugged.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreExample {
    /**
     * Written from the service and camera callbacks and read by the test method; the atomic
     * references carry each value between those callers.
     */
    private final AtomicReference<Headset> headset = new AtomicReference<>();
    /**
     * Holds only the newest description, since each frame overwrites it; the torch loop compares
     * it against the first one seen.
     */
    private final AtomicReference<String> frame = new AtomicReference<>();
    private final AtomicReference<CameraDevice> opened = new AtomicReference<>();
    private final AtomicReference<CameraDevice> closed = new AtomicReference<>();

    /**
     * Sets the Robolectric property before JUnitCore starts the runner, then exits with 0 when the
     * test passed and 1 otherwise.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(CoreExample.class).wasSuccessful() ? 0 : 1);
    }

    private final TellatecConnection connection = new TellatecConnection() {
        @Override
        public void onTellatecServiceInitialized(TellatecBinding binding) {
            say("service bound");
        }

        @Override
        public void onTellatecServiceError(int error) {
            say("service error " + error);
        }

        @Override
        public void onHeadsetConnected(Headset h) {
            // getCameraIdList is wrapped in List.of only for printing; run later opens the first
            // id in that array.
            say("headset " + h.getSerialNumber() + " connected, cameras " + List.of(h.getCameraIdList()));
            // Publishing the headset here is what lets run get past its first wait.
            headset.set(h);
        }

        @Override
        public void onHeadsetDisconnected(Headset h) {
            say("headset " + h.getSerialNumber() + " disconnected");
        }
    };

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        TellatecService service = Camera2Example.bindHeadsetService(app);
        // The headset service is already set up by Camera2Example.bindHeadsetService when this
        // bind is made, so the connection callbacks can report its headset.
        TellatecManager.getInstance().bind(connection, app, null);
        Headset h = Camera2Example.await(headset);

        // At most two images may be held at once; the listener closes each image after reading it,
        // which keeps acquireNextImage from running out and keeps frames arriving.
        ImageReader reader = ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            Image image = r.acquireNextImage();
            ByteBuffer pixels = image.getPlanes()[0].getBuffer();
            // Averages the first three bytes of the first plane, which are the red, green and blue
            // of the top-left pixel in RGBA_8888; & 0xff reads each signed byte as 0..255, so
            // bytes 30, 60 and 90 give (30+60+90)/3 = 60.
            int brightness = ((pixels.get(0) & 0xff) + (pixels.get(1) & 0xff) + (pixels.get(2) & 0xff)) / 3;
            frame.set(image.getWidth() + "x" + image.getHeight() + ", background brightness " + brightness);
            image.close();
        }, null);
        h.openCamera(h.getCameraIdList()[0], new CameraDevice.Listener() {
            @Override
            public void onOpened(CameraDevice camera) {
                say("camera " + camera.getId() + " opened");
                opened.set(camera);
                // The session gets only the reader's surface, and the preview request below
                // targets that same surface.
                camera.createCaptureSession(List.of(reader.getSurface()), new CaptureSession.Listener() {
                    @Override
                    public void onConfigured(CaptureSession session) {
                        CaptureRequest.Builder preview = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        preview.addTarget(reader.getSurface());
                        // No capture listener or handler is given, so frames are seen only through
                        // the reader.
                        session.setRepeatingRequest(preview.build(), null, null);
                        say("session configured, repeating preview");
                    }

                    @Override public void onConfigureFailed(CaptureSession session, int reason) { say("session failed " + reason); }
                    @Override public void onClosed(CaptureSession session) { say("session closed"); }
                    @Override public void onActive(CaptureSession session) {}
                    @Override public void onCaptureQueueEmpty(CaptureSession session) {}
                    @Override public void onReady(CaptureSession session) {}
                }, null);
            }

            @Override public void onDisconnected(CameraDevice camera) { say("camera disconnected"); }
            @Override public void onError(CameraDevice camera, int error) { say("camera error " + error); }

            @Override
            public void onClosed(CameraDevice camera) {
                say("camera closed");
                // Stored so that run can wait for the close to finish before the headset is
                // detached.
                closed.set(camera);
            }
        }, null);
        // The first frame, taken before the torch is switched on, becomes the dark reference for
        // the loop below.
        String dark = Camera2Example.await(frame);
        say("frame " + dark);

        h.setTorchMode(true);
        say("torch on");
        // Frames already drawn before the torch came on are skipped.
        for (long end = System.currentTimeMillis() + 10_000; frame.get().equals(dark) && System.currentTimeMillis() < end; )
            Camera2Example.idle(20);
        // If no different frame arrived within ten seconds, this prints the dark description
        // again.
        say("frame " + frame.get());
        h.setTorchMode(false);

        // Closing the camera leads to onClosed, which fills closed for the next wait.
        Camera2Example.await(opened).close();
        Camera2Example.await(closed);
        host("unplugs the headset");
        service.detachHeadset();
        Camera2Example.idle(100);
        TellatecManager.getInstance().unbind(connection);
        // The reader is closed last, after the camera has reported onClosed.
        reader.close();
    }

    private static void say(String what) {
        System.out.println("[app] " + what);
    }

    private static void host(String what) {
        System.out.println("[host] " + what);
    }
}
