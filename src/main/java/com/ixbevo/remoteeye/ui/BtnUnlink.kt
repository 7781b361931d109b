/*
 * Drives the unlink button. On confirmation it asks the hub to unlink this device, then waits
 * behind a progress dialog and reports the outcome, with an option to restart the connection. The
 * result arrives as an UnlinkResponseEvent on the default EventBus. The same bus carries
 * main-screen, validation, invitation and headset events, which show or hide the button and its
 * txtUnlink label. The context must be a MainActivity, since the label lookup and the restart both
 * cast it.
 */
package com.ixbevo.remoteeye.ui

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.InvitationEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.UnlinkResponseEvent
import com.ixbevo.remoteeye.events.ValidationEvent
import com.ixbevo.remoteeye.fontawesome.FontManager
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BtnUnlink(
    private val btnUnlink: TextView,
    private val context: Context,
    private val hubManager: HubManager
) {
    private val font = FontManager.getTypeface(context, "FontAwesome/FontAwesome.ttf")
    /**
     * Looked up once when the object is built, so the activity layout must already hold
     * R.id.txtUnlink by then.
     */
    private val txtUnlink = (context as MainActivity).findViewById<TextView>(R.id.txtUnlink)

    /**
     * Joined in front of the voice command text only on RealWear devices.
     */
    private val realWearVoiceCommandPrefix = "hf_yes_number|hf_use_description|"
    private val voiceCommand = context.resources.getString(R.string.unlink_glass_button)

    /**
     * One dialog is reused for every unlink request, and it is dismissed only by the
     * UnlinkResponseEvent handler.
     */
    private val progressDialog = ProgressDialog(context)

    /**
     * Only the positive button acts: it calls the hub's "unlinkdevice" method with the uid params
     * and serial number, closes the confirmation and shows the waiting dialog.
     */
    private val unlinkButtonListener = DialogInterface.OnClickListener { dialog, which ->
        if(which==DialogInterface.BUTTON_POSITIVE) {
            hubManager.invoke("unlinkdevice", DeviceInformation.getUidParams(), DeviceInformation.SERIAL_NUMBER)
            dialog.dismiss()
            createWaitingDialog()
        }
    }

    /**
     * Any button of the success message restarts the hub connection with the MainActivity.
     */
    private val beginAgainListener = DialogInterface.OnClickListener { _, _ ->
        hubManager.initConnection(context as MainActivity)
    }

    init {
        btnUnlink.typeface = font
        btnUnlink.contentDescription = if (DeviceInformation.isRealWear()) realWearVoiceCommandPrefix + voiceCommand  else voiceCommand
        btnUnlink.setOnClickListener { unlinkDevice() }
        // The button is visible from the start, before any event arrives.
        btnUnlink.visibility = View.VISIBLE
        // At start the label is shown only on RealWear, while showUnlinkButton also shows it on
        // Tellatec.
        if (DeviceInformation.isRealWear()) {
            txtUnlink.visibility = View.VISIBLE
        }
        if(DeviceInformation.isGoogleGlass())
            // On Google Glass the background follows focus through GlassEE2Button.
            btnUnlink.onFocusChangeListener = View.OnFocusChangeListener{ view, hasFocus -> GlassEE2Button.focusChangeListener(view, hasFocus) }
        EventBus.getDefault().register(this)
        Utils.onDestroy(context) { EventBus.getDefault().unregister(this) }
    }

    private fun unlinkDevice() {
        Utils.showSimpleMessage(context, context.getString(R.string.unlink_dialog_confirmation_title), context.getString(R.string.unlink_dialog_confirmation_message),
                                unlinkButtonListener,true, true)
    }

    private fun createWaitingDialog() {
        progressDialog.setMessage(context.getString(R.string.please_wait))
        progressDialog.setCancelable(false)
        progressDialog.show()
    }

    private fun showUnlinkButton() {
        btnUnlink.visibility = View.VISIBLE
        if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec())
            txtUnlink.visibility = View.VISIBLE
    }

    private fun hideUnlinkButton() {
        btnUnlink.visibility = View.INVISIBLE
        txtUnlink.visibility = View.INVISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UnlinkResponseEvent) {
        // The waiting dialog is closed before either outcome is handled, since it was made not
        // cancelable.
        progressDialog.dismiss()

        // Success hides the button and label until a ShowMainScreenEvent or ValidationEvent shows
        // them again. Failure leaves them as they are and puts the uid params into the message.
        if (event.success) {
            hideUnlinkButton()
            Utils.showSimpleMessage(context, context.getString(R.string.unlink_dialog_success_title), context.getString(R.string.unlink_dialog_success_message),
                                    beginAgainListener, false, false)
        } else {
            Utils.showSimpleMessage(context, context.getString(R.string.unlink_dialog_fail_title),
                                    context.getString(R.string.unlink_dialog_fail_message, DeviceInformation.getUidParams()), false)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        if (showMainScreenEvent.isActive) {
            showUnlinkButton()
        } else {
            hideUnlinkButton()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ValidationEvent) {
        // Shows the button on any ValidationEvent, whatever the main screen state.
        showUnlinkButton()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: InvitationEvent) {
        hideUnlinkButton()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetConnected: OnHeadsetConnected) {
        // Shows the label on any headset connect, even while the button itself is hidden.
        txtUnlink.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetDisconnected: OnHeadsetDisconnected) {
        txtUnlink.visibility = View.INVISIBLE
    }
}
