/*
 * Takes the picture bytes from a camera shot and hands them to PictureSender. The video capturer
 * is paused for the upload and resumed once it finishes.
 */
package com.ixbevo.remoteeye.picture

import android.hardware.Camera

import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.video.CustomVideoCapturer

class PictureHandler(private val hubManager: HubManager, private val customVideoCapturer: CustomVideoCapturer, private val mainActivity: MainActivity) : Camera.PictureCallback {

    override fun onPictureTaken(data: ByteArray, camera: Camera) {
        // Capture restarts only after send returns, because send runs synchronously here; if send
        // throws, startCapture is never reached.
        customVideoCapturer.stopCapture()
        PictureSender.send(data, hubManager, mainActivity)
        customVideoCapturer.startCapture()
    }
}
