/*
 * Tracks a smart-glass headset on mobile devices. It listens on the default EventBus for activity
 * resume and pause and for headset connect and disconnect events, binds the headset manager on
 * resume with a handler on its own thread, and installs a custom audio device when a headset
 * connects. The headset reference is the shared state: set on connect, cleared on disconnect, and
 * used by the flashlight and laser calls.
 */
package com.ixbevo.remoteeye.integrations.tellatec;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecManager;
import com.opentok.android.AudioDeviceManager;
import com.ixbevo.remoteeye.DeviceInformation;
import com.ixbevo.remoteeye.events.android.OnPause;
import com.ixbevo.remoteeye.events.android.OnResume;
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected;
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected;
import com.ixbevo.remoteeye.video.CallResolution;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Tellatec {

    /**
     * Returned by getZoomNumberOfLevels: HD calls get 4 levels, every other resolution gets 6.
     */
    private static final int zoomLevels_HD = 4;
    private static final int zoomLevels_MedLow = 6;

    private Activity activity;

    private TellatecCustomAudioDevice customAudioDevice;

    private Headset headset = null;

    private TellatecGlassEvents tellatecGlassEvents;

    /**
     * Guards bind so repeated resumes bind only once; destroy also reads it to decide whether to
     * unbind.
     */
    private boolean binded = false;

    private HandlerThread threadTellatec;
    private Handler handlerTellatec;

    /**
     * Snapshot taken on each pause of whether a headset was connected at that moment.
     */
    private boolean tellatecConnectedOnPause = false;


    Headset getHeadset() {
        return headset;
    }

    String[] getCameraIdList() {
        // Needs a connected headset, since it goes straight through the headset reference.
        return headset.getCameraIdList();
    }

    public boolean tellatecConnected() {

        return DeviceInformation.INSTANCE.isMobile() && headset != null;
    }

    //returns true if the Tellatec has been connected after the Activity has been initialized
    public boolean pluggedAfterStartup() {
        // Example: no headset at the last pause and one connected now gives true; connected at the
        // pause gives false. Before any pause the snapshot is false, so any connected headset
        // counts.
        return !tellatecConnectedOnPause && tellatecConnected();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final OnResume event) {
        if (binded) return;
        // Hands the manager the connection thread's handler, and the activity from the resume
        // event.
        TellatecManager.getInstance().bind(tellatecGlassEvents, event.getActivity(), handlerTellatec);
        binded = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final OnPause event) {
        tellatecConnectedOnPause = tellatecConnected();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final OnHeadsetConnected event) {
        headset = event.getHeadset();
        // The flag is set before the device is installed, so the audio device sees the headset as
        // connected from the start.
        customAudioDevice.tellatecConnected = true;
        AudioDeviceManager.setAudioDevice(customAudioDevice);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final OnHeadsetDisconnected event) {
        customAudioDevice.tellatecConnected = false;
        // Torch and laser are switched off before the reference is cleared, because both calls go
        // through getHeadset().
        setFlashlight(false);
        setLaserPointer(false);

        headset = null;
    }

    public int getZoomNumberOfLevels(CallResolution callResolution) {
        return (callResolution == CallResolution.HD) ? zoomLevels_HD : zoomLevels_MedLow;
    }


    void setFlashlight(boolean on) {
        getHeadset().setTorchMode(on);
    }

    void setLaserPointer(boolean on) {
        getHeadset().setLaserPointer(on);
    }


    /**
     * On non-mobile devices nothing is created or registered, so no events arrive and
     * tellatecConnected() stays false.
     */
    public Tellatec(Activity activity) {
        if (DeviceInformation.INSTANCE.isMobile()) {
            this.activity = activity;

            tellatecGlassEvents = new TellatecGlassEvents(new TellatecText(activity));

            // The started thread's looper backs the handler passed to bind on resume.
            threadTellatec = new HandlerThread("connectionThread");
            threadTellatec.start();

            // Create Handler from thread
            handlerTellatec = new Handler(threadTellatec.getLooper());

            customAudioDevice = new TellatecCustomAudioDevice(activity);

            // Registration comes last, so events arrive only after the fields their handlers use
            // exist.
            EventBus.getDefault().register(this);
        }
    }

    /**
     * On the activity's destroy (mobile devices only, like the constructor's work): events stop,
     * the connection thread quits, so the binding's pending callbacks are dropped, and the binding
     * made on resume is released.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        threadTellatec.quit();
        if (binded) TellatecManager.getInstance().unbind(tellatecGlassEvents);
    }
}
