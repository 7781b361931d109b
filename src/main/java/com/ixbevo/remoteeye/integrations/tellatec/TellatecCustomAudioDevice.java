package com.ixbevo.remoteeye.integrations.tellatec;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.opentok.android.BaseAudioDevice;

/**
 * Call audio device set once a headset connects. While a call plays or records, audio goes to the
 * wired headset when tellatecConnected is true and to the loudspeaker otherwise; when both stop, the
 * device's audio mode goes back to normal.
 */
public class TellatecCustomAudioDevice extends BaseAudioDevice {

    public boolean tellatecConnected = false;

    private final AudioManager audioManager;
    private boolean capturing = false;
    private boolean rendering = false;

    public TellatecCustomAudioDevice(Activity activity) {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean startCapturer() {
        capturing = true;
        route();
        return true;
    }

    @Override
    public boolean stopCapturer() {
        capturing = false;
        route();
        return true;
    }

    @Override
    public boolean startRenderer() {
        rendering = true;
        route();
        return true;
    }

    @Override
    public boolean stopRenderer() {
        rendering = false;
        route();
        return true;
    }

    private void route() {
        boolean inCall = capturing || rendering;
        audioManager.setMode(inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(inCall && !tellatecConnected);
    }
}
