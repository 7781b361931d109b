package com.ixbevo.remoteeye.integrations.tellatec.events;

/**
 * Sent when an Tellatec headset is disconnected
 */
public class OnHeadsetDisconnected {
}
