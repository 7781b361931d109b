/*
 * Shows a blue dot where a finger lifts on the current view and reports the touch to the hub
 * through "showBluePointer", as fractions of the view's width and height. A countdown runnable on
 * a Handler hides the dot about three seconds after the last touch and then reports
 * "hideBluePointer". setCurrentView must run first: it attaches the touch listener and subscribes
 * to EventBus, but only on Moverio or mobile devices. A HideBluePointerEvent hides the dot at
 * once.
 */
package com.ixbevo.remoteeye

import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.ixbevo.remoteeye.events.HideBluePointerEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BluePointer(mainActivity: MainActivity, private val hubManager: HubManager) {
    private val bluePointer: ImageView = mainActivity.findViewById<ImageView>(R.id.blueDot)
    private var blueDotCountDown: Long = 0
    private val touchListener = View.OnTouchListener { _, motionEvent ->
        screenTouch(motionEvent)
        true
    }

    private var currentView: View? = null

    private fun screenTouch(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_UP) {
            // Centres the dot on the finger: a 40-pixel-wide dot touched at x=200 is placed at
            // x=180.
            bluePointer.x = event.x - bluePointer.width / 2
            bluePointer.y = event.y - bluePointer.height / 2
            // A visible dot means the countdown runnable is already looping, so only its time is
            // refilled; posting it again would run two loops.
            if (bluePointer.visibility == View.VISIBLE)
                blueDotCountDown = countDownDuration
            else {
                bluePointer.visibility = View.VISIBLE
                blueDotCountDown = countDownDuration
                countDownHandler.post(countDownRunnable)
            }
            // currentView is set before the listener is attached, so it is non-null here; x=540 on
            // a 1080-wide view gives 0.5.
            val widthPercentage = event.x / currentView!!.width
            val heightPercentage = event.y / currentView!!.height
            Log.i("#####","Touch at ${event.x} (${widthPercentage} %)," +
                    "${event.y} (${heightPercentage} %)")

            hubManager.invoke("showBluePointer", DeviceInformation.getUidParams(), widthPercentage, heightPercentage)
        }

    }

    /**
     * 3000 ms in 100 ms ticks is about 30 ticks before the dot hides.
     */
    private val countDownDuration = 3000L

    private val countDownTick = 100L
    private val countDownHandler = Handler()
    // Hides the pointer once the countdown runs out
    private var countDownRunnable: Runnable = object : Runnable {
        override fun run() {
            // Ends the loop silently when the dot was hidden elsewhere, e.g. by
            // HideBluePointerEvent, so no "hideBluePointer" is sent then.
            if (bluePointer.visibility == View.INVISIBLE) return
            if (blueDotCountDown > 0) {
                blueDotCountDown -= countDownTick
                countDownHandler.postDelayed(this, countDownTick)
            } else {
                bluePointer.visibility = View.INVISIBLE
                hubManager.invoke("hideBluePointer", DeviceInformation.getUidParams())
            }
        }
    }

    fun setCurrentView(view: View){
        if(DeviceInformation.isMoverio() || DeviceInformation.isMobile()) {
            currentView = view
            currentView!!.setOnTouchListener(touchListener)

            // The guard is needed because setCurrentView can run more than once, and EventBus
            // rejects a second registration of the same subscriber.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: HideBluePointerEvent) {
        bluePointer.visibility = View.INVISIBLE
    }


    init {
        // Starting hidden makes the first touch take the branch that starts the countdown.
        bluePointer.visibility = View.INVISIBLE
        Utils.onDestroy(mainActivity) { EventBus.getDefault().unregister(this) }
    }
}
