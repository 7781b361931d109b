/*
 * Lets the user pick a linked expert and send them an image or video from the device gallery.
 * onCreate asks the server for the linked experts. The EventBus response tagged getLinkedExperts
 * is parsed into three groups, merged in order and shown through LinkedExpertsListAdapter.
 * openGallery records the chosen expert in currentExpert and launches a picker under
 * Activities.SELECTFILE_ACTIVITY. onActivityResult then sends images as Base64 JPEG through
 * ServerRequest, or uploads videos of at most videoMegaBytesLimit megabytes on a worker thread.
 * The sendFiles response, a finished video upload or an incoming CallEvent closes the activity.
 */
package com.ixbevo.remoteeye.ui

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.exifinterface.media.ExifInterface

import com.ixbevo.remoteeye.Activities
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.ErrorMessages
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.ServerRequest
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.events.CallEvent
import com.ixbevo.remoteeye.events.ServerResponseEvent
import com.ixbevo.remoteeye.ui.linkedexperts.LinkedExpert
import com.ixbevo.remoteeye.ui.linkedexperts.LinkedExpertsListAdapter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

import kotlin.properties.Delegates

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Upper bound, in the megabytes returned by Utils.getFileMegabytes, for videos accepted by
 * onActivityResult; larger files get an error toast and are not uploaded.
 */
const val videoMegaBytesLimit = 250L

class SendFilesActivity : Activity() {
    private var linkedExpertsView: View by Delegates.notNull()
    private var listView: ListView by Delegates.notNull()
    /**
     * Filled from the three group lists in display order: connected experts, then offline experts
     * with SMS or email allowed, then the remaining offline experts.
     */
    private var expertsList: ArrayList<LinkedExpert> by Delegates.notNull()
    private var connectedExperts: ArrayList<LinkedExpert> by Delegates.notNull()
    private var offlineExpertsWithNotifications: ArrayList<LinkedExpert> by Delegates.notNull()
    private var offlineExperts: ArrayList<LinkedExpert> by Delegates.notNull()
    /**
     * JPEG quality on the 0 to 100 scale, used by getStringImage.
     */
    private val imageQuality = 75
    private var dialog: ProgressDialog by Delegates.notNull()
    private var adapter: LinkedExpertsListAdapter by Delegates.notNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Subscribing before the request is sent means this instance is already registered when
        // the response event is posted.
        EventBus.getDefault().register(this)

        setContentView(R.layout.linked_experts_list)

        // The lists are created before the request because the response handler clears and fills
        // them.
        expertsList = arrayListOf()
        connectedExperts = arrayListOf()
        offlineExpertsWithNotifications = arrayListOf()
        offlineExperts = arrayListOf()

