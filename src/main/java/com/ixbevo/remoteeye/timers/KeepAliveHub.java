/*
 * Sends a periodic heartbeat over a SignalR hub and restarts the connection when no reply arrives
 * between two ticks. setHub stores the hub and its collaborators and starts the ten-second
 * schedule. Each run clears a flag and invokes the hub's hola method. A KeepAliveEvent carrying
 * Caracola, delivered on the main thread by EventBus, sets the flag again. If the flag is still
 * clear at the next run, the lost server is reported and the connection is reinitialised.
 */
package com.ixbevo.remoteeye.timers;

import android.os.Handler;
import android.util.Log;

import com.ixbevo.remoteeye.DeviceInformation;
import com.ixbevo.remoteeye.ErrorMessages;
import com.ixbevo.remoteeye.HubManager;
import com.ixbevo.remoteeye.MainActivity;
import com.ixbevo.remoteeye.events.KeepAliveEvent;

import com.github.signalr4j.client.hubs.HubProxy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KeepAliveHub implements Runnable {
    public static final int UPDATE_TIME = 1000 * 10;
    private Handler handler;
    private HubManager hubManager;
    private HubProxy hub;
    private MainActivity mainActivity;

    public KeepAliveHub(Handler handler ) {
        this.handler = handler;
        EventBus.getDefault().register(this);
    }

    public void setHub(HubProxy hubProxy, MainActivity mainActivity, HubManager hubManager) {
        this.hub = hubProxy;
        this.mainActivity = mainActivity;
        this.hubManager = hubManager;
        // Removing pending posts first keeps repeated setHub calls from running two schedules at
        // once.
        this.handler.removeCallbacks(this);
        this.handler.postDelayed(this, UPDATE_TIME);
    }

    public boolean keepAliveResponseReceived = true;

    @Override
    public void run() {
        if(hub == null) return;

        if (this.keepAliveResponseReceived) {
            this.keepAliveResponseReceived = false;
            Log.i("KeepAlive", "Sending HolaCaracola...");
            this.hub.invoke("hola", DeviceInformation.INSTANCE.getUID());
            this.handler.postDelayed(this, UPDATE_TIME);
        } else {
            ErrorMessages.noConnectedToServer(mainActivity);
            Log.i("KeepAlive", "initWebSocketConnection Reconnecting");
            // This branch posts nothing, so the loop only resumes when setHub is called again. The
            // flag is reset so that the next schedule starts by sending.
            hubManager.initConnection(this.mainActivity);
            keepAliveResponseReceived = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(KeepAliveEvent event) {
        if (event.getAlive().equals("Caracola")) {
            this.keepAliveResponseReceived = true;
        }
    }
}
