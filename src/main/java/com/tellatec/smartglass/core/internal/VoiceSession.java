/*
 * Links a binder token to a voice callback and the Handler the callback runs on. handleEvent turns
 * VOICE events into VoiceEvent objects and posts them to the callback through that handler.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Handler;
import android.os.IBinder;

import com.tellatec.smartglass.core.VoiceEvent;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;

final class VoiceSession {
    private final IBinder mToken;
    private final VoiceEvent.Callback mCallback;
    private final Handler mHandler;

    VoiceSession(IBinder token, VoiceEvent.Callback callback, Handler handler) {
        mToken = token;
        mCallback = callback;
        mHandler = handler;
    }

    IBinder getToken() {
        return mToken;
    }

    VoiceEvent.Callback getCallback() {
        return mCallback;
    }

    void handleEvent(ClientEvent event, Bag data) {
        switch (event) {
            case VOICE:
                final int index = data.get(Bag.Key.VOICE_INDEX, -1);
                // The -1 default marks a missing index, so events without a VOICE_INDEX, or with a
                // negative one, are dropped and never delivered.
                if (index >= 0) {
                    final VoiceEvent voiceEvent = new VoiceEventImpl(index);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onVoiceEvent(voiceEvent);
                        }
                    });
                }
                break;
        }
    }
}
