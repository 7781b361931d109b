/*
 * Voice event holding the command index given at construction, returned unchanged by
 * getCommandIndex.
 */
package com.tellatec.smartglass.core.internal;

import com.tellatec.smartglass.core.VoiceEvent;

final class VoiceEventImpl extends VoiceEvent {
    private final int mIndex;

    VoiceEventImpl(int index) {
        mIndex = index;
    }

    @Override
    public int getCommandIndex() {
        return mIndex;
    }
}
