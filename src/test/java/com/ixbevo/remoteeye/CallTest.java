/*
 * Robolectric tests that drive MainActivity through calls and commands pushed from the test
 * server. Each test checks what the device sends back and how its views, publisher and camera
 * respond. Most tests begin with call, which waits for the connect announcement on the first call,
 * pushes getCallOT, waits until the publisher's capturer is running and then adds the expert's
 * stream. Later steps push events with server.push and wait for device messages with await, which
 * runs the main looper in the meantime. Private fields of the activity, its call manager and the
 * capturer are read through ReflectionHelpers, so renaming those fields breaks these tests.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.ixbevo.remoteeye.video.CallResolution;
import com.ixbevo.remoteeye.video.CustomVideoCapturer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Base64;
import java.util.List;

/** A3 calls, A4 in-call controls, A5 shared screens, A6 pointers, A11 pictures, A12 microphone, A14 see-through. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest extends AppTest {
    /**
     * JUnit creates a fresh instance for each test, so this is null until the test's first call.
     * That is how call knows whether deviceconnected still has to be awaited. After that it holds
     * the session id used to add or drop the expert's streams.
     */
    private String session;

    private Publisher publisher() {
        // Reads the manager's otPublisher by reflection. The value is null until a call has
        // created a publisher, which the wait in call relies on.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "tokboxManager"), "otPublisher");
    }

    /** The expert calls: the device publishes its camera and the expert's voice joins. */
    private void call(int resolution) throws Exception {
        if (session == null) await("deviceconnected"); // announced once, before the first call
        // The id embeds the test method name, for example session-muteButtonStopsTheMicrophone. A
        // second call in the same test reuses the same id.
        session = "session-" + name.getMethodName();
        // The arguments are the key, the session, the token, a JSON options string and the
        // resolution code, in that order. iceConfigPicksTheTurnServerAndPolicies passes real ICE
        // options in the fourth slot.
        server.push("getCallOT", "key", session, "token", "{}", resolution);
        runUntil(() -> publisher() != null && publisher().getCapturer().isCaptureStarted());
        // The expert's stream is added only after capture has started, so every test sees a call
        // that is already publishing.
        Session.publishStandInStream(session, "EXPERT");
    }

    @Test
    public void callPublishesTheCameraAndEndsWhenTheExpertLeaves() throws Exception {
        call(1);
        BaseVideoCapturer capturer = publisher().getCapturer();
        runUntil(() -> capturer.getFrameCount() > 3);
        assertEquals(640, capturer.getLastFrameWidth());
        assertEquals(publisher().getView(), activity.getSurfaceView().getChildAt(0));
        // The second argument of deviceConfig is a JSON string, and this test only reads its
        // showAutoFocusButton flag.
        assertEquals(false, new org.json.JSONObject((String) await("deviceConfig").get(1)).getBoolean("showAutoFocusButton"));
        // The value arrives as a Long, hence 6L. An int 6 would not equal it.
        assertEquals(6L, await("zoomLevels").get(1));

        server.push("getCallOT", "key", "other", "token", "{}", 0);
        runUntil(() -> activity.getString(R.string.error_two_calls).equals(ShadowToast.getTextOfLatestToast()));
        server.push("callCancelled");
        runUntil(() -> !activity.isStreaming());
        assertEquals(activity.getString(R.string.error_call_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getSurfaceView().getChildCount());
        assertFalse(capturer.isCaptureStarted());

        // The session is already set at this point, so call does not wait for deviceconnected a
        // second time.
        call(1);
        BaseVideoCapturer next = publisher().getCapturer();
        Session.dropStandInStream(session, "EXPERT");
        runUntil(() -> !activity.isStreaming());
        assertEquals(0, activity.getSurfaceView().getChildCount());
        assertFalse(next.isCaptureStarted());
    }

    @Test
    public void sharedScreenReplacesThePreviewUntilDropped() throws Exception {
        call(0);
        View preview = publisher().getView();
        Session.publishStandInStream(session, "SHARESCREENSTREAMING");
        runUntil(() -> activity.getSurfaceView().getChildAt(0) != preview);
        Session.dropStandInStream(session, "SHARESCREENSTREAMING");
        runUntil(() -> activity.getSurfaceView().getChildAt(0) == preview);
        assertTrue(activity.isStreaming());
    }

    @Test
    public void redPointerFreezesTheVideoAndTapsSendTheBluePointer() throws Exception {
        call(1);
        BaseVideoCapturer capturer = publisher().getCapturer();
        runUntil(() -> capturer.getFrameCount() > 0);
        // The red pointer at (0.5, 0.25) freezes the video. The frame count must stay the same
        // through a full second of looper time and only rise again after the device reports
        // hidePointer.
        server.push("pointer", 0.5, 0.25, 1);
        runUntil(() -> activity.findViewById(R.id.redDot).getVisibility() == View.VISIBLE);
        long frozen = capturer.getFrameCount();
        run(1000);
        assertEquals(frozen, capturer.getFrameCount());
        await("hidePointer");
        runUntil(() -> capturer.getFrameCount() > frozen);

        View preview = publisher().getView();
        // A tap released at a quarter of the preview width and half its height must come back as
        // showBluePointer with x 0.25 and y 0.5. These are the touch coordinates divided by the
        // preview size.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, preview.getWidth() / 4f, preview.getHeight() / 2f, 0));
        List<Object> blue = await("showBluePointer");
        assertEquals(0.25, (Double) blue.get(1), 0.001);
        assertEquals(0.5, (Double) blue.get(2), 0.001);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blueDot).getVisibility());
        // The blue dot stays visible until the device sends hideBluePointer, after which it is
        // invisible rather than gone.
        await("hideBluePointer");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.blueDot).getVisibility());
    }

    @Test
    public void picturesReachTheExpertAsJpeg() throws Exception {
        call(1);
        runUntil(() -> publisher().getCapturer().getFrameCount() > 0);
        server.push("takeRegularPicture");
        await("messagePictureResponseProcessing");
        // The picture arrives as MIME-style Base64. Its first two decoded bytes must form 0xFFD8,
        // the JPEG start marker: bytes FF and D8 give (0xFF << 8) | 0xD8.
        byte[] jpeg = Base64.getMimeDecoder().decode((String) await("pictureResponse").get(1));
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        await("messagePictureResponseReceiving");

        server.push("takeHDPicture");
        // An HD picture keeps the takingHDPicture view visible through processing and sending, and
        // that view is gone only after the receiving message.
        runUntil(() -> activity.findViewById(R.id.takingHDPicture).getVisibility() == View.VISIBLE);
        await("messagePictureResponseProcessing");
        assertNotNull(await("pictureResponse"));
        await("messagePictureResponseReceiving");
        runUntil(() -> activity.findViewById(R.id.takingHDPicture).getVisibility() == View.GONE);
    }

    @Test
    public void muteButtonStopsTheMicrophone() throws Exception {
        call(1);
        // The mute button is hidden until showMainScreen is pushed with false, so the test waits
        // for it to become visible before clicking.
        server.push("showMainScreen", false);
        TextView mute = activity.findViewById(R.id.btnMuteMicrophone);
        runUntil(() -> mute.getVisibility() == View.VISIBLE);
        // Each click toggles publishing of audio and switches the button label and the multicall
        // mute marker. The later multicallDeviceMuteMic push, which sends the string false, must
        // leave the label on the muted icon.
        mute.performClick();
        assertFalse(publisher().getPublishAudio());
        assertEquals(activity.getString(R.string.ic_muteMicrophone), mute.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.muteMicrophoneMulticall).getVisibility());
        mute.performClick();
        assertTrue(publisher().getPublishAudio());
        assertEquals(View.GONE, activity.findViewById(R.id.muteMicrophoneMulticall).getVisibility());
        server.push("multicallDeviceMuteMic", "false");
        runUntil(() -> mute.getText().toString().equals(activity.getString(R.string.ic_muteMicrophone)));
    }

    @Test
    public void expertControlsReachTheCamera() throws Exception {
        call(1);
        BaseVideoCapturer capturer = publisher().getCapturer();
        // The capturer's mCamera is read by reflection so the parameters the app sets can be
        // checked directly.
        Camera camera = ReflectionHelpers.getField(capturer, "mCamera");
        server.push("changeVideoResolution", 2);
        // Resolution code 2 yields frames 320 pixels wide, half of what code 1 gives.
        runUntil(() -> capturer.getLastFrameWidth() == 320);
        server.push("flashlight");
        runUntil(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()));
        server.push("zoom", 3);
        // The test expects a pushed zoom level of 3 to appear as camera zoom index 24.
        runUntil(() -> camera.getParameters().getZoom() == 24);
        server.push("changePublisherVideoType", true);
        // Switching to the screen video type must keep the publisher's view as the surface's first
        // child.
        runUntil(() -> publisher().getPublisherVideoType() == PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen);
        assertEquals(publisher().getView(), activity.getSurfaceView().getChildAt(0));
    }

    @Override
    protected void beforeStart() {
        super.beforeStart();
        if (name.getMethodName().startsWith("moverio")) ShadowBuild.setManufacturer("EPSON");
        if (name.getMethodName().startsWith("blade")) {
            ShadowBuild.setManufacturer("vuzix");
            ShadowBuild.setModel("Blade");
        }
    }

    @Test
    public void moverioSeeThroughHidesTheExpertViewUnlessAPointerHoldsIt() throws Exception {
        View button = activity.findViewById(R.id.btnSeeThroughModePreference);
        // Expected margins are in pixels: dp times density, truncated to int. For example, 47 dp
        // at density 1.5 gives 70.
        float density = activity.getResources().getDisplayMetrics().density;
        // the default mode keeps the normal margins, on the main screen and in a call
        assertEquals((int) (47 * density), ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).getMarginStart());
        call(1);
        assertEquals((int) (30 * density), ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).getMarginStart());
        View shown = activity.getSurfaceView().getChildAt(0);
        // The see-through button toggles the expert view between invisible and visible and shows a
        // toast. While the red pointer is showing, a click only shows the locked toast and leaves
        // the view visible. After hidePointer the button works again.
        button.performClick();
        assertEquals(activity.getString(R.string.see_through_mode_transparent), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, shown.getVisibility());
        button.performClick();
        assertEquals(View.VISIBLE, shown.getVisibility());
        server.push("pointer", 0.5, 0.5, 1);
        runUntil(() -> activity.findViewById(R.id.redDot).getVisibility() == View.VISIBLE);
        button.performClick();
        assertEquals(activity.getString(R.string.button_locked_reddot), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shown.getVisibility());
        await("hidePointer");
        button.performClick();
        assertEquals(View.INVISIBLE, shown.getVisibility());
    }

    @Test
    public void bladePointersMapIntoTheCentredVideo() throws Exception {
        call(1);
        View surface = activity.getSurfaceView();
        View red = activity.findViewById(R.id.redDot);
        runUntil(() -> surface.getWidth() > 0 && red.getWidth() > 0);
        float half = red.getWidth() / 2f;
        server.push("pointer", 0.5, 0.5, 1);
        runUntil(() -> red.getVisibility() == View.VISIBLE);
        // The dot's left edge is its centre minus half its width, so x 0.5 puts its centre in the
        // middle of the surface.
        assertEquals(surface.getWidth() * 0.5f - half, red.getX(), 0.5f);
        // Heights map into a band: 0.5 * 0.73 + 0.135 = 0.5 of the surface height, so a centred
        // pointer stays centred vertically.
        assertEquals(surface.getHeight() * (0.5f * 0.73f + 0.135f) - red.getHeight() / 2f, red.getY(), 0.5f);
        server.push("pointer", 0.1, 0.5, 1);
        // Pointers near the sides end on the surface edges: x 0.1 puts the dot's centre at 0 and x
        // 0.95 puts it at the full surface width.
        runUntil(() -> red.getX() == -half);
        server.push("pointer", 0.95, 0.5, 1);
        runUntil(() -> red.getX() == surface.getWidth() - half);
    }

    @Test
    public void theFrameStaysFrozenUntilBothPointerCountdownsEnd() throws Exception {
        call(1);
        BaseVideoCapturer capturer = publisher().getCapturer();
        runUntil(() -> capturer.getFrameCount() > 0);
        server.push("pointer", 0.5, 0.5, 1);
        runUntil(() -> activity.findViewById(R.id.redDot).getVisibility() == View.VISIBLE);
        // Two seconds of the red pointer's countdown pass before the green one starts, so the two
        // countdowns end at different times.
        run(2000);
        server.push("pointerGreen", 0.25, 0.5, 1);
        runUntil(() -> activity.findViewById(R.id.greenDot).getVisibility() == View.VISIBLE);
        // the green dot moves from its own place, not from where the red one went
        assertEquals(0f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.greenDot).getAnimation(), "mFromXValue"), 0f);
        long frozen = capturer.getFrameCount();
        await("hidePointer");
        run(500);
        // After the red pointer hides, the frame stays frozen because the green countdown is still
        // running. Frames resume only after hideGreenPointer.
        assertEquals(frozen, capturer.getFrameCount());
        await("hideGreenPointer");
        runUntil(() -> capturer.getFrameCount() > frozen);
    }

    @Test
    public void iceConfigPicksTheTurnServerAndPolicies() throws Exception {
        await("deviceconnected");
        // Custom servers with relay transport, listing a STUN entry first and then a TURN entry
        // with user name and credential.
        String ice = "{\"iceConfig\":{\"includeServers\":\"custom\",\"transportPolicy\":\"relay\",\"customServers\":"
                + "[{\"urls\":\"stun:a\"},{\"urls\":\"turn:b\",\"username\":\"u\",\"credential\":\"c\"}]}}";
        server.push("getCallOT", "key", "ice", "token", ice, 0);
        runUntil(activity::isStreaming);
        Session iceSession = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "tokboxManager"), "otSession");
        // The session's first ICE server is the TURN entry with its user name, even though the
        // STUN entry comes first in the pushed list.
        assertEquals("turn:b", iceSession.getIceServers().get(0).url);
        assertEquals("u", iceSession.getIceServers().get(0).user);
        assertEquals(Session.Builder.IncludeServers.Custom, iceSession.getIncludeServers());
        assertEquals(Session.Builder.TransportPolicy.Relay, iceSession.getTransportPolicy());

        // without the TURN server entry the next call's session gets default ICE, not an empty custom set
        activity.disconnect();
        server.push("getCallOT", "key", "ice2", "token", "{\"iceConfig\":{\"includeServers\":\"custom\",\"customServers\":[{\"urls\":\"stun:a\"}]}}", 0);
        runUntil(activity::isStreaming);
        Session defaultIce = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "tokboxManager"), "otSession");
        // With no TURN entry, the session falls back to All servers instead of Custom.
        assertEquals(Session.Builder.IncludeServers.All, defaultIce.getIncludeServers());
    }

    @Test
    public void captureTakesTheLargestFittingSizeTheWantedRateAndTheSensorTurn() {
        // The capturer is built directly, outside any call, so this test calls init and destroy on
        // it itself.
        CustomVideoCapturer capturer = new CustomVideoCapturer(activity, CallResolution.HD);
        capturer.init();
        BaseVideoCapturer.CaptureSettings settings = capturer.getCaptureSettings();
        // For the HD request, the host camera setup yields 640x480 at 15 fps.
        assertEquals(640, settings.width);
        assertEquals(480, settings.height);
        assertEquals(15, settings.fps);
        // After setNewParameters is called by reflection with 100, 100 and 7, the test expects
        // width 320 and 10 fps.
        ReflectionHelpers.callInstanceMethod(capturer, "setNewParameters", ReflectionHelpers.ClassParameter.from(int.class, 100),
                ReflectionHelpers.ClassParameter.from(int.class, 100), ReflectionHelpers.ClassParameter.from(int.class, 7));
        settings = capturer.getCaptureSettings();
        assertEquals(320, settings.width);
        assertEquals(10, settings.fps);
        // compensateCameraRotation must map rotation indexes 0 to 3 to sensor turns of 90, 0, 270
        // and 180 degrees.
        int[] turns = {90, 0, 270, 180};
        for (int rotation = 0; rotation < 4; rotation++) {
            assertEquals(turns[rotation], (int) ReflectionHelpers.callInstanceMethod(capturer, "compensateCameraRotation",
                    ReflectionHelpers.ClassParameter.from(int.class, rotation)));
        }
        capturer.destroy();
    }
}
