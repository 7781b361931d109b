/*
 * Constructing a handler sends the bitmap at once; the instance keeps no state, so creating it is
 * the whole action.
 */
package com.ixbevo.remoteeye.integrations.tellatec

import android.graphics.Bitmap

import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.picture.PictureSender

/**
 * Sends the given picture through PictureSender
 */
class TellatecPictureHandler(bitmap: Bitmap, hubManager: HubManager, activity: MainActivity) {
    init {
        PictureSender.send(bitmap, hubManager, activity)
    }
}
