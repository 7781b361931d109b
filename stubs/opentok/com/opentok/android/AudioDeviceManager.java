package com.opentok.android;

/** Plain stand-in for the video SDK's audio device manager: only the members this app calls. */
public class AudioDeviceManager {

    static BaseAudioDevice device;

    /** Sessions use this device for the call's audio from their next start or stop on. */
    public static void setAudioDevice(BaseAudioDevice audioDevice) {
        device = audioDevice;
    }
}
