/*
 * Shows an image button for inviting a guest expert and runs the dialogs behind it. Tapping the
 * button asks for confirmation. Depending on whether the server has enabled email invites, it then
 * either asks to request a short code or opens an options dialog that offers email or short code.
 * The instance registers on EventBus at construction. Server answers arrive as ServerResponseEvent
 * and are filtered by className. They set two flags: showInvertedButton, which drives the
 * visibility of the button and its label, and showOptionEmailButtonForInverted, which picks the
 * dialog path. Lifecycle, headset and unlink events re-check, show or hide these views.
 */
package com.ixbevo.remoteeye.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.ServerRequest
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.InvitationEvent
import com.ixbevo.remoteeye.events.ServerResponseEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.events.UnlinkResponseEvent
import com.ixbevo.remoteeye.events.ValidationEvent
import com.ixbevo.remoteeye.events.android.OnResume
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * ic_inviteGuest is used only once, in init, to set the button image. The activity must already
 * have its content view set, because txtAddExpert is looked up during construction.
 */
class BtnGuestExpert(private val btnAddExpert: ImageButton, ic_inviteGuest: Int, val context: Context,val mainActivity: MainActivity) {
    /**
     * Passed as the tag to every ServerRequest.send here and compared case-insensitively in the
     * ServerResponseEvent handler, so responses to requests made elsewhere are ignored.
     */
    private val className = javaClass.simpleName
    /**
     * The notNull fields throw if read before they are assigned. They are assigned only when the
     * email or options dialog is built.
     */
    private var lytRequestEmail: LinearLayout by Delegates.notNull()
    private var btnClose: ImageButton by Delegates.notNull()
    private var etEmail: EditText by Delegates.notNull()
    private var btnSendEmail: ImageButton by Delegates.notNull()
    private var alertDialogWithEmail: AlertDialog? = null
    /**
     * Only the most recent message dialog stored here is kept. An inactive ShowMainScreenEvent
     * dismisses it.
     */
    private var lastOpenedAlertDialogWithMessage: AlertDialog? = null

    private val txtAddExpert = mainActivity.findViewById<TextView>(R.id.txtInverterLayout)

    /**
     * Holds the server's last "1"/"0" answer. It is used to restore visibility when the main
     * screen becomes active or a headset connects.
     */
    private var showInvertedButton = false
    /**
     * Set only after the address passes validation. The params getter reads it when the invite is
     * sent.
     */
    private var email = ""

    private var lytRequestInvertedOptions: LinearLayout by Delegates.notNull()
    private var btnCloseInvertedOptions: ImageButton by Delegates.notNull()
    private var btnEmailOption: Button by Delegates.notNull()
    private var btnShortCodeOption: Button by Delegates.notNull()
    private var alertDialogInvertedOptions: AlertDialog? = null
    /**
     * Starts false and becomes true only on a SHOWEMAILBUTTON response. No shown code resets it.
     */
    private var showOptionEmailButtonForInverted = false


    init {
        btnAddExpert.setImageResource(ic_inviteGuest)

        btnAddExpert.setOnClickListener {
            // The lambda reads listenerActivateInverter at click time. That property is
            // initialised after this init block, so reading it here directly, outside the lambda,
            // would see null.
            lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(this.context, null, context.resources.getString(R.string.create_remote_expert_for_getsupport), listenerActivateInverter, true, false)
        }

        if (DeviceInformation.isGoogleGlass())
        {
            // On Google Glass, focus changes are handed to GlassEE2Button so the button reacts to
            // head or touchpad navigation.
            btnAddExpert.setOnFocusChangeListener { view, hasFocus -> GlassEE2Button.focusChangeListener(view, hasFocus) }
        }

        EventBus.getDefault().register(this)
        // Unregistering when the activity is destroyed stops the handlers below from touching
        // views that no longer exist.
        Utils.onDestroy(mainActivity) { EventBus.getDefault().unregister(this) }
    }


