/*
 * Wires up the main screen of the activity. The constructor looks up views by id, wraps them in
 * button and icon helpers, picks device-specific variants, and starts the network and battery
 * indicators. Helpers that later calls need are kept in fields; the others are built and no
 * reference to them is kept. Public methods pass show, hide and move requests to the kept helpers,
 * and two main-thread EventBus handlers react to microphone-mute clicks and headset connection.
 * Registration on the default bus happens last in the constructor and is undone through the block
 * given to Utils.onDestroy, so the activity's layout must already be set when this is built.
 */
package com.ixbevo.remoteeye.ui

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.DevicePreferences
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.MuteButtonClickedEvent
import com.ixbevo.remoteeye.fontawesome.FontManager
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.ui.linkedexperts.LinkedExpertsManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainScreenUI(context: Context, private val mainActivity: MainActivity, hubManager: HubManager, devicePreferences: DevicePreferences){

    /**
     * Stays null on Vuzix Blade, where no experts manager is created; linkedExpertsActive and
     * closeLinkedExperts depend on the safe calls to return false and do nothing there.
     */
    private var linkedExpertsManager: LinkedExpertsManager? = null

    /**
     * Added in raw pixels to each bottom margin in realwearAddMargin, so a bottomMargin of 10
     * becomes 25.
     */
    private val realwearBottomMarginToAdd = 15

    private val textViewsUI: TextViewsUI
    private val btnRemoteRecording: BtnRemoteRecording
    /**
     * Only created on Moverio and Vuzix Blade; elsewhere it is null and moveSeeThroughModeIcon
     * does nothing.
     */
    private val btnSeeThrough: BtnSeeThrough?
    private val iconTakingHDPicture: IconTakingHDPicture
    private val iconMuteMicPicture: IconMuteMicrophone

    var sendFiles: BtnSendFiles

    init {
        showVersionNumber(mainActivity)

        textViewsUI = TextViewsUI(mainActivity)

        val inverterLayoutButton = mainActivity.findViewById<ImageButton>(R.id.btnInverterLayout)
        // The inverter-layout button is handed to the guest-expert helper; the same view id is
        // looked up again below for its content description.
        BtnGuestExpert(inverterLayoutButton, R.mipmap.ic_inviteguest, context, mainActivity)

        val chatLayoutButton = mainActivity.findViewById<ImageButton>(R.id.btnChatLayout)
        BtnAddChat(chatLayoutButton, mainActivity, context, hubManager)

        btnRemoteRecording = BtnRemoteRecording(mainActivity, devicePreferences)

        if (DeviceInformation.isMoverio() || DeviceInformation.isVuzixBlade())
            btnSeeThrough = BtnSeeThrough(mainActivity, devicePreferences)
        else
            btnSeeThrough = null

        val takingHDTextView = mainActivity.findViewById<TextView>(R.id.takingHDPicture)
        iconTakingHDPicture = IconTakingHDPicture(takingHDTextView, context)

        val muteMicrophoneImg = mainActivity.findViewById<TextView>(R.id.muteMicrophoneMulticall)
        iconMuteMicPicture = IconMuteMicrophone(muteMicrophoneImg, context)

        // The mute button helper is only attached on phones and RealWear.
        if (DeviceInformation.isMobile() || DeviceInformation.isRealWear()){
            val muteMicTextView = mainActivity.findViewById<TextView>(R.id.btnMuteMicrophone)
            BtnMuteMic(muteMicTextView, context)
        }

        // Vuzix and Google Glass get no unlink helper.
        if (!DeviceInformation.isVuzix() && !DeviceInformation.isGoogleGlass()){
            val btnUnlinkTextView = mainActivity.findViewById<TextView>(R.id.btnUnlink)
            BtnUnlink(btnUnlinkTextView, context, hubManager)
        }

        val imgBtnSendFiles = mainActivity.findViewById<TextView>(R.id.btnSendFiles)
        val txtBtnSendFiles = mainActivity.findViewById<TextView>(R.id.txtSendFiles)
        sendFiles = BtnSendFiles(imgBtnSendFiles, txtBtnSendFiles, context, mainActivity)

        // On Vuzix Blade the call button is hidden instead of creating the experts manager, so
        // none of the content descriptions below are set on that device.
        if (DeviceInformation.isVuzixBlade()){
            hideLinkedExpertsManager(mainActivity)
        } else {
            linkedExpertsManager = LinkedExpertsManager(mainActivity, hubManager)
            // showBtnLinkExpert is read once here; a null value skips setVisibility, and changing
            // the companion value later does not affect this instance.
            showBtnLinkExpert?.let { linkedExpertsManager!!.setVisibility(it) }

            val btnCallTextView = mainActivity.findViewById<TextView>(R.id.btnMakeCall)
            val inverterLayoutImg = mainActivity.findViewById<ImageButton>(R.id.btnInverterLayout)
            val sendFilesTextView = mainActivity.findViewById<TextView>(R.id.btnSendFiles)

            val callText = mainActivity.resources.getString(R.string.main_screen_call)
            val temporaryExpertTex = mainActivity.resources.getString(R.string.main_screen_temporary_expert)
            val uploadFilesText = mainActivity.getString(R.string.upload_file)

            // On RealWear each label is put after a pipe-separated tag prefix in
            // contentDescription and the buttons get extra bottom margin; other devices get the
            // plain label as their accessibility text.
            if (DeviceInformation.isRealWear()){
                btnCallTextView.contentDescription = "hf_yes_number|hf_use_description|$callText"
                inverterLayoutImg.contentDescription = "hf_yes_number|hf_use_description|$temporaryExpertTex"
                sendFilesTextView.contentDescription = "hf_yes_number|hf_use_description|$uploadFilesText"

                realwearAddMargin(mainActivity)
            } else {
                btnCallTextView.contentDescription = callText
                inverterLayoutImg.contentDescription = temporaryExpertTex
                sendFilesTextView.contentDescription = uploadFilesText
            }
        }

        NetworkStatusChecker(mainActivity)
        BatteryStatus(mainActivity)

        // Subscribes the two @Subscribe handlers below; the block given to Utils.onDestroy
        // unregisters them so the bus stops holding this object.
        EventBus.getDefault().register(this)
        Utils.onDestroy(mainActivity) { EventBus.getDefault().unregister(this) }
    }

    /**
     * Called only from the RealWear branch of the constructor, once per instance; each call adds
     * to the existing margins, so running it twice on the same views would add 30 px.
     */
    private fun realwearAddMargin(mainActivity: MainActivity){
        addMarginTo(mainActivity.findViewById(R.id.btnMakeCall))
        addMarginTo(mainActivity.findViewById(R.id.txtMakeCall))
        addMarginTo(mainActivity.findViewById(R.id.btnRemoteRecordingPreference))
        addMarginTo(mainActivity.findViewById(R.id.txtRemoteRecording))
        addMarginTo(mainActivity.findViewById(R.id.btnInverterLayout))
        addMarginTo(mainActivity.findViewById(R.id.txtInverterLayout))
    }

    private fun addMarginTo(view: View){
        // The view's parent must use margin layout params, or the cast throws ClassCastException.
        // Assigning layoutParams back makes the view request a new layout so the change takes
        // effect.
        val layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams)
        layoutParams.bottomMargin += realwearBottomMarginToAdd
        view.layoutParams = layoutParams
    }

    fun hideTakingHDPictureIcon(){
        iconTakingHDPicture.hide()
    }

    fun showMuteMicPictureIcon(){
        iconMuteMicPicture.show()
    }

    fun hideMuteMicPictureIcon(){
        iconMuteMicPicture.hide()
    }

    /**
     * False whenever the manager was not created, as on Vuzix Blade.
     */
    fun linkedExpertsActive() = linkedExpertsManager?.isActive() ?: false

    fun closeLinkedExperts(){
        linkedExpertsManager?.closeList()
    }

    /**
     * Removes the call button from the layout and from focus and click handling.
     */
    private fun hideLinkedExpertsManager(mainActivity: MainActivity){
        val btnCallTextView = mainActivity.findViewById<TextView>(R.id.btnMakeCall)
        btnCallTextView.isFocusable = false
        btnCallTextView.isClickable = false
        btnCallTextView.visibility = View.GONE
    }

    fun showRemoteRecordingButton(){
        btnRemoteRecording.showRemoteRecordingPreferenceButton()
    }

    fun hideRemoteRecordingButton(){
        btnRemoteRecording.hideRemoteRecordingPreferenceButton()
    }

    /**
     * true moves the see-through icon to its main-screen position, false to its in-call position;
     * ignored on devices without that button.
     */
    fun moveSeeThroughModeIcon(mainScreen: Boolean){
        if (mainScreen)
            btnSeeThrough?.setSeeThroughModeIconToMainScreenPosition()
        else
            btnSeeThrough?.setSeeThroughModeIconToInCallPosition()
    }

    /**
     * Shows the version string from resources with a leading v, so a version of 2.1 displays as
     * v2.1.
     */
    private fun showVersionNumber(mainActivity: MainActivity){
        val versionInfoView = mainActivity.findViewById<TextView>(R.id.versionInfo)
        versionInfoView.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")
        versionInfoView.text = "v" + mainActivity.getString(R.string.version)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(muteButtonClickedEvent: MuteButtonClickedEvent) {
        // An active microphone hides the muted indicator; an inactive one shows it.
        if (muteButtonClickedEvent.isMicActive)
            hideMuteMicPictureIcon()
        else
            showMuteMicPictureIcon()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetConnected: OnHeadsetConnected){
        // Switches the seven bottom-row labels to the white style through
        // TextViewsUI.setTellatecWhiteText.
        Log.i("#####", "Tellatec Headset Connected ($onHeadsetConnected) --> Changing labels to white and bold text.")
        textViewsUI.setTellatecWhiteText(mainActivity.findViewById(R.id.txtChatLayout))
        textViewsUI.setTellatecWhiteText(mainActivity.findViewById(R.id.txtMuteMicrophone))
        textViewsUI.setTellatecWhiteText(mainActivity.findViewById(R.id.txtInverterLayout))
        textViewsUI.setTellatecWhiteText(mainActivity.findViewById(R.id.txtRemoteRecording))
        textViewsUI.setTellatecWhiteText(mainActivity.findViewById(R.id.txtSendFiles))
        textViewsUI.setTellatecWhiteText(mainActivity.findViewById(R.id.txtMakeCall))
        textViewsUI.setTellatecWhiteText(mainActivity.findViewById(R.id.txtUnlink))
    }

    companion object {
        /**
         * Companion values are shared by every instance; showBtnLinkExpert takes its default from
         * DeviceInformation.canCallExperts() when the companion object is first initialized.
         */
        var forceHideBtnAddExpert: Boolean? = false
        var showBtnLinkExpert: Boolean? = DeviceInformation.canCallExperts()
    }
}
