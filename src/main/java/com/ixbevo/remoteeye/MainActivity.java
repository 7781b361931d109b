/*
 * Wires the app's parts together in onCreate, in an order that matters. Device information and the
 * hub come first, partner integrations come before the main screen UI, and the connection logo is
 * posted and handed to the hub. The video, call, pointer, chat, image and document parts follow,
 * and only then do the bus registration and hubManager.initConnection happen. Parts hand in their
 * own clean-up through whenDestroyed, which onDestroy runs after stopping the connection and
 * deleting documents. Main-thread bus subscribers start and cancel calls, take pictures only while
 * streaming, switch the main screen and toast device errors.
 */
package com.ixbevo.remoteeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixbevo.remoteeye.events.CallEvent;
import com.ixbevo.remoteeye.events.CancelCallEvent;
import com.ixbevo.remoteeye.events.ErrorOnDevice;
import com.ixbevo.remoteeye.events.ShowMainScreenEvent;
import com.ixbevo.remoteeye.events.TakeHDPictureEvent;
import com.ixbevo.remoteeye.events.TakeRegularPictureEvent;
import com.ixbevo.remoteeye.events.android.OnPause;
import com.ixbevo.remoteeye.events.android.OnResume;
import com.ixbevo.remoteeye.image.ImageDownloadManager;
import com.ixbevo.remoteeye.integrations.PartnerIntegrator;
import com.ixbevo.remoteeye.integrations.otgCameras.OtgCamera;
import com.ixbevo.remoteeye.timers.ConnectionStateLogo;
import com.ixbevo.remoteeye.ui.MainScreenUI;
import com.ixbevo.remoteeye.ui.SendFilesActivity;
import com.ixbevo.remoteeye.video.VideoCapturerManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen. It builds every part of the app on creation, joins them to the hub and routes
 * the call events that concern the whole screen.
 */
public class MainActivity extends Activity {

    /**
     * Main-looper handler that runs the connection logo; its callbacks are removed in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RelativeLayout surfaceView;
    private HubManager hubManager;
    private MainScreenUI mainScreenUI;
    private ConnectionStateLogo connectionStateLogo;
    private VideoCapturerManager videoCapturerManager;
    private TokboxManager tokboxManager;
    private BluePointer bluePointerManager;
    private ChatManager chatManager;
    private DownloadDocument downloadDocument;
    /**
     * Cleared whenever SendFilesActivity or a camera activity returns, and set again while
     * SendFilesActivity is open.
     */
    private boolean sendFilesActivityOpen = false;
    /**
     * Set by onPause, so onResume restarts the hub timers only after a real pause and not on the
     * first resume after onCreate.
     */
    private boolean paused = false;
    /**
     * Filled through whenDestroyed and run in the order added during onDestroy.
     */
    private final List<Runnable> releases = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        surfaceView = findViewById(R.id.surfaceView);

        // Device information is initialised before any part that reads it is built.
        DeviceInformation.INSTANCE.init(this);
        hubManager = new HubManager();
        DevicePreferences devicePreferences = new DevicePreferences(this, this);
        // Before anything asks isTellatec(), which reads the partner integrations.
        PartnerIntegrator.INSTANCE.initialize(this, this, hubManager);
        mainScreenUI = new MainScreenUI(this, this, hubManager, devicePreferences);

        connectionStateLogo = new ConnectionStateLogo(findViewById(R.id.connectionStatus),
                findViewById(R.id.rootView), findViewById(R.id.statusLayout), handler);
        // The logo is started on the main handler and is also passed to the hub.
        handler.post(connectionStateLogo);
        hubManager.setConnectionStateLogo(connectionStateLogo);

        videoCapturerManager = new VideoCapturerManager(hubManager, devicePreferences);
        tokboxManager = new TokboxManager(this, videoCapturerManager, devicePreferences);
        bluePointerManager = new BluePointer(this, hubManager);
        // No field keeps a reference to this object or to the image download and easter egg parts
        // below.
        new PointersManager(this, surfaceView, videoCapturerManager);
        chatManager = new ChatManager(this, hubManager);
        new ImageDownloadManager(this, hubManager, tokboxManager);
        downloadDocument = new DownloadDocument(this, hubManager);
        new EasterEgg(findViewById(R.id.versionInfo), this);

