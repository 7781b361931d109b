/*
 * Posts to the default EventBus for each Tellatec connection callback. A connect carries the
 * headset; a disconnect posts a disconnect event plus a device error message; selected service
 * errors post both an error event and a localized message.
 */
package com.ixbevo.remoteeye.integrations.tellatec;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.ixbevo.remoteeye.DeviceInformation;
import com.ixbevo.remoteeye.events.ErrorOnDevice;
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected;
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected;
import com.ixbevo.remoteeye.integrations.tellatec.events.OnTellatecServiceError;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns Tellatec connection callbacks into app EventBus events, taking user-facing text from
 * TellatecText.
 */
class TellatecGlassEvents implements TellatecConnection {

    /**
     * Holds strings loaded once at construction; getErrorText picks the message for an error code.
     */
    private final TellatecText tellatecText;

    TellatecGlassEvents(TellatecText tellatecText) {
        this.tellatecText = tellatecText;
    }

    @Override
    public void onHeadsetConnected(Headset headset) {
        EventBus.getDefault().post(new OnHeadsetConnected(headset));
    }

    @Override
    public void onHeadsetDisconnected(Headset headset) {
        // Two events are posted: the first has no payload, the second carries the disconnect text
        // for display.
        EventBus.getDefault().post(new OnHeadsetDisconnected());
        EventBus.getDefault().post(new ErrorOnDevice(tellatecText.headsetDisconnected, 2));
    }

    @Override
    public void onTellatecServiceInitialized(TellatecBinding tellatecBinding) {
    }

    @Override
    public void onTellatecServiceError(int errorFlags) {
        // Errors are posted only on mobile devices and only for codes other than 1; both the raw
        // code and its text are sent.
        if (DeviceInformation.INSTANCE.isMobile() && errorFlags != 1) {
            EventBus.getDefault().post(new OnTellatecServiceError(errorFlags));
            EventBus.getDefault().post(new ErrorOnDevice(tellatecText.getErrorText(errorFlags), 3));
        }
    }
}
