package com.ixbevo.remoteeye.integrations.tellatec.events;

import com.tellatec.smartglass.core.Headset;

/**
 * Event that carries the Tellatec headset which connected, exactly as the sender passed it.
 */
public class OnHeadsetConnected {
    /**
     *
     * @return the headset object
     */
    public Headset getHeadset() {
        return headset;
    }

    private Headset headset;
    public OnHeadsetConnected( Headset h){
        headset = h;
    }
}
