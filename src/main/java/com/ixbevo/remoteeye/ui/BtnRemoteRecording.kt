/*
 * Shows a button that switches whether remote recording is allowed, and a box with a blinking dot
 * while a recording is running. The init block finds the views, draws the button from the stored
 * preference, wires clicks and per-device focus, hides the box and registers with EventBus until
 * the activity is destroyed. A click first writes the flipped value to DevicePreferences and then
 * redraws the button, so the screen follows the stored value. Events arrive on the main thread:
 * recording events show or hide the box, and headset events show or hide the text label.
 */
package com.ixbevo.remoteeye.ui

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.DevicePreferences
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.RemoteRecordingEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.fontawesome.FontManager
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * All views are looked up once in init, so the activity's layout must already contain these ids
 * when this object is built.
 */
class BtnRemoteRecording(private val mainActivity: MainActivity, private val devicePreferences: DevicePreferences) {

    private val remoteRecordingBox : TextView
    private val remoteRecordingBlinkingDot: ImageView
    private val btnPreference: TextView
    private val allowedRecordingIcon = mainActivity.getString(R.string.ic_remote_recording_allowed)
    private val deactivatedRecordingIcon = mainActivity.getString(R.string.ic_remote_recording_deactivated)
    private val txtRemoteRecording: TextView
    private val allowedRecordingIconStartMargin: Int
    private val deactivatedRecordingIconStartMargin: Int


    init {
        remoteRecordingBox = mainActivity.findViewById(R.id.remoteRecordingBox)
        remoteRecordingBlinkingDot = mainActivity.findViewById(R.id.remoteRecordingBlinkingDot)
        btnPreference = mainActivity.findViewById(R.id.btnRemoteRecordingPreference)
        txtRemoteRecording = mainActivity.findViewById(R.id.txtRemoteRecording)
        // Turns dp into pixels and truncates. At density 1.5, 47 gives 70.5 and so 70 px, and 45
        // gives 67 px. The margin changes with the icon, so the two icons get different start
        // margins.
        allowedRecordingIconStartMargin = (47 * mainActivity.resources.displayMetrics.density).toInt()
        deactivatedRecordingIconStartMargin = (45 * mainActivity.resources.displayMetrics.density).toInt()

        // Draws the stored state before any click, so the icon and label match the preference from
        // the start.
        if (devicePreferences.isRemoteRecordingAllowed()) {
            enableRemoteRecording()
        } else {
            disableRemoteRecording()
        }

        btnPreference.setOnClickListener {
            changeRemoteRecordingPreference()
        }

        btnPreference.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")

        // The label starts out visible only on these devices. On other devices only
        // OnHeadsetConnected makes it visible.
        if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) {
            txtRemoteRecording.visibility = View.VISIBLE
        }

        if (DeviceInformation.isGoogleGlass()) {
            btnPreference.setOnFocusChangeListener { v, hasFocus -> GlassEE2Button.focusChangeListener(v, hasFocus) }
        }

