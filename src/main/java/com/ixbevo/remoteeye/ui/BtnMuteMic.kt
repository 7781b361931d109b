/*
 * Drives a FontAwesome microphone toggle and its text label, swapping the icon, margin, click
 * action and voice-command text between the muted and active states. A click posts
 * MuteButtonClickedEvent, with false to mute or true to unmute, then redraws locally.
 * MuteMicrophoneEvent redraws without posting anything. Each redraw installs the listener for the
 * opposite action, so the current state lives in which listener is attached. ShowMainScreenEvent
 * hides both views while active; when inactive, it resets them to the active state and shows them
 * again.
 */
package com.ixbevo.remoteeye.ui

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.MuteButtonClickedEvent
import com.ixbevo.remoteeye.events.MuteMicrophoneEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.fontawesome.FontManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BtnMuteMic(private val muteMicTextView: TextView, context: Context) {

    private val font: Typeface
    private val marginStartMuted: Int
    private val marginStartNormal: Int
    private val micIconActive: String
    private val micIconMuted: String
    private val txtMuteMicrophone: TextView
    private val realWearVoiceCommandPrefix: String
    private val voiceCommandMute: String
    private val voiceCommandUnmute: String


    /**
     * Class Constructor
     * @param muteMicTextView TextView
     * @param context Context
     */
    init {
        this.font = FontManager.getTypeface(context, FONTAWESOME)
        // Margins are given in dp and converted to pixels; for example, density 2.0 gives 50 px
        // when muted and 70 px normally.
        this.marginStartMuted = (25 * context.resources.displayMetrics.density).toInt()
        this.marginStartNormal = (35 * context.resources.displayMetrics.density).toInt()
        this.micIconActive = context.getString(R.string.ic_unMuteMicrophone)
        this.micIconMuted = context.getString(R.string.ic_muteMicrophone)
        // This cast requires the passed context to be a MainActivity; any other context throws
        // ClassCastException.
        this.txtMuteMicrophone = (context as MainActivity).findViewById(R.id.txtMuteMicrophone)
        this.realWearVoiceCommandPrefix = "hf_yes_number|hf_use_description|"
        this.voiceCommandMute = context.getResources().getString(R.string.main_screen_microphone_mute)
        this.voiceCommandUnmute = context.getResources().getString(R.string.main_screen_microphone_unmute)


        // Registration happens in the constructor, so events posted before construction are
        // missed; unregistering is tied to the context's destroy.
        EventBus.getDefault().register(this)
        Utils.onDestroy(context) { EventBus.getDefault().unregister(this) }
    }

    private fun muteMic() {
        EventBus.getDefault().post(MuteButtonClickedEvent(false))
        setMicIconMuted()
    }

    private fun unMuteMic() {
        EventBus.getDefault().post(MuteButtonClickedEvent(true))
        setMicIconActive()
    }

    /**
     * Sets the microphone to active
     */
    private fun setMicIconActive() {
        Log.w("#####", "Restoring Audio!")
        // Assumes the view's layout params are MarginLayoutParams; otherwise the cast throws.
        val params = muteMicTextView.getLayoutParams() as ViewGroup.MarginLayoutParams
        params.setMarginStart(marginStartNormal)
        muteMicTextView.setLayoutParams(params)
        muteMicTextView.setText(micIconActive)
        muteMicTextView.setTypeface(font)
        muteMicTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                muteMic()
            }
        })
        setMicText(voiceCommandMute)
    }

    /**
     * Sets the microphone to muted
     */
    private fun setMicIconMuted() {
        Log.w("#####", "Device Muted!")
        val params = muteMicTextView.getLayoutParams() as ViewGroup.MarginLayoutParams
        params.setMarginStart(marginStartMuted)
        muteMicTextView.setLayoutParams(params)
        muteMicTextView.setText(micIconMuted)
        muteMicTextView.setTypeface(font)
        muteMicTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                unMuteMic()
            }
        })
        setMicText(voiceCommandUnmute)
    }

    private fun setMicText(text: String) {
        // The description carries the label of the next action (the mute label while active), with
        // the prefix added on RealWear only.
        muteMicTextView.setContentDescription(if (DeviceInformation.isRealWear()) realWearVoiceCommandPrefix + text else text)
        txtMuteMicrophone.text = text
    }

    /**
     * Subscribes, event handler micMuteChanged event
     * @param event MuteMicrophoneEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MuteMicrophoneEvent) {
        // The flag is compared as a string: exactly "false" shows muted, and any other value shows
        // active.
        if (event.muteMicrophone == "false") {
            setMicIconMuted()
        } else {
            setMicIconActive()
        }
    }

    /**
     * Subscribes, event handler
     * when switching to mainScreen
     * @param event ShowMainScreenEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ShowMainScreenEvent) {
        if (event.isActive) {
            // GONE, unlike the chat button's INVISIBLE, frees the layout space.
            muteMicTextView.visibility = View.GONE
            txtMuteMicrophone.visibility = View.GONE
        } else {
            // When the event turns inactive, the icon resets to active without posting an event,
            // so other subscribers are not told of the change.
            setMicIconActive()
            muteMicTextView.visibility = View.VISIBLE
            if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) {
                txtMuteMicrophone.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private val FONTAWESOME = "FontAwesome/FontAwesome.ttf"
    }
}
