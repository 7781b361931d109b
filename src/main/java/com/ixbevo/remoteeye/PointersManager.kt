/*
 * Moves a red or green dot over the video surface to positions sent as fractions of the surface
 * size. Each handler stores its dot in the shared pointer field before calling setPointerPosition,
 * which reads that field. setPointerPosition turns the fractions into pixel offsets and remaps
 * them into the video area when isVuzixBlade() is true. It then animates or places the dot from
 * that pointer's last position and reports to videoCapturerManager.freezeFrame.
 */
package com.ixbevo.remoteeye

import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.view.animation.TranslateAnimation
import com.ixbevo.remoteeye.events.PointerGreenEvent
import com.ixbevo.remoteeye.events.PointerRedEvent
import com.ixbevo.remoteeye.video.CallResolution
import com.ixbevo.remoteeye.video.VideoCapturerManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PointersManager(private val mainActivity: MainActivity, private val mSurfaceView: RelativeLayout, private val videoCapturerManager: VideoCapturerManager,) {

    // Each pointer, by its hide message, moves on from its own last position.
    private val lastPointerX = HashMap<String, Float>()
    private val lastPointerY = HashMap<String, Float>()
    private var pointer: ImageView? = null

    init {
        EventBus.getDefault().register(this)
        Utils.onDestroy(mainActivity) { EventBus.getDefault().unregister(this) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(pr: PointerGreenEvent) {
        pointer = mainActivity.findViewById(R.id.greenDot)
        setPointerPosition(pr.relativeX, pr.relativeY, "hideGreenPointer")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(p: PointerRedEvent) {
        pointer = mainActivity.findViewById(R.id.redDot)
        setPointerPosition(p.relativeX, p.relativeY, "hidePointer")
    }

    private fun setPointerPosition(relativeX: Float, relativeY: Float, pointerType: String) {
        // Centers the dot on the point: a 1000 px surface, a 40 px dot and relativeX 0.5 give x =
        // 500 - 20 = 480.
        var x = mSurfaceView.width * relativeX - pointer!!.width / 2.0f
        var y = mSurfaceView.height * relativeY - pointer!!.height / 2.0f

        /*
         * On the Vuzix Blade the video only fills a centered subview of the
         * surface, so the relative position is mapped into that subview.
         */
        if (DeviceInformation.isVuzixBlade()) {
            val callResolution = videoCapturerManager.callResolution.toString()

            // For a negative relativeX only a log is written, and x keeps the unmapped, negative
            // value.
            if (isPointerHidden(relativeX)) {
                when (pointerType) {
                    "hideGreenPointer" -> {
                        Log.w("POINTER", "\tGreen Pointer is hidden")
                    }
                    "hidePointer" -> {
                        Log.w("POINTER", "\tRed Pointer is hidden")
                    }
                }
            } else {
                Log.w("VIDEO TYPE", "\tVideo type '$callResolution' active")
                when (videoCapturerManager.callResolution) {
                    CallResolution.MEDIUM, CallResolution.LOW -> {
                        val subviewPercX = 0.75f
                        val subviewPercY = 1 - 0.27f
                        val boundsLeft = (1 - subviewPercX) / 2f           // leftmost not-interactable edge
                        // With 0.75 the bounds are 0.125 and 0.875; relativeX 0.5 maps to (0.5 -
                        // 0.125) / 0.75 = 0.5 of the width, and values outside the bounds clamp
                        // the dot's center to an edge.
                        val boundsRight = 1 - (1 - subviewPercX) / 2f

                        if (relativeX < boundsLeft)
                            x = 0f - pointer!!.width / 2f
                        else if (relativeX > boundsRight)
                            x = mSurfaceView.width.toFloat() - pointer!!.width / 2f
                        else x = mSurfaceView.width * ((relativeX - boundsLeft) * (1 / subviewPercX)) - pointer!!.width / 2f
                        // relativeY 0 lands at 13.5% of the height and relativeY 1 at 86.5%.
                        y = mSurfaceView.height * (relativeY * subviewPercY + 0.27f / 2f) - pointer!!.height / 2f
                    }
                    else -> {
                        val subviewPerc = 0.5625f
                        val boundsLeft = (1 - subviewPerc) / 2f
                        // Here the bounds are 0.21875 and 0.78125, stretched to the full width,
                        // while y keeps the unmapped value.
                        val boundsRight = 1 - (1 - subviewPerc) / 2f

                        if (relativeX < boundsLeft)
                            x = 0f - pointer!!.width / 2f
                        else if (relativeX > boundsRight)
                            x = mSurfaceView.width.toFloat() - pointer!!.width / 2f
                        else x = mSurfaceView.width * ((relativeX - boundsLeft) * (1 / subviewPerc)) - pointer!!.width / 2f
                    }
                }
            }
        }
        // Offsets are relative to the dot's layout position and start at 0 for a pointer's first
        // move; targets are stored even when the dot is not shown, so the next move starts from
        // them.
        val animate = TranslateAnimation(lastPointerX[pointerType] ?: 0f, x, lastPointerY[pointerType] ?: 0f, y)
        lastPointerX[pointerType] = x
        lastPointerY[pointerType] = y

        var surfaceVisible = true
        if (DeviceInformation.isMoverio()) {
            val view = mSurfaceView.getChildAt(0)
            // If the surface's first child is not VISIBLE, the dot is neither shown nor moved, yet
            // freezeFrame still runs.
            if (view.visibility != View.VISIBLE) {
                surfaceVisible = false
            }
        }

        if (surfaceVisible) {
            animate.duration = 500
            animate.fillAfter = true
            pointer!!.visibility = View.VISIBLE
            pointer!!.bringToFront()

            // On API 23 and on the devices matched here, the dot is placed directly instead of
            // animated.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M &&
                    !DeviceInformation.isVuzixBlade() &&
                    !DeviceInformation.isVuzixM400() &&
                    !DeviceInformation.isGoogleGlass()
            ) {
                pointer!!.startAnimation(animate)
            } else {
                pointer!!.x = x
                pointer!!.y = y
            }
        }

        // The first argument tests the dot's center. Unmapped, that center is the surface width
        // times relativeX, so on a laid-out surface a negative relativeX gives false, while a
        // left-clamped dot gives exactly 0 and counts as true.
        videoCapturerManager.freezeFrame(x + pointer!!.width / 2f >= 0, false, pointerType)
    }

    /* Check if the pointer is off-field */

    private fun isPointerHidden(relativeX: Float): Boolean {
        return relativeX < 0
    }
}
