/*
 * Checks the hub connection against the test's server. The device announces itself with
 * deviceconnected, reconnects after the server goes away, and obeys showMainScreen and unlink
 * pushes. Each hub message name must turn into one event class. The routing test reaches
 * MainActivity's hubManager and its HubConnection by reflection, then feeds raw SignalR frames to
 * onReceived after replacing EventBus's default instance with a new bus that only this test
 * subscribes to. The last test builds events straight from JSON to check how they read their
 * argument arrays.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.github.signalr4j.client.hubs.HubConnection;
import com.google.gson.JsonParser;
import com.ixbevo.remoteeye.events.*;
import com.ixbevo.remoteeye.timers.KeepAliveHub;
import com.ixbevo.remoteeye.video.CallResolution;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** A2 hub connection, A20 main screen switch, A15 unlink, and the hub's message routing. */
public class HubTest extends AppTest {
    /**
     * Filled by on(Object) only once the test registers on the new bus; cleared before each frame
     * so its size counts the events that one frame produced.
     */
    private final List<Object> events = new ArrayList<>();

    // Hub frames that arrive meanwhile are posted from the connection's thread and wait here.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(Object event) {
        // Subscribing to Object makes EventBus deliver every posted event here, whatever its
        // class.
        events.add(event);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.connectionStatus)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void connectsAnnouncesItselfAndReconnectsWithoutKeepAliveReply() throws Exception {
        // The first argument is the same uid the unlink request and its failure message carry
        // below.
        assertEquals(List.of("5f3a9c0e12b4d678", "2", ""), await("deviceconnected"));
        runUntil(() -> status().equals(activity.getString(R.string.connected)));

        int port = server.port();
        // Stopping the server and running 20 seconds of looper time lets the keep-alive go
        // unanswered. Restarting on the same port lets the app's stored address reach the new
        // server.
        server.stop();
        run(20_000);
        assertEquals(activity.getString(R.string.noConnectedToServer), ShadowToast.getTextOfLatestToast());
        server = StandInServer.start(port);
        // The app tries again once in two keep-alive periods (hola, then no Caracola), then connects.
        await("deviceconnected", 2 * KeepAliveHub.UPDATE_TIME + WAIT_MS);
        runUntil(() -> status().equals(activity.getString(R.string.connected)));
    }

    @Test
    public void showMainScreenSwitchesBetweenMainAndCallControls() {
        await("deviceconnected");
        // false shows the call controls (mute, chat) and hides the main buttons; true below
        // reverses it, and the mute button goes GONE rather than only invisible.
        server.push("showMainScreen", false);
        runUntil(() -> visibility(R.id.btnMuteMicrophone) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(R.id.btnChatLayout));
        for (int id : new int[]{R.id.btnMakeCall, R.id.btnSendFiles, R.id.btnUnlink, R.id.btnRemoteRecordingPreference}) {
            assertTrue(visibility(id) != View.VISIBLE);
        }
        server.push("showMainScreen", true);
        runUntil(() -> visibility(R.id.btnMuteMicrophone) == View.GONE);
        assertTrue(visibility(R.id.btnChatLayout) != View.VISIBLE);
        for (int id : new int[]{R.id.btnMakeCall, R.id.btnSendFiles, R.id.btnUnlink, R.id.btnRemoteRecordingPreference}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
    }

    @Test
    public void unlinkSucceedsOnceThenFailsWithTheUid() {
        await("deviceconnected");
        activity.findViewById(R.id.btnUnlink).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The unlink request carries the uid and an empty second argument.
        assertEquals(List.of("5f3a9c0e12b4d678", ""), await("unlinkdevice"));
        runUntil(() -> visibility(R.id.btnUnlink) != View.VISIBLE);
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.unlink_dialog_success_message), shadowOf(success).getMessage().toString());
        // Dismissing the success dialog makes the device announce itself again, which the next
        // await checks.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("deviceconnected");

        // gotValidation brings the unlink button back. The server answers this second unlink as a
        // failure, so the dialog names the uid.
        server.push("gotValidation");
        runUntil(() -> visibility(R.id.btnUnlink) == View.VISIBLE);
        activity.findViewById(R.id.btnUnlink).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("unlinkdevice");
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString().equals(activity.getString(R.string.unlink_dialog_fail_message, "5f3a9c0e12b4d678")));
    }

    /**
     * Local shadowOf for alert dialogs, since this class does not import Shadows.shadowOf
     * statically.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }

    @Test
    public void routesEachHubMessageToItsEvent() throws Exception {
        await("deviceconnected"); // the connection hands messages on only once connected
        // The connection is private in HubManager, which is private in MainActivity, so two
        // reflective reads reach it.
        Field field = MainActivity.class.getDeclaredField("hubManager");
        field.setAccessible(true);
        Field connectionField = HubManager.class.getDeclaredField("connection");
        connectionField.setAccessible(true);
        HubConnection connection = (HubConnection) connectionField.get(field.get(activity));
        // Only the routing is under test: the app's subscribers go with the old bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With defaultInstance null, the next getDefault() builds a new bus. The app's subscribers
        // stay on the old one and only this test sees what the routing posts.
        bus.set(null, null);
        EventBus.getDefault().register(this);

        // Each row holds a message name, its JSON argument array, and the simple class name of the
        // event it must post, or null when nothing is posted; both unlink answers post
        // UnlinkResponseEvent.
        String[][] messages = {
                {"getCallOT", "[\"k\",\"s\",\"t\",\"{}\",7]", "CallEvent"},
                {"gotInvitation", "[]", "InvitationEvent"}, {"gotValidation", "[]", "ValidationEvent"},
                {"showImage", "[\"u\"]", "DownloadImageEvent"}, {"showImageRealtimeEdit", "[\"b\"]", "EditImageEvent"},
                {"hideBluePointerFromExpert", "[]", "HideBluePointerEvent"}, {"remoteRecording", "[true]", "RemoteRecordingEvent"},
                {"callCancelled", "[]", "CancelCallEvent"}, {"hideMessage", "[]", "HideMessageEvent"},
                {"showMessage", "[\"m\"]", "MessageEvent"}, {"hideImage", "[]", "HideImageEvent"},
                {"shareScreen", "[]", "ShareScreenEvent"}, {"shareRcam", "[]", "ShareRemoteCameraEvent"},
                {"flashlight", "[]", "FlashlightEvent"}, {"showMainScreen", "[true]", "ShowMainScreenEvent"},
                {"takeRegularPicture", "[]", "TakeRegularPictureEvent"}, {"takeHDPicture", "[]", "TakeHDPictureEvent"},
                {"zoom", "[3]", "ZoomEvent"}, {"rejectDeviceCall", "[7]", "RejectedDeviceCallEvent"},
                {"showDocument", "[\"d\"]", "DownloadDocumentEvent"},
                {"sendCanvasObject", "[\"{\\\"action\\\":\\\"ADD\\\",\\\"id\\\":1}\"]", "CanvasObjectEvent"},
                {"removeAllObjectsOnCanvas", "[]", "RemoveAllObjectsOnCanvasEvent"},
                {"changeVideoResolution", "[1]", "VideoResolutionChangeEvent"},
                {"changePublisherVideoType", "[true]", "VideoTypeChangeEvent"},
                {"keepAliveFromServer", "[\"Caracola\"]", "KeepAliveEvent"},
                {"multicallDeviceMuteMic", "[\"false\"]", "MuteMicrophoneEvent"},
                {"pointer", "[0.25,0.5,1]", "PointerRedEvent"}, {"pointerGreen", "[0.75,0.5,1]", "PointerGreenEvent"},
                {"deviceunlinkedok", "[]", "UnlinkResponseEvent"}, {"deviceunlinkednook", "[]", "UnlinkResponseEvent"},
                // not routed: autoFocus off the headset, other hubs, unknown names, invocation results
                {"autoFocus", "[]", null}, {"unknownMessage", "[]", null}};
        for (String[] m : messages) {
            events.clear();
            // Frames use SignalR's short keys: H names the hub, M the method and A the argument
            // array.
            connection.onReceived(JsonParser.parseString("{\"H\":\"ConnectionHub\",\"M\":\"" + m[0] + "\",\"A\":" + m[1] + "}"));
            // The message name labels each assertion, so a failure says which row broke.
            assertEquals(m[0], m[2] == null ? 0 : 1, events.size());
            if (m[2] != null) assertEquals(m[0], m[2], events.get(0).getClass().getSimpleName());
        }
        events.clear();
        connection.onReceived(JsonParser.parseString("{\"H\":\"OtherHub\",\"M\":\"showMessage\",\"A\":[\"m\"]}"));
        connection.onReceived(JsonParser.parseString("{\"I\":\"3\"}"));
        assertEquals(0, events.size());
    }

    @Test
    public void eventsReadTheirArguments() throws Exception {
        // The fifth argument picks the resolution: 1 gives MEDIUM, 2 gives LOW, and 9 falls to HD.
        CallEvent call = new CallEvent(new JSONObject("{\"A\":[\"key\",\"session\",\"token\",\"{}\",1]}"));
        assertEquals("session", call.getSessionId());
        assertEquals(CallResolution.MEDIUM, call.getCallResolution());
        assertEquals(CallResolution.LOW, new CallEvent(new JSONObject("{\"A\":[\"k\",\"s\",\"t\",\"{}\",2]}")).getCallResolution());
        assertEquals(CallResolution.HD, new CallEvent(new JSONObject("{\"A\":[\"k\",\"s\",\"t\",\"{}\",9]}")).getCallResolution());

        // Y comes from the second element, so [0.25, 0.5] gives 0.5; this array has no third
        // element.
        PointerRedEvent pointer = new PointerRedEvent(new JSONObject("{\"A\":[0.25,0.5]}"));
        assertEquals(0.5f, pointer.getRelativeY(), 0);
        // The canvas argument is itself a JSON string, parsed again to read action "ADD" and id 4.
        CanvasObjectEvent canvas = new CanvasObjectEvent(new JSONObject("{\"A\":[\"{\\\"action\\\":\\\"ADD\\\",\\\"id\\\":4,\\\"type\\\":\\\"rect\\\"}\"]}"));
        assertEquals("ADD", canvas.getAction());
        assertEquals(4, canvas.getId());
        // A JSON boolean false comes back as the string "false".
        assertEquals("false", new MuteMicrophoneEvent(new JSONObject("{\"A\":[false]}")).getMuteMicrophone());
        assertEquals(3, new ZoomEvent(new JSONObject("{\"A\":[3]}")).getZoom());
    }
}
