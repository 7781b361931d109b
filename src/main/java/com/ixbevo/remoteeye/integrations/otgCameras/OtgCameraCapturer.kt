/*
 * Feeds frames from a USB camera, opened through otgCamera, into the video session as a
 * BaseVideoCapturer. The constructor picks a requested frame size from the call resolution and
 * marks otgCamera as used by the call. startCapture opens the camera, replaces that size with one
 * the device supports, and starts the preview and the frame callback. Each callback copies the
 * frame, pushes it to the session unless frozen, and keeps it as the latest frame for takePicture.
 * Camera start and stop run under mSync.
 */
package com.ixbevo.remoteeye.integrations.otgCameras

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import android.view.Surface
import android.view.WindowManager

import com.opentok.android.BaseVideoCapturer
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.UVCCamera
import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.picture.PictureSender
import com.ixbevo.remoteeye.video.CallResolution
import com.ixbevo.remoteeye.video.CapturedFrame

import java.io.ByteArrayOutputStream

class OtgCameraCapturer(private val otgCamera: OtgCamera, callResolution: CallResolution) : BaseVideoCapturer() {

    private val expectedDelay = 0

    private var mUVCCamera: UVCCamera? = null
    private val mSync = Object()
    private var isCapturing: Boolean = false

    private val videoCaptureFormat = 1
    private val cameraFrameFormat = 5
    private val pixelFormat = 4
    private val desiredFrameRate = 30

    /**
     * Until startCapture runs this holds the constructor's request, and getCaptureSettings reports
     * that.
     */
    private var frameSize: Point? = null
    private var frameFrozen = false
    private var lastCapturedFrame : CapturedFrame? = null

    /**
     * clear() sets position to zero and limit to capacity, so remaining() covers the whole buffer
     * and every byte is copied; the final clear readies the buffer for the next frame.
     */
    private val mIFrameCallback = IFrameCallback { frame ->
        // Take frame in a byte array.
        frame.clear()
        val buffer = ByteArray(frame.remaining())
        frame.get(buffer)

        // While frozen nothing new reaches the session, but lastCapturedFrame keeps updating, so
        // takePicture still gets the current image.
        if(!frameFrozen){
            provideByteArrayFrame(buffer, videoCaptureFormat, frameSize!!.x, frameSize!!.y, 0, false)
        }
        lastCapturedFrame = CapturedFrame(buffer, frameSize!!.x, frameSize!!.y)
        frame.clear()
    }

    init {
        // Only stopCapture resets this flag; destroy closes the camera without touching it.
        otgCamera.setCallMadeWithOTG(true)
        frameSize = when (callResolution){
            CallResolution.HD -> Point(1280,720)
            CallResolution.MEDIUM -> Point(640, 480)
            else -> Point(320,240)
        }
    }

    override fun init() {}

    override fun destroy() {
        synchronized(mSync) {
            if (isCapturing) {
                mUVCCamera!!.stopCapture()
                mUVCCamera!!.stopPreview()
                mUVCCamera!!.close()
                isCapturing = false
            }
        }
    }

    override fun onPause() {}

    override fun onResume() {}