        // Registered after every part exists and before initConnection, so the call handlers below
        // are subscribed once the connection starts.
        EventBus.getDefault().register(this);
        hubManager.initConnection(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted before the timers resume, so subscribers see the resume first.
        EventBus.getDefault().post(new OnResume(this));
        // The first keep-alive is queued by the connection itself; a run now, before it has
        // connected, would take the unsent hola for a missing reply.
        if (paused) hubManager.resumeTimers();
        paused = false;
        setImmersiveMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().post(new OnPause(this));
        // Hub callbacks are removed on every pause; paused then lets the next onResume call
        // resumeTimers.
        hubManager.removeCallBacks();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        // The logo is taken off the handler first, before the connection is stopped.
        handler.removeCallbacks(connectionStateLogo);
        hubManager.stopConnection();
        // Only a mobile device has a USB monitor to release.
        if (DeviceInformation.INSTANCE.isMobile()) PartnerIntegrator.INSTANCE.destroy();
        // Documents are deleted both here and in disconnect, so none are left after the screen
        // closes.
        downloadDocument.deleteDocuments();
        // Each release registered through whenDestroyed runs before the bus registration is
        // dropped.
        for (Runnable release : releases) release.run();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs release when this activity is destroyed; the parts built for it let go of the bus,
     * receivers and timers that would otherwise keep it.
     */
    public void whenDestroyed(Runnable release) {
        // Releases run in the order they were added; nothing removes them once added.
        releases.add(release);
    }

    @Override
    public void onBackPressed() {
        // An open linked-experts panel takes the back press; otherwise the default back handling
        // runs.
        if (mainScreenUI.linkedExpertsActive()) mainScreenUI.closeLinkedExperts();
        else super.onBackPressed();
    }

    /**
     * Codes 1, 3 and 4 come back from SendFilesActivity and the camera. A photo or video just
     * taken opens SendFilesActivity, so it can be sent to an expert.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Activities.SENDFILES_ACTIVITY || requestCode == Activities.GETCAMPHOTO_ACTIVITY
                || requestCode == Activities.GETCAMVIDEO_ACTIVITY) {
            // Any return from these three clears the flag, whatever the result code.
            sendFilesActivityOpen = false;
        }
        // Only a successful photo or video goes on to SendFilesActivity. GETCAMPHOTO_ACTIVITY with
        // RESULT_OK sets the flag again and opens it, while a cancelled capture leaves the flag
        // false.
        if ((requestCode == Activities.GETCAMPHOTO_ACTIVITY || requestCode == Activities.GETCAMVIDEO_ACTIVITY)
                && resultCode == RESULT_OK) {
            sendFilesActivityOpen = true;
            startActivityForResult(new Intent(this, SendFilesActivity.class), Activities.SENDFILES_ACTIVITY);
        }
    }

    public RelativeLayout getSurfaceView() {
        return surfaceView;
    }

    public BluePointer getBluePointerManager() {
        return bluePointerManager;
    }

    /**
     * The see-through button asks while the main screen is being built, before the video exists.
     */
    public boolean isStreaming() {
        return tokboxManager != null && tokboxManager.isStreaming();
    }

    public boolean isSendFilesActivityOpen() {
        return sendFilesActivityOpen;
    }

    public void setSendFilesActivityOpen(boolean sendFilesActivityOpen) {
        this.sendFilesActivityOpen = sendFilesActivityOpen;
    }

    public void hideTakingHDPictureIcon() {
        // Posted to the UI thread, so callers off the main thread can use it.
        runOnUiThread(() -> mainScreenUI.hideTakingHDPictureIcon());
    }

    public void setImmersiveMode() {
        // Reapplied on every onResume: sticky immersive mode with the status and navigation bars
        // hidden, and the layout laid out as if the bars were absent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Ends the call on this side and puts the main screen back.
     */
    public void disconnect() {
        // The session is dropped first, then the video views, icons, chat dialogs, image task and
        // documents.
        tokboxManager.nullifySession();
        surfaceView.removeAllViews();
        mainScreenUI.moveSeeThroughModeIcon(true);
        chatManager.dismissChatDialogs();
        ImageDownloadManager.Companion.destroyLoadImageTask();
        downloadDocument.deleteDocuments();
        mainScreenUI.hideMuteMicPictureIcon();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallEvent event) {
        // A second call while one is streaming is refused with a message, and the running call is
        // left untouched.
        if (isStreaming()) {
            ErrorMessages.receivedTwoCalls(this);
            return;
        }
        tokboxManager.setup(event);
        View publisherView = tokboxManager.getView();
        // After this the surface holds only the publisher view of the new call.
        surfaceView.removeAllViews();
        surfaceView.addView(publisherView);
        // In transparent see-through mode the view is still added and the blue pointer still bound
        // to it, but the view is hidden.
        if (DeviceInformation.INSTANCE.isSeeThroughModeTransparent()) publisherView.setVisibility(View.INVISIBLE);
        bluePointerManager.setCurrentView(publisherView);
        mainScreenUI.moveSeeThroughModeIcon(false);
        mainScreenUI.hideRemoteRecordingButton();
        OtgCamera otgCamera = PartnerIntegrator.INSTANCE.getOtgCamera();
        // Records whether the OTG camera was connected when the call started.
        otgCamera.setCallMadeWithOTG(otgCamera.isConnected());

        // Both invokes send the same uid; the zoom levels are derived from the call's resolution.
        String uid = DeviceInformation.INSTANCE.getUidParams();
        hubManager.invoke("deviceConfig", uid, DeviceInformation.INSTANCE.getDeviceConfig());
        hubManager.invoke("zoomLevels", uid, DeviceInformation.INSTANCE.getZoomNumberOfLevels(event.getCallResolution()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CancelCallEvent event) {
        // The message shows even when no call is streaming; the publisher is stopped only when a
        // call is streaming.
        ErrorMessages.remoteUserCancelledCall(this);
        if (isStreaming()) tokboxManager.forceStopPublisher();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TakeRegularPictureEvent event) {
        // Picture requests that arrive outside a call are ignored.
        if (isStreaming()) videoCapturerManager.takeRegularPicture(this, hubManager);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TakeHDPictureEvent event) {
        if (isStreaming()) videoCapturerManager.takeHdPicture(this, hubManager);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowMainScreenEvent event) {
        // The icon move follows the event's flag, and the remote recording button is shown only
        // when that flag is active.
        mainScreenUI.moveSeeThroughModeIcon(event.isActive());
        if (event.isActive()) mainScreenUI.showRemoteRecordingButton();
        else mainScreenUI.hideRemoteRecordingButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ErrorOnDevice event) {
        // Shows the device error's message as a long toast.
        Toast.makeText(this, event.getMessage(), Toast.LENGTH_LONG).show();
    }
}
