/*
 * Wires a font-icon button that lets the user send a photo, a video or any file, and keeps the
 * button and its text label in step with app events. A click opens a three-item dialog, and the
 * choice launches the camera for a photo, the camera for a video, or SendFilesActivity, each for a
 * result on mainActivity with its own request code. The instance registers on the default EventBus
 * when it is built. ShowMainScreenEvent and the headset events change visibility, and CallEvent
 * closes the dialog and any camera started from here.
 */
package com.ixbevo.remoteeye.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.ixbevo.remoteeye.Activities
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.Directories
import com.ixbevo.remoteeye.ErrorMessages
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.NetworkUtils
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.CallEvent
import com.ixbevo.remoteeye.events.ShowMainScreenEvent
import com.ixbevo.remoteeye.fontawesome.FontManager
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BtnSendFiles(private val btnSendFile: TextView, private val txtSendFiles: TextView, val context: Context, val mainActivity: MainActivity) {

    /**
     * Absolute path of the last photo file named by createFile; it stays empty until the first
     * photo request.
     */
    var mCurrentPhotoPath = ""
    /**
     * Held so the CallEvent handler can dismiss the option dialog; each click replaces it with a
     * new dialog.
     */
    internal var alert: AlertDialog? = null

    init {
        EventBus.getDefault().register(this)
        // The register is paired with an unregister handed to Utils.onDestroy for mainActivity.
        Utils.onDestroy(mainActivity) { EventBus.getDefault().unregister(this) }

        btnSendFile.typeface = FontManager.getTypeface(context, "FontAwesome/FontAwesome.ttf")
        btnSendFile.setOnClickListener {
            val items = arrayOf<CharSequence>(
                mainActivity.resources.getString(R.string.photo),
                mainActivity.resources.getString(R.string.video),
                mainActivity.resources.getString(R.string.upload_file)
            )

            val builder = AlertDialog.Builder(context)
            builder.setTitle(mainActivity.resources.getString(R.string.select_option))
            // The index follows the items array: 0 is photo, 1 is video and 2 is upload file; any
            // other value does nothing.
            builder.setItems(items) { _, item ->
                when (item) {
                    0 -> openCamPhoto()
                    1 -> openCamVideo()
                    2 -> openSendFiles()
                }
            }
            alert = builder.create()
            alert!!.show()
        }

        // setVisibility(true) also checks sendFiles(), so a ShowMainScreenEvent cannot reveal the
        // button or its label on a device without this feature.
        if (!DeviceInformation.sendFiles()) setVisibility(false)
        else showText()
    }

    private fun showText() {
        // The text label is only shown on RealWear and Tellatec devices.
        if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec()) {
            txtSendFiles.visibility = View.VISIBLE
        }
    }

    private fun hideText() {
        txtSendFiles.visibility = View.INVISIBLE
    }

    /**
     * Open camera to take a photo and send it.
     */
    internal fun openCamPhoto() {
        mainActivity.isSendFilesActivityOpen = true
        val imageCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The file path is fixed before launch so the camera app saves to that location through
        // the content URI passed as EXTRA_OUTPUT.
        val image = createFile()
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared for this app, or getUriForFile fails.
        val uri = FileProvider.getUriForFile(mainActivity, context.packageName + ".provider", image)
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // The CallEvent handler passes the same request code to finishActivity to close the
        // camera.
        ActivityCompat.startActivityForResult(mainActivity, imageCaptureIntent, Activities.GETCAMPHOTO_ACTIVITY, null)
    }

    @Throws(IOException::class)
    private fun createFile(): File {
        val fileNameDate = Calendar.getInstance()

        // The pattern yyyyMMdd_HHmmss gives year, month and day, an underscore, then 24-hour
        // hours, minutes and seconds, so names made in different seconds differ.
        val timeStamp = fileNameDate.time.toStringApiLevel("yyyyMMdd_HHmmss")
        val prefix = context.resources.getString(R.string.app_name).replace("\\s".toRegex(), "")
        val imageFileName = prefix + "Photo_" + timeStamp + ".jpg"
        val image = File(Directories.savePhotoPath(), imageFileName)
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Open camera to record a video and send it.
     */
    internal fun openCamVideo() {
        mainActivity.isSendFilesActivityOpen = true
        val videoCaptureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // 245 * 1024 is computed as an Int and then multiplied by a Long, so the limit is the Long
        // 256901120 bytes with no Int overflow.
        videoCaptureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 245 * 1024 * 1024.toLong())
        ActivityCompat.startActivityForResult(mainActivity, videoCaptureIntent, Activities.GETCAMVIDEO_ACTIVITY, null)
    }

    /**
     * Start a new activity that allows sending all types of files.
     * SendFilesActivity class can be found in "ui" package.
     */
    internal fun openSendFiles() {
        mainActivity.isSendFilesActivityOpen = true
        val intent = Intent(context, SendFilesActivity::class.java)
        // The send screen opens only when NetworkUtils.isConnected returns true; otherwise an
        // error message is shown and no activity starts.
        if (NetworkUtils.isConnected(context, intent))
            ActivityCompat.startActivityForResult(mainActivity, intent, Activities.SENDFILES_ACTIVITY, null)
        else ErrorMessages.noInternetConnection(mainActivity)
    }

    private fun setVisibility(act: Boolean) {
        // The button shows only when the event asks for it and the device supports sending files;
        // INVISIBLE keeps its layout space.
        if (act && DeviceInformation.sendFiles()) {
            btnSendFile.visibility = View.VISIBLE
        } else {
            btnSendFile.visibility = View.INVISIBLE
        }
        // showText still limits the label to RealWear and Tellatec devices, and every other case
        // hides it.
        if (act && DeviceInformation.sendFiles()) {
            showText()
        } else {
            hideText()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(showMainScreenEvent: ShowMainScreenEvent) {
        setVisibility(showMainScreenEvent.isActive)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CallEvent) {
        // alert stays null until the first click, so nothing is dismissed before then.
        alert?.dismiss()
        // These match the request codes of openCamPhoto and openCamVideo. SendFilesActivity is
        // left open.
        mainActivity.finishActivity(Activities.GETCAMPHOTO_ACTIVITY)
        mainActivity.finishActivity(Activities.GETCAMVIDEO_ACTIVITY)
    }

    private fun Date.toStringApiLevel(format: String, locale: Locale = Locale.getDefault()): String {
        val formatter = SimpleDateFormat(format, locale)
        return formatter.format(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetConnected: OnHeadsetConnected) {
        // Shows the label on any headset connect, without checking sendFiles or the device type.
        txtSendFiles.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(onHeadsetDisconnected: OnHeadsetDisconnected) {
        txtSendFiles.visibility = View.INVISIBLE
    }
}
