/*
 * Chooses the frame source handed to the OpenTok SDK and routes picture, freeze and
 * camera-parameter requests to it. Every routing method rechecks the connections at call time, in
 * the same order as createVideoCapturer, so it reaches whichever capturer that order selects now;
 * methods using !! throw if that capturer was never created. Pointer freezes are timed by two
 * countdowns stepped on countdownHandler, and the frame stays frozen while either is above zero.
 * When one countdown reaches zero, its runnable calls freezeFrame(false, true, ...), which
 * notifies the hub and clears that pointer.
 */
package com.ixbevo.remoteeye.video

import android.content.Context
import android.os.Handler
import android.util.Log
import com.opentok.android.BaseVideoCapturer
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.DevicePreferences
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.events.VideoResolutionChangeEvent
import com.ixbevo.remoteeye.integrations.PartnerIntegrator
import com.ixbevo.remoteeye.integrations.tellatec.TellatecCapturer
import com.ixbevo.remoteeye.integrations.otgCameras.OtgCameraCapturer

/**
 * Creates and manages the video capturer handed to the OpenTok SDK.
 * Depending on the type of connected device this may pull its frames from different sources.
 */
class VideoCapturerManager(val hubManager: HubManager, private val devicePreferences: DevicePreferences) {

    // Capturer variables
    private var customVideoCapturer: CustomVideoCapturer? = null
    /**
     * Each field keeps the last capturer created of its kind; only createVideoCapturer replaces
     * it.
     */
    private var tellatecCapturer: TellatecCapturer? = null
    private var otgCameraCapturer: OtgCameraCapturer? = null
    var callResolution: CallResolution? = null

    // Countdowns variables
    private val freezeDurationTick: Long = 100
    private val freezeDuration: Long = 3000
    /**
     * Handler() binds to the looper of the constructing thread, so the runnables and the freeze
     * state they read run there; that thread must have a Looper.
     */
    private val countdownHandler = Handler()
    /**
     * Remaining freeze time in ms for each pointer; 0 means that pointer no longer holds the
     * frame.
     */
    private var freezeCountdownRedDot: Long = 0
    private var freezeCountdownGreenDot: Long = 0

    // State variables
    private var frameFrozen = false

    private val countdownRunnableRedDot = object : Runnable {
        override fun run() {
            // An unfreeze done elsewhere stops the loop here, without reposting.
            if (!frameFrozen)
                return
            // Trace: starting at 3000, each run removes 100 and reposts; the run that sees 0 comes
            // about 3000 ms after the first and ends the freeze.
            if (freezeCountdownRedDot > 0) {
                Log.i("#####", "\t\t Pointer RedDot countdown... " + freezeCountdownRedDot)
                freezeCountdownRedDot -= freezeDurationTick
                countdownHandler.postDelayed(this, freezeDurationTick)
            } else {
                Log.w("#####", "\t\t Pointer RedDot countdown... DONE!!")
                // countdownEnded is true, so freezeFrame sends "hidePointer" to the hub before
                // clearing the red countdown.
                freezeFrame(false, true, "hidePointer")
            }
        }
    }

    /**
     * Same loop as the red one, driven by freezeCountdownGreenDot and ending with
     * "hideGreenPointer".
     */
    private val countdownRunnableGreenDot = object : Runnable {
        override fun run() {
            if (!frameFrozen)
                return
            if (freezeCountdownGreenDot > 0) {
                Log.i("#####", "\t\t Pointer GreenDot countdown... " + freezeCountdownGreenDot)
                freezeCountdownGreenDot -= freezeDurationTick
                countdownHandler.postDelayed(this, freezeDurationTick)
            } else {
                Log.w("#####", "\t\t Pointer GreenDot countdown... DONE!!")
                freezeFrame(false, true, "hideGreenPointer")
            }
        }
    }

    /**
     * Source priority is Tellatec, then OTG camera, then the built-in camera. The old capturer of
     * the chosen kind is destroyed before it is replaced.
     */
    fun createVideoCapturer(context: Context, callResolution: CallResolution): BaseVideoCapturer {
        // Stored before the source is chosen, whichever capturer is built.
        this.callResolution = callResolution
        if (PartnerIntegrator.tellatec.tellatecConnected()) {
            // Only the capturer of the chosen kind is destroyed; one of another kind from an
            // earlier call keeps its reference.
            if (tellatecCapturer != null) tellatecCapturer!!.destroy()
            tellatecCapturer = TellatecCapturer(PartnerIntegrator.tellatec, callResolution)
            return tellatecCapturer!!
        } else if (PartnerIntegrator.otgCamera.isConnected) {
            if (otgCameraCapturer != null) otgCameraCapturer!!.destroy()
            otgCameraCapturer = OtgCameraCapturer(PartnerIntegrator.otgCamera, callResolution)
            return otgCameraCapturer!!
        } else {
            if (customVideoCapturer != null) customVideoCapturer!!.destroy()
            customVideoCapturer = CustomVideoCapturer(context, callResolution)
            return customVideoCapturer!!
        }
    }

    fun takeRegularPicture(activity: MainActivity, hubManager: HubManager) {
        // The connection is checked again here, so the capturer for the source connected now must
        // exist or !! throws NullPointerException.
        if (PartnerIntegrator.tellatec.tellatecConnected()) tellatecCapturer!!.takePicture(hubManager, activity)
        else if (PartnerIntegrator.otgCamera.isConnected) otgCameraCapturer!!.takePicture(hubManager, activity)
        else customVideoCapturer!!.takePicture(hubManager, activity)
    }

