/*
 * Downloads the document named in a DownloadDocumentEvent into the PDF folder from Directories,
 * then shows its name and opens it in a viewer app. The handler runs saveDocument on the bus's
 * background thread and switches to the UI thread only when a file name comes back. On the UI
 * thread it reports to the hub and starts the viewer through a FileProvider content URI.
 * deleteDocuments removes files from the same folder.
 */
package com.ixbevo.remoteeye

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.StrictMode
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.ixbevo.remoteeye.events.DownloadDocumentEvent
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadDocument(private var mainAct: Activity, private val hubManager: HubManager) {
    init {
        EventBus.getDefault().register(this)
        Utils.onDestroy(mainAct) { EventBus.getDefault().unregister(this) }
    }

    // The download runs on a background thread, and what follows it on the main thread.
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEventMainThread(event: DownloadDocumentEvent) {
        // A null result means the download failed and an error was already shown, so nothing else
        // happens.
        val fileName = saveDocument(event.documentUrl) ?: return
        mainAct.runOnUiThread {
            val message = mainAct.getString(R.string.download_document) + fileName
            Toast.makeText(mainAct, message, Toast.LENGTH_LONG).show()

            val pdfFolder = File(Directories.getPDFFilePath(mainAct))
            val file = File(pdfFolder, fileName)
            val uri: Uri?

            val map = MimeTypeMap.getSingleton()
            // The type comes from the local file's extension; an unknown or missing extension
            // gives null, and the document is then neither reported nor opened.
            val ext = MimeTypeMap.getFileExtensionFromUrl(file.toString())
            val type = map.getMimeTypeFromExtension(ext)

            if (type != null) {
                // This call comes before the viewer is started, so it is made even when no app can
                // open the type.
                hubManager.invoke("deviceLoadsDocument", DeviceInformation.UID, false)
                try {
                    uri = FileProvider.getUriForFile(mainAct, "com.pointmedia.remotesupport.provider", file)
                    val install = Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT)
                    install.setDataAndType(uri, type)
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The read grant lets the viewer open the content URI, and NO_HISTORY keeps
                    // the viewer out of the back stack.
                    install.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    ActivityCompat.startActivity(mainAct, install, null)
                } catch (anfe: ActivityNotFoundException) {
                    Toast.makeText(mainAct, R.string.error_unable_open_document, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns the saved file's name, or null after showing an error for any IOException, including
     * a malformed URL.
     */
    private fun saveDocument(urlServerFile: String): String? {
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        val mainPDFFolder = File(Directories.getPDFFilePath(mainAct))
        if (!mainPDFFolder.exists()) {
            mainPDFFolder.mkdirs()
        }
        val buffer: ByteArrayOutputStream
        try {
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)

            // the file name is the last non-empty path segment of the URL
            val pathServerFile = urlServerFile.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val nameServerFile = pathServerFile[pathServerFile.size - 1]
            val url = URL(urlServerFile)
            val inputStream = url.openStream()
            val file = File(mainPDFFolder, nameServerFile)
            val bufferedInputStream = BufferedInputStream(inputStream)
            buffer = ByteArrayOutputStream()
            bufferedInputStream.use {
                // The whole body is buffered before the file is opened, so a read failure creates
                // no new file; an existing file of that name is overwritten.
                var current = bufferedInputStream.read()
                while (current != -1) {
                    buffer.write(current)
                    current = bufferedInputStream.read()
                }
            }
            val fileOutputStream = FileOutputStream(file)
            val byteArray = buffer.toByteArray()
            fileOutputStream.use {
                fileOutputStream.write(byteArray)
                fileOutputStream.flush()
            }
            return nameServerFile
        } catch (e: IOException) {
            mainAct.runOnUiThread { ErrorMessages.updateAppWrongFile(mainAct) }
            return null
        }
    }

    fun deleteDocuments() {
        try {
            val pdfFolder = File(Directories.getPDFFilePath(mainAct))
            if (pdfFolder.exists()) {
                pdfFolder.walk().forEach {
                    // walk also descends into subfolders, and any extension that contains "pdf"
                    // matches.
                    if (it.extension.contains("pdf"))
                        it.delete()
                }
            }
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }
}
