/*
 * Distinct integer codes, one each for the file and camera activities.
 */
package com.ixbevo.remoteeye

object Activities {
    const val SENDFILES_ACTIVITY = 1
    const val SELECTFILE_ACTIVITY = 2
    const val GETCAMPHOTO_ACTIVITY = 3
    const val GETCAMVIDEO_ACTIVITY = 4
}
