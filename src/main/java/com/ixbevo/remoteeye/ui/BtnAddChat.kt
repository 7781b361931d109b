/*
 * Wires a chat button that opens a dialog for typing a text message, sends it to the hub and shows
 * a toast on success. The constructor sets device-specific content descriptions, attaches the
 * click listener and registers on EventBus, unregistering when the activity is destroyed. While
 * ShowMainScreenEvent is active, the button, its label and any open dialog are hidden; afterwards
 * they come back for certain device kinds. Each click inflates a new dialog and replaces
 * alertDialogWithChat, which the close, send and event handlers dismiss.
 */
package com.ixbevo.remoteeye.ui

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.ShowMainScreenEvent

import com.github.signalr4j.client.Action

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BtnAddChat(private val btnAddChat: ImageButton, private val mainActivity: MainActivity, private val context: Context, private val hubManager: HubManager) {
    /**
     * Holds only the most recently created dialog and stays null until the first click.
     */
    private var alertDialogWithChat: AlertDialog? = null
    private val txtChatLayout: TextView

    init {


        txtChatLayout = mainActivity.findViewById(R.id.txtChatLayout)


        val textChat = mainActivity.resources.getString(R.string.main_screen_chat)

        if (DeviceInformation.isRealWear()) {
            // On RealWear the description carries this prefix before the localized label; other
            // devices get the plain label.
            btnAddChat.contentDescription = "hf_yes_number|hf_use_description|$textChat"
        } else {
            btnAddChat.contentDescription = textChat
        }

        btnAddChat.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                showRequestChatLayout()
            }
        })


        EventBus.getDefault().register(this)
        Utils.onDestroy(mainActivity) { EventBus.getDefault().unregister(this) }
    }

    private fun showRequestChatLayout() {
        // Inflated with a null parent because the dialog supplies its own container; the layout is
        // fresh on every opening, so no text carries over.
        val requestchatLayout = mainActivity.layoutInflater.inflate(R.layout.request_chat, null) as LinearLayout

        val btnCloseChat = requestchatLayout.findViewById<ImageButton>(R.id.btnCloseChat)

        btnCloseChat.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                alertDialogWithChat?.dismiss()
            }

        })

        val etChat = requestchatLayout
                .findViewById<EditText>(R.id.etChat)
        if (DeviceInformation.isTellatec()) {
            // Tellatec gets a spoken-command hint naming 'Write Message', followed by the length
            // note.
            etChat.hint = "Say 'Write Message' ("+mainActivity.getString(R.string.maxOneHundredChars)+")"
        } else {
            etChat.hint = mainActivity.getString(R.string.maxOneHundredChars)
        }
        // Matches the phrase in the Tellatec hint, so the spoken command targets this field.
        etChat.contentDescription = "Write Message"

        val btnSendChat = requestchatLayout
                .findViewById<ImageButton>(R.id.btnSendChat)

        btnSendChat.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Empty input does nothing and leaves the dialog open; any non-empty text, even
                // whitespace only, is sent.
                if (etChat.text.length > 0) {
                    try {
                        // The dialog is dismissed before sending, so it closes whether or not the
                        // hub call later succeeds; exceptions here are caught and dropped.
                        alertDialogWithChat?.dismiss()
                        sendText(etChat.text.toString())
                    } catch (e: Exception) {
                        e.toString()
                    }

                }
            }

        })


        // Built as cancelable, so back or an outside touch can also close the dialog without the
        // close button.
        alertDialogWithChat = AlertDialog.Builder(context)
                .setView(requestchatLayout)
                .setIcon(R.drawable.logor)
                .setCancelable(true)
                .create()

        alertDialogWithChat?.setCanceledOnTouchOutside(true)
        alertDialogWithChat?.show()
    }

    private fun sendText(msg: String) {
        hubManager.invoke("sendTextMessage", DeviceInformation.UID, msg)
                .done(object: Action<Void> {
                    override fun run(result: Void?) {
                        try {
                            // The done callback runs on a worker thread without a Looper, which
                            // Toast needs, so the toast is shown from the main thread.
                            mainActivity.runOnUiThread {
                                Toast.makeText(context, context.resources.getString(R.string.messageSentOk), Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            e.toString()
                        }
                    }

                })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ShowMainScreenEvent) {
        // While the event is active, the button and label become INVISIBLE and keep their layout
        // space, and an open dialog is closed.
        if (event.isActive) {
            btnAddChat.visibility = View.INVISIBLE
            txtChatLayout.visibility = View.INVISIBLE
            if (alertDialogWithChat != null && alertDialogWithChat!!.isShowing)
                alertDialogWithChat!!.dismiss()
        } else {
            // Only these device kinds get the button back; the text label returns only on RealWear
            // and Tellatec.
            if (DeviceInformation.isMobile() || DeviceInformation.isMoverio() || DeviceInformation.isTellatec() || DeviceInformation.isRealWear()) {
                btnAddChat.visibility = View.VISIBLE
                if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) {
                    txtChatLayout.visibility = View.VISIBLE
                }
            }
        }
    }
}
