/*
 * Measures link speed by repeatedly downloading a test image and shows a blinking network-warning
 * icon when the measured rate is below 100 Kbps. The constructor schedules a runnable that starts
 * a DummyDownloader AsyncTask and then posts itself again. The task times the download off the
 * main thread, and its onPostExecute calls updateIcon with the elapsed time and the byte count.
 */
package com.ixbevo.remoteeye.ui

import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.TextView
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.ServerRequest
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.fontawesome.FontManager
import java.io.BufferedInputStream
import java.net.URL
import java.util.Calendar

class NetworkStatusChecker(mainActivity: MainActivity){

    private val handler = Handler()
    /**
     * Delays between checks in milliseconds; both are 10000, so the interval is the same whether
     * or not the activity is streaming.
     */
    private val mainScreenTimer = 10000L
    private val streamingTimer = 10000L

    private val imageUrl = ServerRequest.serverUrl("https://app.speedcheck.example/Images/dummySpeedTest.png")

    private val networkStatusIcon: TextView
    /**
     * Fades the icon from opaque to clear over 500 ms and back again, endlessly, until
     * clearAnimation is called.
     */
    private val blinkingAnimation = AlphaAnimation(1f, 0f)
    private val animationCycleDuration = 500L

    private val networkSpeedWarningLimit = 100 //Kbps

    init {
        networkStatusIcon = mainActivity.findViewById(R.id.img_networkStatus)

        blinkingAnimation.duration = animationCycleDuration
        blinkingAnimation.interpolator = LinearInterpolator()
        blinkingAnimation.repeatCount = Animation.INFINITE
        blinkingAnimation.repeatMode = Animation.REVERSE

        networkStatusIcon.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")
        networkStatusIcon.clearAnimation()
        networkStatusIcon.visibility = View.INVISIBLE

        handler.postDelayed(object : Runnable {
            override fun run() {
                DummyDownloader(this@NetworkStatusChecker).execute(imageUrl)
                // The first run is 10 s after construction; each run then posts itself again, so
                // only removeCallbacksAndMessages(null) in the destroy block ends the loop.
                handler.postDelayed(this, if (mainActivity.isStreaming()) streamingTimer else mainScreenTimer)
            }
        }, 10000L)
        Utils.onDestroy(mainActivity) { handler.removeCallbacksAndMessages(null) }
    }

    /**
     * Rate is bits divided by seconds divided by 1000. For example, 25000 bytes in 2000 ms gives
     * 200000 / 2 / 1000 = 100 Kbps, which is not below the limit, so the icon is hidden. A failed
     * download leaves totalTime at 0, so seconds is 0 and the icon blinks.
     */
    fun updateIcon(totalTime: Long, fileSize: Long){
        val seconds = totalTime / 1000f
        val kbps = (fileSize * 8) / seconds / 1000
        if (seconds == 0f || kbps < networkSpeedWarningLimit){
            networkStatusIcon.visibility = View.VISIBLE
            networkStatusIcon.startAnimation(blinkingAnimation)
        } else {
            networkStatusIcon.clearAnimation()
            networkStatusIcon.visibility = View.INVISIBLE
        }
    }

    class DummyDownloader(private val networkStatusChecker: NetworkStatusChecker): AsyncTask<String, Void, Long>() {

        /**
         * Stays 0 if the download throws before it completes, which updateIcon treats as a
         * warning.
         */
        private var totalTime: Long = 0

        override fun doInBackground(vararg params: String): Long {
            var fileSize = 0L
            try {
                val startTime = Calendar.getInstance().timeInMillis
                val connection = URL(params[0]).openConnection()
                val inputStream = connection.inputStream
                val input = BufferedInputStream(inputStream)
                val bytesBuffer = ByteArray(1024)

                var bytesRead: Int
                input.use {
                    do {
                        bytesRead = input.read(bytesBuffer)
                        // Counts only the bytes actually read; read returns -1 at end of stream,
                        // which ends the loop.
                        if (bytesRead != -1) fileSize += bytesRead.toLong()
                    } while (bytesRead != -1)
                }

                totalTime = Calendar.getInstance().timeInMillis - startTime
            } catch (e: Exception) {
                Log.e("#####", "DummyDownloader EXCEPTION! " + e.javaClass + " --> " + e.message)
            }
            // On an exception this returns whatever was counted before it, which can be 0.
            return fileSize
        }

        override fun onPostExecute(result: Long) {
            super.onPostExecute(result)
            networkStatusChecker.updateIcon(totalTime, result)
        }
    }
}
