/*
 * Turns EventBus image events into a single image download-and-show task. The manager registers on
 * the bus when it is built and passes an unregister callback to Utils.onDestroy for the activity.
 * Download and edit events start a new task after cancelling the current one, and hide events only
 * cancel.
 */
package com.ixbevo.remoteeye.image

import android.app.Activity

import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.TokboxManager
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.DownloadImageEvent
import com.ixbevo.remoteeye.events.EditImageEvent
import com.ixbevo.remoteeye.events.HideImageEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ImageDownloadManager(private val mainActivity: Activity, private val hubManager: HubManager, private val tokboxManager: TokboxManager) {
    init {
        EventBus.getDefault().register(this)
        Utils.onDestroy(mainActivity) { EventBus.getDefault().unregister(this) }
    }

    /**
     * Cancels any running task first, so only one task is live at a time. The flag "false" comes
     * with DownloadImageEvent's imageUrl and "true" with EditImageEvent's imageBase64.
     */
    private fun downloadImage(imageInfo: String, isEdition: String) {
        destroyLoadImageTask()
        loadImageTask = ImageDownloaderShowTask(mainActivity, hubManager.hub, tokboxManager)
        loadImageTask!!.execute(imageInfo, isEdition)

        // The hub is notified right after the task starts, not when it finishes.
        hubManager.invoke("messageReceived")
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: HideImageEvent) {
        destroyLoadImageTask()
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DownloadImageEvent) {
        downloadImage(event.imageUrl, "false")
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EditImageEvent) {
        downloadImage(event.imageBase64, "true")
    }

    companion object {

        /**
         * Kept in the companion object, so it is shared by all instances, and destroyLoadImageTask
         * can be called without an instance.
         */
        private var loadImageTask: ImageDownloaderShowTask? = null

        fun destroyLoadImageTask() {
            if (loadImageTask != null) {
                loadImageTask!!.cancel(true)
                loadImageTask!!.exterminate()
                loadImageTask = null
            }
        }
    }
}