    /**
     * Only the positive button continues. If email invites are enabled, the options dialog opens;
     * otherwise the user is asked directly to request a short code.
     */
    private  val listenerActivateInverter = DialogInterface.OnClickListener { _, which ->
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if(showOptionEmailButtonForInverted) {
                showInvertedOptionsLayout()
            }
            else{
                Utils.showSimpleMessage(this.context, null, context.resources.getString(R.string.codeForACall), listenerSendShortCode, true, false)
            }
        }
    }

    /**
     * When email invites are enabled, the options dialog is dismissed whichever button was
     * pressed. Only the positive button posts the device uid. The "<url>|<code>" reply is shown by
     * the ServerResponseEvent handler.
     */
    private  val listenerSendShortCode = DialogInterface.OnClickListener { _, which ->
        if(showOptionEmailButtonForInverted) {
            alertDialogInvertedOptions?.dismiss()
        }

        if (which == DialogInterface.BUTTON_POSITIVE) {
            ServerRequest.send(this.context, "https://app.partner-portal.example/PartnerAccount/ConnectWithGuestCode", this.context.resources.getString(R.string.please_wait),
                null, className, paramsShortCode)
        }
    }

    /**
     * Both requests are sent one after the other with no progress message. Their replies ("0"/"1"
     * and "SHOWEMAILBUTTON") are handled in the ServerResponseEvent handler.
     */
    private fun sendRequestShowButtonInverted()
    {
        ServerRequest.send(context, "https://app.partner-portal.example/ExternalApps/ShowButtonInvertedAndroid", null,
            null, className, paramsDevices)
        sendRequestGetEmailFromInverted()
    }

    private fun sendRequestGetEmailFromInverted()
    {
        ServerRequest.send(context, "https://app.partner-portal.example/ExternalApps/GetEmailAddressInverted", null,
            null, className, paramsDevices)
    }

    private fun showInvertedOptionsLayout() {
        // Google Glass skips the options layout and goes straight to the short-code prompt.
        if (DeviceInformation.isGoogleGlass()) {
            Utils.showSimpleMessage(context, null, context.resources.getString(R.string.codeForACall), listenerSendShortCode, true, false)
            return
        }

        // The layout is inflated again on every call, with a separate layout for Vuzix Blade, and
        // the button fields are rebound to the new views.
        lytRequestInvertedOptions = if (DeviceInformation.isVuzixBlade())
            mainActivity.layoutInflater?.inflate(R.layout.request_invertedoptions_vblade, null) as LinearLayout
        else
            mainActivity.layoutInflater?.inflate(R.layout.request_invertedoptions, null) as LinearLayout

        btnEmailOption = lytRequestInvertedOptions.findViewById<Button>(R.id.btnEmail)
        btnShortCodeOption = lytRequestInvertedOptions.findViewById<Button>(R.id.btnShortCode)
        btnCloseInvertedOptions = lytRequestInvertedOptions.findViewById<ImageButton>(R.id.btnCloseInverted)

        btnCloseInvertedOptions.setOnClickListener {
            alertDialogInvertedOptions?.dismiss()
        }

        btnEmailOption.setOnClickListener {
            alertDialogInvertedOptions?.dismiss()
            showRequestEmailLayout()
        }

        btnShortCodeOption.setOnClickListener {
            Utils.showSimpleMessage(this.context, null, context.resources.getString(R.string.codeForACall), listenerSendShortCode, true, false)
        }

        // Making the button focusable in touch mode lets requestFocus succeed even after touch
        // input, so navigation starts on the short-code choice.
        btnShortCodeOption.setFocusableInTouchMode(true);
        btnShortCodeOption.requestFocus();

        // The email choice is made visible only when the server has enabled it.
        if(showOptionEmailButtonForInverted)
        {
            btnEmailOption.visibility = (View.VISIBLE)
        }

        // Because the dialog is not cancelable and ignores outside touches, it closes only through
        // the close button, the email choice or listenerSendShortCode.
        alertDialogInvertedOptions = AlertDialog.Builder(this.context)
            .setView(lytRequestInvertedOptions)
            .setIcon(R.drawable.logor)
            .setCancelable(false)
            .create()
        alertDialogInvertedOptions?.setCanceledOnTouchOutside(false)
        alertDialogInvertedOptions?.show()
    }

    /**
     * The email dialog is dismissed for either button. On the positive button the address is also
     * stored in DeviceInformation.EMAIL before the invite is posted, and the reply comes back as
     * SENDEMAILOK, SENDEMAILFAIL or USER_EXISTS.
     */
    private  val listenerSendEmail = DialogInterface.OnClickListener { _, which ->
        alertDialogWithEmail?.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            DeviceInformation.EMAIL = email
            ServerRequest.send(this.context, "https://app.partner-portal.example/PartnerAccount/InviteInverted", this.context.resources.getString(R.string.please_wait),
                null, className, params)
        }
    }

    /**
     * A new email dialog is built on each call, with a Vuzix Blade layout where that applies.
     */
    private fun showRequestEmailLayout()
    {
        lytRequestEmail = if(DeviceInformation.isVuzixBlade())
            mainActivity.layoutInflater?.inflate(R.layout.request_email_vblade, null) as LinearLayout
        else
            mainActivity.layoutInflater?.inflate(R.layout.request_email, null) as LinearLayout

        btnClose = lytRequestEmail.findViewById<ImageButton>(R.id.btnClose)

        btnClose.setOnClickListener {
            alertDialogWithEmail?.dismiss()
        }

        etEmail = lytRequestEmail.findViewById<EditText>(R.id.etEmail)
        etEmail.requestFocus()

        btnSendEmail = lytRequestEmail.findViewById<ImageButton>(R.id.btnSendEmail)
        btnSendEmail.setOnClickListener {
            if (Utils.validateEmail(etEmail.text.toString()))
            {
                email = etEmail.text.toString()
                lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(context, null, context.resources.getString(R.string.do_you_want_to_invite) + " (" + etEmail.text + ")", listenerSendEmail, true, false)
            }
            else
            {
                lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(context, null, context.resources.getString(R.string.invalid_email), false)
            }
        }

        alertDialogWithEmail = AlertDialog.Builder(context)
            .setView(lytRequestEmail)
            .setIcon(R.drawable.logor)
            .setCancelable(false)
            .create()
        alertDialogWithEmail?.setCanceledOnTouchOutside(false)
        alertDialogWithEmail?.show()
    }

    /**
     * Each getter builds a new JSONObject on every read. A JSONException is printed, and whatever
     * fields were already added are still returned.
     */
    private val paramsShortCode: JSONObject
        get() {
            val parameters = JSONObject()
            try {
                parameters.put("uid", DeviceInformation.UID)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return parameters
        }

    private val params: JSONObject
        get() {
            val parameters = JSONObject()
            try {
                parameters.put("uidApi", DeviceInformation.getUidParams())
                parameters.put("userName", email)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return parameters
        }

    /**
     * Used by both visibility checks, with checkMode fixed to true.
     */
    private val paramsDevices: JSONObject
        get() {
            val parameters = JSONObject()
            try {
                parameters.put("uidApi", DeviceInformation.getUidParams())
                parameters.put("checkMode", true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return parameters
        }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(responseEvent: ValidationEvent) {
        sendRequestShowButtonInverted()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(invitationEvent: InvitationEvent){
        btnAddExpert.visibility = (View.INVISIBLE)
        txtAddExpert.visibility = (View.INVISIBLE)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onResumeEvent: OnResume) {
        if(!mainActivity.isStreaming)
        {
            sendRequestShowButtonInverted()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(responseEvent: ServerResponseEvent) {
        // Replies meant for other classes are dropped here.
        if (!responseEvent.className.equals(className, ignoreCase = true))
            return

        if (responseEvent.message != null) {
            // Each known message returns early. Any other text falls through to the short-code
            // parsing below.
            when (responseEvent.message) {
                "SHOWEMAILBUTTON" -> {
                    showOptionEmailButtonForInverted = true
                    return
                }
                "USER_EXISTS" -> {
                    lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(this.context, null, context.resources.getString(R.string.user_exist_other_device_inverter), false)
                    return
                }

                "SENDEMAILOK" -> {
                    lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(this.context, null, context.resources.getString(R.string.inverted_email_sent_ok), false)
                    return
                }

                "SENDEMAILFAIL" -> {
                    lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(this.context, null, context.resources.getString(R.string.email_failed_contact_administrator), false)
                    return
                }

                "0" -> {
                    // "0" hides the button and label and records false, so later
                    // ShowMainScreenEvents keep them hidden.
                    showInvertedButton = false
                    btnAddExpert.visibility = (View.INVISIBLE)
                    txtAddExpert.visibility = (View.INVISIBLE)
                    return
                }

                "1" -> {
                    // "1" records true and shows the button.
                    showInvertedButton = true
                    btnAddExpert.visibility = View.VISIBLE
                    // The text label is shown only on RealWear and Tellatec devices. Elsewhere
                    // only the icon appears.
                    if(DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) {
                        txtAddExpert.visibility = (View.VISIBLE)
                    }
                    return
                }
            }
        }

        // Short-code response: "<url>|<code>"
        if (responseEvent.message.contains(""+'|'))
        {
            // The pipe is escaped because split takes a regex. For example, "U|C" gives ["U",
            // "C"]: the first part is shown as the URL and the second as the code.
            val separateurTabs = responseEvent.message.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val shortCodeMessage = context.resources.getString(R.string.shortCodeUrlTextExpert) + "\n\n" +
                    separateurTabs[0] +  " \n\n" +
                    context.resources.getString(R.string.shortCodeButton) + ":\n " +
                    separateurTabs[1]

            lastOpenedAlertDialogWithMessage = Utils.showSimpleMessage(this.context, null, shortCodeMessage, false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        if (showMainScreenEvent.isActive) {
            if (showInvertedButton) {
                btnAddExpert.visibility = (View.VISIBLE)

                if(DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) {
                    txtAddExpert.visibility = (View.VISIBLE)
                }
            }
        } else {
            btnAddExpert.visibility = (View.INVISIBLE)
            txtAddExpert.visibility = (View.INVISIBLE)

            if(alertDialogWithEmail != null)
            {
                if(alertDialogWithEmail!!.isShowing)
                {
                    alertDialogWithEmail!!.dismiss()
                }
            }
            if(alertDialogInvertedOptions != null)
            {
                if(alertDialogInvertedOptions!!.isShowing)
                {
                    alertDialogInvertedOptions!!.dismiss()
                }
            }

            if(lastOpenedAlertDialogWithMessage != null)
            {
                if(lastOpenedAlertDialogWithMessage!!.isShowing)
                {
                    lastOpenedAlertDialogWithMessage!!.dismiss()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetConnected: OnHeadsetConnected) {
        if (showInvertedButton)
        {
            txtAddExpert.visibility = (View.VISIBLE)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetDisconnected: OnHeadsetDisconnected) {
        txtAddExpert.visibility = (View.INVISIBLE)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(unlinkResponseEvent: UnlinkResponseEvent) {
        // Only a successful unlink hides the views. A failed unlink changes nothing.
        if (unlinkResponseEvent.success) {
            btnAddExpert.visibility = (View.INVISIBLE)
            txtAddExpert.visibility = (View.INVISIBLE)
        }

    }
}