        sendRequestGetLinkedExperts()
        dialog = ProgressDialog(this)
    }

    /**
     * Unregisters before the superclass teardown so no further events reach this activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * The getLinkedExperts tag passed to ServerRequest is the same string the handler below
     * compares className against.
     */
    private fun sendRequestGetLinkedExperts() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("uidApi", DeviceInformation.getUidParams())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val url = "https://app.vendor.example/ExternalApps/GetLinkedExperts"
        ServerRequest.sendWithoutDialogs(this, url, "getLinkedExperts", jsonObject)
    }

    private fun clearLists() {
        expertsList.clear()
        connectedExperts.clear()
        offlineExpertsWithNotifications.clear()
        offlineExperts.clear()
    }

    /**
     * Runs after every parsed response. It retitles the shared experts layout for sending files,
     * hides its close button, builds a fresh adapter over expertsList, and resets the list
     * container's margins to zero before showing it.
     */
    private fun updateExpertsList() {
        val linkedExpertsTitle = findViewById<TextView>(R.id.linked_experts_list_title)
        linkedExpertsTitle.text = resources.getString(R.string.send_files_to_expert)
        findViewById<TextView>(R.id.btnCloseLinkedExperts).visibility = View.GONE

        listView = findViewById(R.id.linked_experts_list)

        adapter = LinkedExpertsListAdapter(this, null, this, expertsList)
        listView.adapter = adapter

        val linearLayout = findViewById<LinearLayout>(R.id.linked_experts_linear)
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        layoutParams.bottomMargin = 0
        layoutParams.topMargin = 0
        layoutParams.marginStart = 0
        layoutParams.marginEnd = 0
        linearLayout.layoutParams = layoutParams

        linkedExpertsView = findViewById(R.id.linkedExpertsView)
        linkedExpertsView.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(responseEvent: ServerResponseEvent) {
        // The message is parsed by position. Its outer first and last characters are dropped and
        // the rest is split on commas; each item loses its own first and last character and is
        // split on colons into five fields. For example, ["a:true:3:false:true"] yields one item
        // with fields a, true, 3, false and true, while [] yields no items because the single
        // empty string is dropped. Fields must not contain commas or colons, each item needs five
        // fields, the third must parse as Int, and toBoolean is true only for true in any letter
        // case.
        if (responseEvent.className.equals("getLinkedExperts", ignoreCase = true)) {
            clearLists()
            val linkedExpertList = responseEvent.message.substring(
                1, responseEvent.message.length - 1
            ).split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (item in linkedExpertList) {
                val expertFullData =
                    item.substring(1, item.length - 1).split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                val expert = LinkedExpert(
                    expertFullData[0],
                    expertFullData[1].toBoolean(),
                    expertFullData[2].toInt(),
                    expertFullData[3].toBoolean(),
                    expertFullData[4].toBoolean()
                )
                // Connected experts go first; offline experts are split by whether SMS or email is
                // allowed.
                if (expert.isConnected) {
                    connectedExperts.add(expert)
                } else if (expert.allowSms() || expert.allowEmail()) {
                    offlineExpertsWithNotifications.add(expert)
                } else {
                    offlineExperts.add(expert)
                }
            }
            expertsList.addAll(connectedExperts)
            expertsList.addAll(offlineExpertsWithNotifications)
            expertsList.addAll(offlineExperts)
            updateExpertsList()
        }
        // Reply to sendParameters: OK shows a success toast naming currentExpert, and anything
        // else shows the upload error; either way the activity finishes.
        if (responseEvent.className.equals("sendFiles", ignoreCase = true)) {
            val sendFileResult = responseEvent.message
            if (sendFileResult == "OK") {
                val text = resources.getString(R.string.image_was_send_ok) + currentExpert.name + "."
                Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            } else {
                ErrorMessages.uploadImageFail(this)
            }
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code used by both gallery launchers and by finishActivity in the call
        // handler.
        if (requestCode == Activities.SELECTFILE_ACTIVITY) {
            // A cancelled pick or a null intent does nothing and leaves the activity open.
            if (resultCode == RESULT_OK && data != null) {
                if (data.data == null) {
                    showToastInAsyncThread { ErrorMessages.storeMediaNotPossible(this) }
                    return
                }
                val uri = data.data!!
                // currentExpert must have been set by openGallery before the picker returns; the
                // notNull delegate throws otherwise.
                val expertId = currentExpert.expertId

                val resolver = contentResolver
                // The URI's path is treated as a file path only for its name and for a first MIME
                // guess; the content itself is read through the content resolver.
                val file = File(data.data!!.path!!)
                val mime = getMimeTypeForRecordedFiles(file, uri)
                if (mime.contains("image")) {
                    var bitmap = MediaStore.Images.Media.getBitmap(resolver, uri)

                    val ei: ExifInterface
                    var input: InputStream? = resolver.openInputStream(uri)

                    ei = ExifInterface(input!!)
                    // Images without an orientation tag are sent unrotated
                    val orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION)?.toInt()
                        ?: ExifInterface.ORIENTATION_NORMAL
                    val rotatedBitmap: Bitmap
                    // Only the three pure rotation tags are handled; mirrored or transposed
                    // orientations fall to else, and the bitmap is sent as decoded.
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> rotatedBitmap = rotateBitmap(bitmap, 90f)

                        ExifInterface.ORIENTATION_ROTATE_180 -> rotatedBitmap = rotateBitmap(bitmap, 180f)

                        ExifInterface.ORIENTATION_ROTATE_270 -> rotatedBitmap = rotateBitmap(bitmap, 270f)

                        else -> rotatedBitmap = bitmap
                    }
                    sendParameters(getStringImage(rotatedBitmap), expertId)
                } else if (mime.contains("video")) {
                    var videoExtension = ""
                    // Takes the subtype after the slash: video/mp4 gives mp4, so a file named 1234
                    // is uploaded as 1234.mp4, while a name that already has a dot is left as it
                    // is.
                    val mimeExtension = mime.split("/").last()
                    if (mimeExtension != "") {
                        if (!file.name.contains(".")) {
                            videoExtension = ".$mimeExtension"
                        }
                    }
                    // Size is checked before the thread starts, so oversized videos never reach
                    // the upload call.
                    if (Utils.getFileMegabytes(Utils.getFileSize(this, uri)) <= videoMegaBytesLimit) {
                        // The upload runs on a new thread, and its result toast is posted back to
                        // the main looper through showToastInAsyncThread.
                        val runnable = Runnable {
                            val result = Utils().uploadVideoFile(
                                file.name + videoExtension,
                                uri,
                                DeviceInformation.getUidParams(),
                                expertId,
                                this,
                                this
                            )
                            if (result) {
                                showToastInAsyncThread {
                                    Toast.makeText(
                                        this,
                                        resources.getString(R.string.video_was_send_ok) + currentExpert.name + ".",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } else {
                                showToastInAsyncThread { ErrorMessages.videoUploadError(this) }
                            }
                            finish()
                        }
                        Thread(runnable).start()
                    } else {
                        showToastInAsyncThread { ErrorMessages.uploadVideoExceedLimit(this) }
                    }
                } else {
                    showToastInAsyncThread { ErrorMessages.uploadFileWrongFilepath(this, mime) }
                }
            }
        }
    }

    /**
     * Rotates the whole bitmap into a new one, with filtering off; for 90 and 270 degrees the
     * result has its width and height swapped.
     */
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, false)
    }

    /**
     * Posts the block to the main looper, so it can be called from the upload thread; when called
     * from the main thread it still runs later, after the current message.
     */
    private fun showToastInAsyncThread(function: () -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            function()
        }
    }

    /**
     * The sendFiles tag links this request to the handler branch that reports the result and
     * finishes.
     */
    private fun sendParameters(stringImage: String, userId: Int) {
        val url = "https://app.vendor.example/ExternalApps/SendFileToServer"
        val jsonObject = JSONObject()
        jsonObject.put("uidApi", DeviceInformation.getUidParams())
        jsonObject.put("file", stringImage)
        jsonObject.put("userId", userId)
        jsonObject.put("appName", Utils.getAppName(this))
        ServerRequest.send(
            this,
            url,
            resources.getString(R.string.sending_image),
            null,
            "sendFiles",
            jsonObject
        )
    }

    /**
     * An incoming call closes this screen and any picker still open under its request code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(callEvent: CallEvent) {
        finish()
        finishActivity(Activities.SELECTFILE_ACTIVITY)
    }

    /**
     * Compresses at imageQuality and Base64-encodes with DEFAULT flags, which break the output
     * into lines separated by newlines.
     */
    private fun getStringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, imageQuality, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    /**
     * First guesses the type from the URI path. If that gives neither image nor video, it retries
     * with the path from Utils().getFilePath. If that throws, the exception message, or an empty
     * string, is returned as the MIME type, and the caller then usually ends in the wrong-filepath
     * error.
     */
    private fun getMimeTypeForRecordedFiles(file: File, uri: Uri): String {
        var mimeType = Utils.getMimeType(file.path)
        if (!mimeType.contains("image") && !mimeType.contains("video")) {
            try {
                val path: String = Utils().getFilePath(applicationContext, uri)!!
                mimeType = Utils.getMimeType(path)
            } catch (e: Exception) {
                mimeType = e.message ?: ""
                e.printStackTrace()
            }
        }
        return mimeType
    }

    private var currentExpert: LinkedExpert by Delegates.notNull()

    /**
     * The expert is stored before launching because the result handler reads it. RealWear always
     * uses ACTION_GET_CONTENT; other devices try ACTION_PICK and fall back to it when no activity
     * handles the pick intent.
     */
    fun openGallery(expert: LinkedExpert) {
        currentExpert = expert
        if (DeviceInformation.isRealWear()) {
            openGalleryWithGet()
        } else {
            try {
                openGalleryWithPick()
            } catch (e: ActivityNotFoundException) {
                openGalleryWithGet()
            }
        }
    }

    private fun openGalleryWithPick() {
        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        ActivityCompat.startActivityForResult(
            this@SendFilesActivity,
            intent, Activities.SELECTFILE_ACTIVITY, null
        )
    }

    private fun openGalleryWithGet() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Wrapped in a chooser, so the user chooses which app provides the file.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*")
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        ActivityCompat.startActivityForResult(
            this@SendFilesActivity,
            Intent.createChooser(intent, "Select Picture"), Activities.SELECTFILE_ACTIVITY, null
        )
    }

    /**
     * Does nothing while no row is selected, because selectedItemPosition is then -1. A focusable
     * selected row takes focus; otherwise the selection moves to the first row and the list takes
     * focus.
     */
    fun vuzixMSeriesKeyEvent() {
        if (listView.selectedItemPosition >= 0) {
            val view = listView.selectedView
            if (view.isFocusable) {
                view.requestFocus()
            } else {
                listView.setSelection(0)
                listView.requestFocus()
            }
        }
    }
}