    /**
     * Only the built-in camera has a separate HD picture; Tellatec and OTG fall back to their
     * regular picture.
     */
    fun takeHdPicture(activity: MainActivity, hubManager: HubManager) {
        if (PartnerIntegrator.tellatec.tellatecConnected()) tellatecCapturer!!.takePicture(hubManager, activity)
        else if (PartnerIntegrator.otgCamera.isConnected) otgCameraCapturer!!.takePicture(hubManager, activity)
        else customVideoCapturer!!.takeHdPicture(hubManager, activity)
    }

    /**
     * Each pointer has its own countdown, and the frame stays frozen until both are zero. A repeat
     * request while frozen resets that pointer to 3000 ms. Its runnable is posted only if it was
     * not already counting, after removing a final run still pending, so two loops never run at
     * once.
     */
    fun freezeFrame(freezeFrame: Boolean, countdownEnded: Boolean, message: String) {
        if (freezeFrame) {
            Log.w("#####", "Clicked PointerDot --> Freeze Time! -> $message")
            // First freeze: lock the see-through button, mark the frame frozen and start the named
            // pointer's countdown.
            if (!frameFrozen) {
                devicePreferences.seeThroughModeButtonLock(true)
                Log.i("#####", "\tStarting frame freeze.")
                frameFrozen = true
                // Any other message freezes the frame with both countdowns still at 0, so it stays
                // frozen until a later unfreeze names either pointer.
                when (message) {
                    "hidePointer" -> {
                        freezeCountdownRedDot = freezeDuration
                        countdownHandler.post(countdownRunnableRedDot)
                    }
                    "hideGreenPointer" -> {
                        freezeCountdownGreenDot = freezeDuration
                        countdownHandler.post(countdownRunnableGreenDot)
                    }
                }
                // ?. skips the call when the capturer for the connected source does not exist.
                if (PartnerIntegrator.tellatec.tellatecConnected()) tellatecCapturer?.freezeFrame(true)
                else if (PartnerIntegrator.otgCamera.isConnected) otgCameraCapturer?.freezeFrame(true)
                else customVideoCapturer?.freezeFrame(true)
            } else {
                Log.i("#####", "\tFrame was already frozen.")
                when (message) {
                    "hidePointer" -> {
                        // Example: red at 1200 is set back to 3000 on a repeat request, and the
                        // running loop simply continues from there. Red at 0 while green holds the
                        // frame needs a new loop posted.
                        val wasFreezing = freezeCountdownRedDot > 0
                        freezeCountdownRedDot = freezeDuration
                        if (!wasFreezing) {
                            countdownHandler.removeCallbacks(countdownRunnableRedDot)
                            countdownHandler.post(countdownRunnableRedDot)
                        }
                    }
                    "hideGreenPointer" -> {
                        val wasFreezing = freezeCountdownGreenDot > 0
                        freezeCountdownGreenDot = freezeDuration
                        if (!wasFreezing) {
                            countdownHandler.removeCallbacks(countdownRunnableGreenDot)
                            countdownHandler.post(countdownRunnableGreenDot)
                        }
                    }
                }
            }
        } else {

            // The hub is told only when a countdown ran out, and this happens even if the frame is
            // no longer frozen; a manual unfreeze with countdownEnded false sends nothing.
            if (countdownEnded) hubManager.invoke(message, DeviceInformation.getUidParams())
            if (frameFrozen) {
                // Example: clearing red while green is at 1500 keeps the frame frozen until
                // green's loop reaches 0 and clears it too.
                when (message) {
                    "hidePointer" -> {
                        countdownHandler.removeCallbacks(countdownRunnableRedDot)
                        freezeCountdownRedDot = 0
                        if (freezeCountdownGreenDot == 0L) {
                            frameFrozen = false
                        }
                    }
                    "hideGreenPointer" -> {
                        countdownHandler.removeCallbacks(countdownRunnableGreenDot)
                        freezeCountdownGreenDot = 0
                        if (freezeCountdownRedDot == 0L) {
                            frameFrozen = false
                        }
                    }
                }
                // Only when the last pointer clears is the capturer given freezeFrame(false) and
                // the see-through button unlocked.
                if (!frameFrozen) {
                    Log.w("#####", "Hiding PointerDot! -> $message")
                    if (PartnerIntegrator.tellatec.tellatecConnected()) tellatecCapturer?.freezeFrame(false)
                    else if (PartnerIntegrator.otgCamera.isConnected) otgCameraCapturer?.freezeFrame(false)
                    else  customVideoCapturer?.freezeFrame(false)
                    devicePreferences.seeThroughModeButtonUnlock()
                }
            }
        }
    }

    fun getSupportedFrameRates() : List<Int> {
        // Tellatec and OTG report the fixed rates 7, 15 and 30. Otherwise the built-in capturer
        // must exist.
        var supportedFrameRates = listOf(7, 15, 30)
        if (!PartnerIntegrator.tellatec.tellatecConnected() && !PartnerIntegrator.otgCamera.isConnected) {
            supportedFrameRates = customVideoCapturer!!.supportedFrameRates
        }

        return supportedFrameRates
    }

    fun setNewParameters(width: Int, height: Int, fps: Int) {
        // Only the built-in camera capturer supports changing its parameters
        if (!PartnerIntegrator.tellatec.tellatecConnected() && !PartnerIntegrator.otgCamera.isConnected) {
            // !! throws if createVideoCapturer has not built the built-in capturer yet.
            customVideoCapturer!!.setNewParameters(width, height, fps)
        }
    }

    fun changeVideoParameters(event: VideoResolutionChangeEvent) {
        // Resolution changes are ignored while Tellatec or OTG is connected.
        if (!PartnerIntegrator.tellatec.tellatecConnected() && !PartnerIntegrator.otgCamera.isConnected) {
            // event.resolution is passed through unchanged; the same !! precondition as
            // setNewParameters applies.
            customVideoCapturer!!.changeVideoResolution(event.resolution)
        }
    }

}
