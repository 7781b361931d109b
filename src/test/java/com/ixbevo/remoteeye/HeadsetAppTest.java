package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.HandlerThread;
import android.view.View;
import android.widget.TextView;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.ixbevo.remoteeye.integrations.PartnerIntegrator;
import com.ixbevo.remoteeye.integrations.tellatec.Tellatec;
import com.ixbevo.remoteeye.integrations.tellatec.TellatecCapturer;
import com.ixbevo.remoteeye.video.CallResolution;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.internal.TypedBundle;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;
import com.tellatec.smartglass.service.TellatecService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A23 the headset, on a phone with the headset service stand-in installed: labels, calls from its
 * cameras, the expert's controls, unplugging and service errors.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadsetAppTest extends AppTest {
    // Robolectric's RGBA_8888 ImageReader holds B, G, R, A bytes where a device holds R, G, B, A, so
    // the capturer's swap shows the stand-in main camera's blue as red here.
    private static final int MAIN_CAMERA = Color.RED;
    private TellatecService service;

    @Override
    protected void beforeStart() {
        Application app = RuntimeEnvironment.getApplication();
        service = Host.phone(app, true);
        if (name.getMethodName().startsWith("oldService")) {
            // An old version of the service app: its binder speaks the SDK's former interface.
            Intent bind = new Intent().setComponent(Host.HEADSET_SERVICE);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, Host.HEADSET_SERVICE,
                    new Binder("com.tellatec.smartglass.core.internal.ITellatecService"));
        }
    }

    private BaseVideoCapturer call() throws Exception {
        await("deviceconnected");
        String session = "session-" + name.getMethodName();
        server.push("getCallOT", "key", session, "token", "{}", 1);
        Publisher[] publisher = new Publisher[1];
        runUntil(() -> (publisher[0] = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "tokboxManager"), "otPublisher")) != null
                && publisher[0].getCapturer().getFrameCount() > 0);
        Session.publishStandInStream(session, "EXPERT");
        return publisher[0].getCapturer();
    }

    /** The top-left pixel of the capturer's last frame (B, G, R, A bytes): the stand-in camera's background. */
    private static int background(BaseVideoCapturer capturer) {
        return ByteBuffer.wrap(capturer.getLastFrame()).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    @Test
    public void connectedHeadsetTurnsTheLabelsWhiteAndBold() {
        TextView makeCall = activity.findViewById(R.id.txtMakeCall);
        runUntil(() -> makeCall.getCurrentTextColor() == Color.WHITE);
        for (int id : new int[]{R.id.txtChatLayout, R.id.txtMuteMicrophone, R.id.txtInverterLayout, R.id.txtRemoteRecording,
                R.id.txtSendFiles, R.id.txtMakeCall, R.id.txtUnlink}) {
            TextView label = activity.findViewById(id);
            assertEquals(Color.WHITE, label.getCurrentTextColor());
            assertTrue(label.getTypeface().isBold());
        }
        for (int id : new int[]{R.id.txtSendFiles, R.id.txtUnlink, R.id.txtRemoteRecording, R.id.txtMakeCall, R.id.tipExpertsList})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals("11", DeviceInformation.INSTANCE.getDeviceType());

        // a USB camera takes sending files away, and the label goes with its button
        Host.attachUsbCamera(activity.getApplication());
        runUntil(() -> !DeviceInformation.INSTANCE.sendFiles());
        server.push("showMainScreen", true);
        runUntil(() -> activity.findViewById(R.id.txtSendFiles).getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnSendFiles).getVisibility());
    }

    /** Medium resolution: zoom 1-3 on the main camera, 4-6 on the zoom camera (dark) with the laser. */
    @Test
    public void callCapturesFromTheHeadsetAndTheExpertsControlsReachIt() throws Exception {
        BaseVideoCapturer capturer = call();
        assertTrue(capturer instanceof TellatecCapturer);
        assertEquals(640, capturer.getLastFrameWidth());
        assertEquals(MAIN_CAMERA, background(capturer));
        assertTrue(new JSONObject((String) await("deviceConfig").get(1)).getBoolean("showAutoFocusButton"));
        assertEquals(6L, await("zoomLevels").get(1));

        server.push("zoom", 4);
        runUntil(() -> background(capturer) == Color.DKGRAY);
        assertEquals(1, (int) service.request(ServiceAction.LASER_SET).get(Bag.Key.LASER_MODE));
        // The zoom camera focuses once on its own; the expert's autoFocus asks again.
        Bag zoomed = service.request(ServiceAction.CAMERA_CAPTURE);
        server.push("autoFocus");
        runUntil(() -> service.request(ServiceAction.CAMERA_CAPTURE) != zoomed);
        Bag focus = service.request(ServiceAction.CAMERA_CAPTURE).get(Bag.Key.CAMERA_REQUEST);
        assertEquals(1, (int) new TypedBundle(focus, Bag.Key.CAMERA_REQUEST_BUNDLE).get(CaptureRequest.CONTROL_AF_TRIGGER));
        server.push("zoom", 2);
        runUntil(() -> background(capturer) == MAIN_CAMERA);
        assertEquals(0, (int) service.request(ServiceAction.LASER_SET).get(Bag.Key.LASER_MODE));
        server.push("flashlight");
        runUntil(() -> background(capturer) == Color.LTGRAY);
    }

    /** Unplugged in a call: the capture stops, the message shows, the labels go; the call ends cleanly later. */
    @Test
    public void unpluggedHeadsetShowsTheDisconnectMessage() throws Exception {
        BaseVideoCapturer capturer = call();
        service.detachHeadset();
        runUntil(() -> activity.getString(R.string.tellatec_headset_disconnected).equals(ShadowToast.getTextOfLatestToast()));
        runUntil(() -> !capturer.isCaptureStarted());
        assertFalse(DeviceInformation.INSTANCE.isTellatec());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtSendFiles).getVisibility());
        Session.dropStandInStream("session-" + name.getMethodName(), "EXPERT");
        runUntil(() -> !activity.isStreaming());
    }

    /** The old service's error through the SDK, then each error flag as the SDK reports it: 1 (no service) says nothing. */
    @Test
    public void oldServiceShowsItsErrorAndEachFlagItsMessage() {
        String error = activity.getString(R.string.tellatec_service_error);
        runUntil(() -> ShadowToast.showedToast(error + " " + activity.getString(R.string.tellatec_service_error3)));
        TellatecConnection sdk = ReflectionHelpers.getField(PartnerIntegrator.INSTANCE.getTellatec(), "tellatecGlassEvents");
        int[] flags = {0, 1, 2, 4, 6};
        String[] details = {" " + activity.getString(R.string.tellatec_service_error0), null,
                " " + activity.getString(R.string.tellatec_service_error2), " " + activity.getString(R.string.tellatec_service_error4), ""};
        for (int i = 0; i < flags.length; i++) {
            int shown = ShadowToast.shownToastCount();
            sdk.onTellatecServiceError(flags[i]);
            assertEquals(details[i] == null ? shown : shown + 1, ShadowToast.shownToastCount());
            if (details[i] != null) assertEquals(error + details[i], ShadowToast.getTextOfLatestToast());
        }
    }

    /** A new activity (a turn of the screen) leaves nothing of the old one's headset link running. */
    @Test
    public void recreatedActivityReleasesTheOldHeadsetLink() {
        runUntil(DeviceInformation.INSTANCE::isTellatec);
        Tellatec old = PartnerIntegrator.INSTANCE.getTellatec();
        HandlerThread thread = ReflectionHelpers.getField(old, "threadTellatec");
        controller.recreate();
        runUntil(DeviceInformation.INSTANCE::isTellatec);
        assertFalse(EventBus.getDefault().isRegistered(old));
        runUntil(() -> !thread.isAlive());
    }

    /** HD leaves 2 levels a camera (4 in all), the others 3 (6); camera ids cycle round, the second is the zoom camera. */
    @Test
    public void zoomLevelsFollowTheResolutionAndCameraIdsCycle() throws Exception {
        runUntil(DeviceInformation.INSTANCE::isTellatec);
        assertEquals(4, DeviceInformation.INSTANCE.getZoomNumberOfLevels(CallResolution.HD));
        assertEquals(6, DeviceInformation.INSTANCE.getZoomNumberOfLevels(CallResolution.LOW));
        Object ids = ReflectionHelpers.callConstructor(Class.forName("com.ixbevo.remoteeye.integrations.tellatec.CurrentCameraId"),
                ClassParameter.from(String[].class, new String[]{"a", "b", "c"}));
        StringBuilder cycled = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            cycled.append((String) ReflectionHelpers.callInstanceMethod(ids, "cycle"));
            if (ReflectionHelpers.callInstanceMethod(ids, "isUsingZoomCamera")) cycled.append("*");
        }
        assertEquals("b*cab*", cycled.toString());
    }
}