    override fun startCapture(): Int {
        synchronized(mSync) {
            mUVCCamera = UVCCamera()
            mUVCCamera!!.open(otgCamera.usbControlBlock)
            // Set once the camera is open, so stopCapture and destroy close it even if a later
            // camera call throws.
            isCapturing = true

            Log.i("##########", "Possible Sizes:")
            for (i in 0 until mUVCCamera!!.supportedSizeList.size) {
                Log.i("##########", "\t\t- " + mUVCCamera!!.supportedSizeList[i].toString())
            }

            // Last supported size whose height matches the requested one
            var index = -1
            // Example: a 640x480 request against a list of 640x480, 1280x720 and 720x480 leaves
            // index at 2, so the frame becomes 720x480 and the width differs from the request.
            for (i in 0 until mUVCCamera!!.supportedSizeList.size) {
                if (mUVCCamera!!.supportedSizeList[i].height == frameSize!!.y)
                    index = i
            }

            // With no height match, 640x480 is used whatever resolution was requested.
            if (index < 0) {
                Log.w("##########", "Changing to default preview resolution: 640x480")
                frameSize = Point(640,480)
            }else{
                val size = mUVCCamera!!.supportedSizeList[index]
                Log.w("##########", "Changing to maximum allowed resolution: " + size.width + "x" + size.height)
                frameSize = Point(size.width, size.height)
            }

            // If the device rejects the chosen size, capture retries 640x480 with format 0. A
            // second failure propagates out of startCapture with isCapturing already true.
            try {
                mUVCCamera!!.setPreviewSize(frameSize!!.x, frameSize!!.y, cameraFrameFormat)
                Log.w("#####", "START CAPTURE SUCCESS!! --> " + frameSize!!.x + "x" + frameSize!!.y + " (format = " + cameraFrameFormat + ")")
            }catch (e : Exception){
                Log.w("#####", "GOING FOR THE CATCH!! --> " + "640x480" + " (format = " + 0 + ")")
                mUVCCamera!!.setPreviewSize(640, 480, 0)
                frameSize = Point(640, 480)
            }

            mUVCCamera!!.setPreviewDisplay(otgCamera.uvcCameraView.holder.surface)
            mUVCCamera!!.startPreview()
            mUVCCamera!!.setFrameCallback(mIFrameCallback, pixelFormat)
            mUVCCamera!!.startCapture(otgCamera.uvcCameraView.holder.surface)
        }
        return 0
    }

    override fun stopCapture(): Int {
        synchronized(mSync) {
            if (isCapturing) {
                mUVCCamera!!.stopCapture()
                mUVCCamera!!.stopPreview()
                mUVCCamera!!.close()
                isCapturing = false
                otgCamera.setCallMadeWithOTG(false)
            }
        }
        return 0
    }

    override fun isCaptureStarted(): Boolean {
        return isCapturing
    }

    /**
     * The size reported here is the constructor's request before startCapture and the negotiated
     * size afterwards.
     */
    override fun getCaptureSettings(): BaseVideoCapturer.CaptureSettings {
        val settings = CaptureSettings()
        settings.fps = desiredFrameRate
        settings.width = frameSize!!.x
        settings.height = frameSize!!.y
        settings.format = videoCaptureFormat
        settings.expectedDelay = expectedDelay
        return settings
    }

    fun takePicture(hubManager: HubManager, activity: MainActivity) {
        // Returns without sending anything if no frame has arrived yet.
        if(this.lastCapturedFrame == null) return
        val frame = lastCapturedFrame!!.frame
        val width = lastCapturedFrame!!.frameWidth
        val height = lastCapturedFrame!!.frameHeight
        // The buffer is read as NV21, encoded at JPEG quality 80, then decoded back into a Bitmap
        // for PictureSender.
        val yuvimage = YuvImage(frame, ImageFormat.NV21, width, height, null)
        val baos = ByteArrayOutputStream()
        yuvimage.compressToJpeg(Rect(0, 0, lastCapturedFrame!!.frameWidth, lastCapturedFrame!!.frameHeight), 80, baos)
        val jpegArray = baos.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.size)
        // Only ROTATION_270 turns the picture 180 degrees; every other rotation sends the bitmap
        // as decoded.
        val rotation = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        if(rotation == Surface.ROTATION_270)  PictureSender.send(flipBitmap(bitmap), hubManager, activity)
        else PictureSender.send(bitmap, hubManager, activity)
    }

    private fun flipBitmap(source: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(180f)
        // Because the turn is 180 degrees, the result keeps the source's width and height.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    fun freezeFrame(freeze: Boolean) {
        // Takes effect from the next frame callback; capture and lastCapturedFrame keep running
        // either way.
        frameFrozen = freeze
        if(freeze) Log.i("##########", "FRAME FROZEN")
        else Log.i("##########", "FRAME NOT FROZEN")
    }
}
