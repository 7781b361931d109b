package com.opentok.android;

/**
 * Plain stand-in for the video SDK's audio device: only the members this app's device needs. The
 * stand-in session starts the renderer when it connects and stops it when it disconnects, and
 * starts the capturer while it publishes.
 */
public abstract class BaseAudioDevice {

    public abstract boolean startCapturer();

    public abstract boolean stopCapturer();

    public abstract boolean startRenderer();

    public abstract boolean stopRenderer();
}
