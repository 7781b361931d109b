/*
 * Handles chat messages arriving as MessageEvents. Each message is acknowledged to the hub with
 * "messageReceived" and its HTML markup is reduced to plain text. Smart glasses show it in a
 * reusable translucent full-screen dialog, and other devices show it in an indefinite snackbar,
 * with the notification sound. When the user closes either one, "hideMessageFromDevice" is sent. A
 * HideMessageEvent dismisses the message without notifying the hub and restores immersive mode.
 * The object subscribes to EventBus when built and unsubscribes when the activity is destroyed.
 */
package com.ixbevo.remoteeye

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.RingtoneManager
import android.os.Build
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.ixbevo.remoteeye.events.HideMessageEvent
import com.ixbevo.remoteeye.events.MessageEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatManager(private val mainActivity: MainActivity, private val hubManager: HubManager) {
    private var chatDialog: Dialog? = null
    private var chatDialogSnackbar: Snackbar? = null

    /**
     * Closes whatever is showing without telling the hub; Dialog.dismiss does not trigger the
     * cancel listener, so "hideMessageFromDevice" is not sent.
     */
    fun dismissChatDialogs() {
        if (chatDialog != null && chatDialog!!.isShowing)
            chatDialog!!.dismiss()


        if (chatDialogSnackbar != null && chatDialogSnackbar!!.isShown)
            chatDialogSnackbar!!.dismiss()
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageEvent) {
        Log.w("onEventMainThread", "Message Event Received")
        hubManager.invoke("messageReceived")
        // API 24 and later need the flag overload, and older versions use the one-argument form;
        // toString drops styling spans and keeps only the text.
        val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(event.message, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(event.message).toString()
        }
        if (DeviceInformation.isSmartglass()) {
            createMessageSmartGlasses(message)
        } else {
            createMessageMobile(message)
        }
    }

    private fun createMessageSmartGlasses(message: String) {
        // The dialog is built once and reused, so later messages only replace the text and show it
        // again.
        if (chatDialog == null) {
            chatDialog = Dialog(mainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            chatDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            chatDialog!!.setCancelable(true)
            // Cancelling, e.g. with the back key allowed by setCancelable, is the user closing the
            // message, so the hub is told.
            chatDialog!!.setOnCancelListener(DialogInterface.OnCancelListener { _ ->
                hubManager.invoke("hideMessageFromDevice",DeviceInformation.getUidParams())

            })
            chatDialog!!.setContentView(R.layout.mensaje)

            val d = ColorDrawable(Color.BLACK)
            // Alpha 192 of 255 gives a black backdrop about 75% opaque.
            d.alpha = 192
            chatDialog!!.window!!.setBackgroundDrawable(d)
        }

        val tv = chatDialog!!.findViewById<TextView>(R.id.tvmsg)
        // Vuzix Blade gets a fixed 24sp text size.
        if(DeviceInformation.isVuzixBlade()) tv.textSize = 24f
        tv.text = message

        // On glasses the sound plays for every message, including replacements in an open dialog.
        playRingTone()
        chatDialog!!.show()
    }

    private fun createMessageMobile(message: String) {
        // A new snackbar is built only when none is showing; otherwise the open one just gets the
        // new text below, with no sound.
        if (chatDialogSnackbar == null || !chatDialogSnackbar!!.isShown) {
            val mainView = mainActivity.findViewById<View>(R.id.rootView)
            chatDialogSnackbar =
                Snackbar.make(mainView, message, Snackbar.LENGTH_INDEFINITE)
            chatDialogSnackbar!!.setAction(R.string.closeCaps, {
                chatDialogSnackbar!!.dismiss()
                hubManager.invoke("hideMessageFromDevice",DeviceInformation.getUidParams())
            })
            chatDialogSnackbar!!.setActionTextColor(mainActivity.resources.getColor(R.color.DODGERBLUE))

            // getDimension returns pixels, which is why the text size is set with COMPLEX_UNIT_PX.
            val snackbarTextSize =
                mainActivity.resources.getDimension(R.dimen.snackbar_text_size)

            val layout =
                chatDialogSnackbar!!.view as Snackbar.SnackbarLayout
            val tvSnackbarAction =
                layout.findViewById<TextView>(R.id.snackbar_action)
            // Gives the action button a spoken label for accessibility services.
            tvSnackbarAction.contentDescription = mainActivity.resources.getString(R.string.closeCaps)
            val tv = layout.findViewById<TextView>(R.id.snackbar_text)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, snackbarTextSize)


            playRingTone()
            chatDialogSnackbar!!.show()
        } else {
            chatDialogSnackbar!!.setText(message)

        }
    }

    private fun playRingTone() {
        // Uses the device's default notification sound, played once per call.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val r = RingtoneManager.getRingtone(mainActivity, uri)
        r.play()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: HideMessageEvent) {
        if (DeviceInformation.isSmartglass()) {
            // Returns early when no dialog or snackbar was ever created, which also skips
            // restoring immersive mode.
            if (chatDialog == null) return
            chatDialog!!.dismiss()
        } else {
            if (chatDialogSnackbar == null) return
            chatDialogSnackbar!!.dismiss()
        }


        // Showing the dialog or snackbar can bring back the system bars, so immersive mode is
        // reapplied after dismissal.
        mainActivity.setImmersiveMode()

    }

    init {
        // Registering on construction means messages are handled as soon as the manager exists;
        // the destroy hook removes the subscription with the activity.
        EventBus.getDefault().register(this)
        Utils.onDestroy(mainActivity) { EventBus.getDefault().unregister(this) }
    }
}