        // Links focus in both directions between this button and the call button, on Vuzix devices
        // other than the M400.
        if (DeviceInformation.isVuzix() && !DeviceInformation.isVuzixM400()) {
            btnPreference.nextFocusLeftId = R.id.btnMakeCall
            btnPreference.nextFocusForwardId = R.id.btnMakeCall
            mainActivity.findViewById<TextView>(R.id.btnMakeCall).nextFocusRightId = btnPreference.id
        }
        // The box starts hidden. Only a RemoteRecordingEvent with isRecording true shows it.
        hideRecordingOutline()
        // Registering is paired with an unregister callback handed to Utils.onDestroy. Without
        // that pair the bus would keep a reference to this object and its views after the activity
        // is gone.
        EventBus.getDefault().register(this)
        Utils.onDestroy(mainActivity) { EventBus.getDefault().unregister(this) }
    }

    /**
     * The preference is written before the UI is redrawn, so the next click reads the value that
     * was just stored.
     */
    private fun changeRemoteRecordingPreference() {
        if (devicePreferences.isRemoteRecordingAllowed()) {
            devicePreferences.disableRemoteRecording()
            disableRemoteRecording()
        } else {
            devicePreferences.allowRemoteRecording()
            enableRemoteRecording()
        }
    }

    /**
     * The texts name the action a tap will take: in the allowed state the button and label offer
     * to disable recording. The RealWear prefix is added to the content description only, never to
     * the visible label.
     */
    private fun enableRemoteRecording() {
        Log.i("#####", "Enabling remote recording...")
        var content_description = mainActivity.getString(R.string.main_screen_disable_recording)
        if (DeviceInformation.isRealWear()) content_description = "hf_yes_number|hf_use_description|" + content_description
        btnPreference.contentDescription = content_description
        btnPreference.text = allowedRecordingIcon
        // The margin change takes effect only because the changed params are assigned back to the
        // view.
        val params = btnPreference.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = allowedRecordingIconStartMargin
        btnPreference.layoutParams = params
        txtRemoteRecording.text = mainActivity.getString(R.string.main_screen_disable_recording)
    }

    private fun disableRemoteRecording() {
        Log.i("#####", "Disabling remote recording...")
        var content_description = mainActivity.getString(R.string.main_screen_enable_recording)
        if (DeviceInformation.isRealWear()) content_description = "hf_yes_number|hf_use_description|" + content_description
        btnPreference.contentDescription = content_description
        btnPreference.text = deactivatedRecordingIcon
        val params = btnPreference.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = deactivatedRecordingIconStartMargin
        btnPreference.layoutParams = params
        txtRemoteRecording.text = mainActivity.getString(R.string.main_screen_enable_recording)
    }

    fun showRemoteRecordingPreferenceButton() {
        btnPreference.visibility = View.VISIBLE
        // Focus moves to the button when it appears, so focus-driven input lands on it.
        btnPreference.requestFocus()
        if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) {
            txtRemoteRecording.visibility = View.VISIBLE
        }
    }

    fun hideRemoteRecordingPreferenceButton() {
        // INVISIBLE keeps the space in the layout, so the views around it do not shift.
        btnPreference.visibility = View.INVISIBLE
        txtRemoteRecording.visibility = View.INVISIBLE
    }

    private fun showRecordingOutline() {
        remoteRecordingBox.visibility = View.VISIBLE
        // bringToFront draws the box and dot above their sibling views.
        remoteRecordingBox.bringToFront()
        remoteRecordingBlinkingDot.visibility = View.VISIBLE
        remoteRecordingBlinkingDot.bringToFront()
        // Alpha runs from 1 to 0 over 1000 ms and then back in REVERSE, so each blink takes 2 s.
        // It repeats until clearAnimation runs.
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 1000
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        remoteRecordingBlinkingDot.startAnimation(anim)
    }

    private fun hideRecordingOutline() {
        remoteRecordingBox.visibility = View.INVISIBLE
        // The infinite animation has to be cleared here. Setting INVISIBLE alone does not end it.
        remoteRecordingBlinkingDot.clearAnimation()
        remoteRecordingBlinkingDot.visibility = View.INVISIBLE
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread even if it was posted from another
     * thread, so these handlers can touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RemoteRecordingEvent) {
        if (event.isRecording) {
            showRecordingOutline()
        } else {
            hideRecordingOutline()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        // Only an active main screen hides the box. An inactive event leaves it as it is.
        if (showMainScreenEvent.isActive) hideRecordingOutline()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetConnected: OnHeadsetConnected) {
        // These headset handlers override the device-based label visibility set in init. A
        // disconnect hides the label even on RealWear or Tellatec.
        txtRemoteRecording.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetDisconnected: OnHeadsetDisconnected) {
        txtRemoteRecording.visibility = View.INVISIBLE
    }

}
