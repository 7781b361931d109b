/*
 * Exercises USB (OTG) camera support through PartnerIntegrator's OtgCamera. Attaching a camera
 * shows a toast and marks it connected, a pushed call then captures from it, and detaching shows
 * the detached message. The tests also check which attached USB devices are not taken as cameras,
 * and how the capturer chooses its capture size from the camera's supported sizes for a
 * resolution.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.widget.Toast;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.ixbevo.remoteeye.integrations.PartnerIntegrator;
import com.ixbevo.remoteeye.integrations.otgCameras.OtgCamera;
import com.ixbevo.remoteeye.integrations.otgCameras.OtgCameraCapturer;
import com.ixbevo.remoteeye.video.CallResolution;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** A22 USB (OTG) camera. */
public class OtgCameraTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private OtgCamera otgCamera() {
        return PartnerIntegrator.INSTANCE.getOtgCamera();
    }

    private Publisher publisher() {
        // The publisher is private inside the activity's tokboxManager, read by reflection; it
        // stays null until a call starts.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "tokboxManager"), "otPublisher");
    }

    @Test
    public void usbCameraFeedsTheCallUntilDetachedThenTheErrorShows() throws Exception {
        await("deviceconnected");
        UsbDevice camera = Host.attachUsbCamera(app);
        runUntil(() -> activity.getString(R.string.otgCameraAttached).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(otgCamera().isConnected());

        server.push("getCallOT", "key", "otg", "token", "{}", 0);
        // Waits until the publisher exists and its capturer has delivered more than three frames
        // before reading the frame size.
        runUntil(() -> publisher() != null && publisher().getCapturer().getFrameCount() > 3);
        BaseVideoCapturer capturer = publisher().getCapturer();
        assertTrue(capturer instanceof OtgCameraCapturer);
        assertEquals(1280, capturer.getLastFrameWidth());
        // With a USB camera the zoom-levels message reports zero levels.
        assertEquals(0L, await("zoomLevels").get(1));

        Host.detachUsbDevice(app, camera);
        // Detaching during a call shows a long toast. The next test, detaching outside a call,
        // expects a short one.
        runUntil(() -> ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_LONG);
        assertEquals(activity.getString(R.string.otgCameraDetached), ShadowToast.getTextOfLatestToast());
        assertFalse(otgCamera().isConnected());
    }

    @Test
    public void headsetsAndVisionArGlassesAreNoCameras() {
        // A device from the headset maker and one named like the Vision AR glasses are not taken
        // as cameras. A device with no maker is taken as one even when its name resembles the
        // glasses'.
        UsbDevice headset = Host.attachUsbDevice(app, "Tellatec GmbH", "Smartglass");
        Host.attachUsbDevice(app, "Vision", activity.getString(R.string.visionArGlassName));
        run(100);
        assertFalse(otgCamera().isConnected());
        UsbDevice camera = Host.attachUsbDevice(app, null, "Vision AR glass");
        runUntil(() -> otgCamera().isConnected());
        // Detaching a device that is not the camera leaves the camera connected.
        Host.detachUsbDevice(app, headset);
        run(100);
        assertTrue(otgCamera().isConnected());
        Host.detachUsbDevice(app, camera);
        runUntil(() -> !otgCamera().isConnected());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void captureTakesTheLastSizeOfTheWantedHeightElse640x480() {
        Host.attachUsbCamera(app);
        runUntil(() -> otgCamera().isConnected());
        // Saves the current size list so the finally block can restore it for later tests.
        List<Size> sizes = new UVCCamera().getSupportedSizeList();
        // From 640x480, 800x480 and 320x240, MEDIUM gets 800x480, the last of the two sizes 480
        // high. HD finds no size of its height and falls back to 640x480.
        UVCCamera.setStandInSizes(List.of(new Size(640, 480), new Size(800, 480), new Size(320, 240)));
        try {
            int[][] wanted = {{800, 480}, {640, 480}};
            CallResolution[] resolutions = {CallResolution.MEDIUM, CallResolution.HD};
            for (int i = 0; i < 2; i++) {
                OtgCameraCapturer capturer = new OtgCameraCapturer(otgCamera(), resolutions[i]);
                capturer.startCapture();
                assertEquals(wanted[i][0], capturer.getCaptureSettings().width);
                assertEquals(wanted[i][1], capturer.getCaptureSettings().height);
                capturer.stopCapture();
            }
        } finally {
            UVCCamera.setStandInSizes(sizes);
        }
    }
}
