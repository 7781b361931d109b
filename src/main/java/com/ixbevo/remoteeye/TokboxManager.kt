/*
 * Runs one OpenTok call for the main activity. setup builds a session from a CallEvent's key,
 * session id and optional ICE JSON, connects it, and builds a previewing publisher that
 * onConnected later publishes. Remote camera, audio and screen-share streams reach
 * onStreamReceived, which subscribes them through Subscribers and swaps what the activity's
 * surfaceView shows; onStreamDropped either restores the local preview or ends the call. EventBus
 * events mute the microphone, forward resolution changes, and rebuild the publisher when switching
 * between camera and screen video. A non-null otSession is what marks the call as streaming, and
 * nullifySession tears the call down.
 */
package com.ixbevo.remoteeye

import android.util.Log
import android.view.View
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.PublisherKit.PublisherKitVideoType
import com.opentok.android.Session
import com.opentok.android.Stream
import com.ixbevo.remoteeye.events.CallEvent
import com.ixbevo.remoteeye.events.MuteButtonClickedEvent
import com.ixbevo.remoteeye.events.VideoResolutionChangeEvent
import com.ixbevo.remoteeye.events.VideoTypeChangeEvent
import com.ixbevo.remoteeye.image.ImageDownloadManager
import com.ixbevo.remoteeye.video.CallResolution
import com.ixbevo.remoteeye.video.CustomVideoCapturer
import com.ixbevo.remoteeye.video.Subscribers
import com.ixbevo.remoteeye.video.VideoCapturerManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the listener for session, reconnection and publisher callbacks; setupOpenTokSession and
 * setupOpenTokPublisher attach these listeners.
 */
class TokboxManager(val mainActivity: MainActivity, private val videoCapturerManager: VideoCapturerManager, private val devicePreferences: DevicePreferences)
    : Session.SessionListener, PublisherKit.PublisherListener, Session.ReconnectionListener {
    private var otPublisher: Publisher? = null
    private var otSession: Session? = null
    private val subscribers = Subscribers()

    /**
     * These fields hold values parsed from the CallEvent's iceConfig JSON and outlive one setup
     * call; an empty includeServers makes the session use the plain builder with default ICE.
     */
    private var includeServers = ""
    private var transportPolicy = ""
    private var serverTurn   = ""
    private var userName = ""
    private var credential = ""

    init {
        // Registration lets the @Subscribe methods below receive events on the main thread; the
        // lambda handed to Utils.onDestroy unregisters this object.
        EventBus.getDefault().register(this)
        Utils.onDestroy(mainActivity) { EventBus.getDefault().unregister(this) }
    }

    /**
     * The session is created and connect is called first, then the publisher is built; the
     * publisher is only published later, from onConnected.
     */
    fun setup(callEvent: CallEvent) {
        setupOpenTokSession(callEvent)
        setupOpenTokPublisher(callEvent)
    }

    private fun setupOpenTokPublisher(callEvent: CallEvent) {
        var builder = Publisher.Builder(mainActivity)
                .capturer(videoCapturerManager.createVideoCapturer(mainActivity, callEvent.callResolution))
                .name("ANDROIDSTREAMING")

        // A null callResolution sets no explicit resolution on the builder, although the capturer
        // is still created with that null value.
        callEvent.callResolution?.let {
            when (it) {
                CallResolution.HD -> builder = builder.resolution(Publisher.CameraCaptureResolution.HIGH)
                CallResolution.MEDIUM -> builder = builder.resolution(Publisher.CameraCaptureResolution.MEDIUM)
                CallResolution.LOW -> builder = builder.resolution(Publisher.CameraCaptureResolution.LOW)
            }
        }

        otPublisher = builder.build()
        otPublisher!!.setPublisherListener(this)
        otPublisher!!.startPreview()
        otPublisher!!.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)
    }

    private fun setupOpenTokSession(callEvent: CallEvent) {
        Log.i("OPENTOK api: ", callEvent.apiKey)

        var sessionCustomIceServers = listOf<Session.Builder.IceServer>()

        // The literal "{}" means no ICE configuration. Any other text is parsed as
        // {"iceConfig":{"includeServers","transportPolicy","customServers":[...]}}; a missing key,
        // a wrong type or fewer than two customServers entries throws into the catch below.
        if (callEvent.iceConfig != "{}") {
            try {
                val iceJson = JSONObject(callEvent.iceConfig)
                includeServers = (iceJson.get("iceConfig") as JSONObject).get("includeServers").toString()
                transportPolicy = (iceJson.get("iceConfig") as JSONObject).get("transportPolicy").toString()
                val customServers = (iceJson.get("iceConfig") as JSONObject).get("customServers") as JSONArray

                // The TURN server is read from the second entry of customServers
                serverTurn = (customServers[1] as JSONObject).get("urls").toString()
                userName   = (customServers[1] as JSONObject).get("username").toString()
                credential = (customServers[1] as JSONObject).get("credential").toString()
                sessionCustomIceServers = listOf(Session.Builder.IceServer(serverTurn, userName, credential))
            } catch (e: Exception) {
                Log.w("IceConfig", e.message.toString())
                // Without its TURN server the configuration is not used: the session gets default ICE.
                includeServers = ""
            }
        } else {
            // Clearing every field discards values left over from an earlier call.
            includeServers = ""
            transportPolicy = ""
            serverTurn = ""
            userName = ""
            credential = ""
        }
        // With includeServers "custom" and transportPolicy "relay", the session gets Custom plus
        // Relay; with any other non-empty value such as "all", it gets All for both. If parsing
        // failed partway, a stale transportPolicy is ignored because includeServers was reset to
        // "".
        if (includeServers == "") {
            otSession = Session.Builder(mainActivity, callEvent.apiKey, callEvent.sessionId).build()
        }
        else {
            var includeOption = Session.Builder.IncludeServers.All
            if (includeServers == "custom") includeOption = Session.Builder.IncludeServers.Custom

            var transportPolicyOption = Session.Builder.TransportPolicy.All
            if (transportPolicy == "relay") transportPolicyOption = Session.Builder.TransportPolicy.Relay

            otSession = Session.Builder(mainActivity, callEvent.apiKey, callEvent.sessionId)
                .setCustomIceServers(sessionCustomIceServers, includeOption)
                .setIceRouting(transportPolicyOption)
                .build()
        }

        // The listeners are attached before connect so that onConnected and the reconnection
        // callbacks reach this object.
        otSession!!.setSessionListener(this)
        otSession!!.setReconnectionListener(this)
        otSession!!.connect(callEvent.token)

    }

    /**
     * Unpublishing and destroying run only when both the session and the publisher exist. Setting
     * otSession to null makes isStreaming false and makes onConnected skip publishing. Subscribers
     * are destroyed in every case.
     */
    fun nullifySession() {
        if (otSession != null && otPublisher != null) {
            otSession!!.unpublish(otPublisher)
            otPublisher!!.capturer.destroy()
            otPublisher!!.destroy()
            otSession = null
        }
        subscribers.destroy()
    }

    fun setMicrophone(muteMic: Boolean) {
        // The argument is copied directly into publishAudio, so true turns audio publishing on; a
        // publisher must already exist.
        otPublisher!!.publishAudio = muteMic
    }

    fun getView() : View {
        return otPublisher!!.view
    }

    /**
     * This is true from setupOpenTokSession until nullifySession, including the time before the
     * connection completes.
     */
    fun isStreaming(): Boolean = otSession != null

    fun getSessionId(): String? {
        return otSession?.sessionId
    }

    override fun onConnected(session: Session) {
        // A null session means nullifySession ran before the connection finished, so nothing is
        // published.
        if (otSession == null) return
        Log.i("OpenTok Events", "onConnected")
        otSession!!.publish(otPublisher)
    }

    override fun onDisconnected(session: Session) {
        Log.i("OpenTok SessionListener", "onDisconnected")
        ImageDownloadManager.destroyLoadImageTask()
        devicePreferences.seeThroughModeButtonUnlock()
        mainActivity.disconnect()
    }

    /**
     * Camera-type streams may carry both audio and video, and each kind gets its own subscriber.
     * Screen-share streams are recognised by name, and any other non-camera stream is ignored.
     */
    override fun onStreamReceived(session: Session, stream: Stream) {
        Log.i("OpenTok SessionListener", "onStreamReceived: " + stream.name)
        if (stream.streamVideoType === Stream.StreamVideoType.StreamVideoTypeCamera) {
            if (stream.hasAudio()) {
                if (subscribers.otSubscriberAudio != null) Log.i("n/a", "this is just to remove useless warning")
                subscribers.createSubscriberAudio(mainActivity, stream)
                otSession!!.subscribe(subscribers.otSubscriberAudio)
            }

            if (stream.hasVideo()) {
                // The previous video subscriber is destroyed before it is replaced, so only one
                // remote video is shown at a time.
                if (subscribers.otSubscriberVideo != null) subscribers.otSubscriberVideo.destroy()
                subscribers.createSubscriberVideo(mainActivity, stream)
                otSession!!.subscribe(subscribers.otSubscriberVideo)
                // Only a stream named SHARECAMSTREAMING locks the see-through button, but any
                // camera stream with video replaces the surfaceView content.
                if (isWebCamVideo(stream))
                    devicePreferences.seeThroughModeButtonLock(false)

                mainActivity.surfaceView.removeAllViews()
                mainActivity.surfaceView.addView(subscribers.otSubscriberVideo.view)
            }
        } else if (isScreenSharing(stream)) {
            if (subscribers.otSubscriberShareScreen != null) subscribers.otSubscriberShareScreen.destroy()
            subscribers.createSubscriberShareScreen(mainActivity, stream)
            // Screen-share video is requested at 5 frames per second.
            subscribers.otSubscriberShareScreen.preferredFrameRate = 5f
            otSession!!.subscribe(subscribers.otSubscriberShareScreen)
            devicePreferences.seeThroughModeButtonLock(false)

            mainActivity.surfaceView.removeAllViews()
            mainActivity.surfaceView.addView(subscribers.otSubscriberShareScreen.view)
        }
    }

    private fun isWebCamVideo(stream: Stream) : Boolean {
        return  stream.name == "SHARECAMSTREAMING"
    }

    private fun isScreenSharing(stream: Stream) : Boolean {
        return  stream.name == "SHARESCREENSTREAMING"
    }

    private fun isGuestAudio(stream: Stream) : Boolean {
        // This is a substring match, so any stream whose name contains GUESTAUDIO counts as guest
        // audio.
        return  stream.name.contains("GUESTAUDIO")
    }

    override fun onStreamDropped(session: Session, stream: Stream) {
        Log.i("OpenTok SessionListener", "onStreamDropped: " + stream.name)
        // Dropping a shared screen or webcam unlocks the button and returns the surfaceView to the
        // local preview. Any other dropped stream, unless it is guest audio, ends the call.
        if (isScreenSharing(stream) || isWebCamVideo(stream)) {
            devicePreferences.seeThroughModeButtonUnlock()
            mainActivity.surfaceView.removeAllViews()
            mainActivity.surfaceView.addView(otPublisher!!.view)
        } else {
            if (!isGuestAudio(stream))
                mainActivity.disconnect()
        }
    }

    override fun onError(session: Session, opentokError: OpentokError) {
        Log.e("OpenTok SessionListener", opentokError.message)
    }

    override fun onReconnecting(session: Session) {
        Log.i("OpenTok Events", "onReconnecting")
    }

    override fun onReconnected(session: Session) {
        Log.i("OpenTok Events", "onReconnected")
        // After reconnecting, freezeFrame is called once for each pointer name with the same
        // flags.
        videoCapturerManager.freezeFrame(false, true, "hidePointer")
        videoCapturerManager.freezeFrame(false, true, "hideGreenPointer")
    }

    override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
        Log.i("OT PublisherListener", "onStreamCreated: " + stream.name)
    }

    override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
        Log.i("OT PublisherListener", "onStreamDestroyed: " + stream.name)
        // The publisher is destroyed when its stream ends, unless that stream's name contains
        // GUESTAUDIO.
        if (!isGuestAudio(stream))
            publisherKit.destroy()
    }

    override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {
        Log.e("OT PublisherListener", opentokError.message)
        // Publisher errors also show a message through ErrorMessages, while session errors are
        // only logged.
        ErrorMessages.tokBoxError(mainActivity)
    }

    fun pauseVideo(pause : Boolean) {
        // This has no effect without a session; pause true stops video publishing and leaves audio
        // as it is.
        if (otSession != null) {
            otPublisher!!.publishVideo = !pause
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: VideoResolutionChangeEvent) {
        videoCapturerManager.changeVideoParameters(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: VideoTypeChangeEvent) {
        // The method returns early when nothing is streaming or when the publisher already has the
        // requested video type, so only a real switch rebuilds the publisher.
        if (!isStreaming())
            return

        if (otPublisher!!.publisherVideoType == PublisherKitVideoType.PublisherKitVideoTypeScreen && event.screenType)
            return

        if (otPublisher!!.publisherVideoType == PublisherKitVideoType.PublisherKitVideoTypeCamera && !event.screenType)
            return

        // The audio state is saved, audio and video are turned off during the swap, and audio is
        // restored at the end.
        val audio = otPublisher!!.publishAudio

        otPublisher!!.publishVideo = false
        otPublisher!!.publishAudio = false

        val videoCapturer = otPublisher!!.capturer

        // The capture settings are read before the capturer is destroyed, because their width and
        // height choose the new resolution and parameters.
        val capturerSettings = videoCapturer.captureSettings

        // This takes the lowest supported rate but never less than 7: with supported rates 5, 15
        // and 30 it yields 7, and with 10 and 30 it yields 10.
        val screenFrameRate = Math.max(videoCapturerManager.getSupportedFrameRates().min(), 7)

        videoCapturer.destroy()
        val callResolution = videoCapturerManager.callResolution
        // Unlike setup, this path requires the manager to hold a non-null call resolution.
        val newVideoCapturer = videoCapturerManager.createVideoCapturer(mainActivity, callResolution!!)

        otSession!!.unpublish(otPublisher)

        val builder = Publisher.Builder(mainActivity)
                .capturer(newVideoCapturer)
                .name("ANDROIDSTREAMING")

        // Any width other than the HD or MEDIUM capture widths falls back to LOW.
        when (capturerSettings!!.width) {
            CustomVideoCapturer.CAPTURE_WIDTH_HD -> builder.resolution(Publisher.CameraCaptureResolution.HIGH)
            CustomVideoCapturer.CAPTURE_WIDTH_MEDIUM -> builder.resolution(Publisher.CameraCaptureResolution.MEDIUM)
            else -> builder.resolution(Publisher.CameraCaptureResolution.LOW)
        }

        // In screen mode the builder asks for 7 fps, while the capturer gets screenFrameRate,
        // which can be higher; in camera mode both use 15.
        if (event.screenType) {
            builder.frameRate(Publisher.CameraCaptureFrameRate.FPS_7)
            videoCapturerManager.setNewParameters(capturerSettings.width, capturerSettings.height, screenFrameRate)
        } else {
            builder.frameRate(Publisher.CameraCaptureFrameRate.FPS_15)
            videoCapturerManager.setNewParameters(capturerSettings.width, capturerSettings.height, 15)
        }

        otPublisher = builder.build()

        otPublisher!!.setPublisherListener(this)
        otPublisher!!.startPreview()
        otPublisher!!.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)

        // Audio fallback is disabled only for screen video, and the camera path leaves its setting
        // untouched.
        if (event.screenType) {
            otPublisher!!.audioFallbackEnabled = false
            otPublisher!!.publisherVideoType = PublisherKitVideoType.PublisherKitVideoTypeScreen
        } else
            otPublisher!!.publisherVideoType = PublisherKitVideoType.PublisherKitVideoTypeCamera

        // The new publisher is published before capture starts on the new capturer.
        otSession!!.publish(otPublisher)
        newVideoCapturer.startCapture()

        mainActivity.surfaceView.removeAllViews()
        mainActivity.surfaceView.addView(otPublisher!!.view)
        // The view is always added but stays invisible while see-through mode is transparent.
        if (DeviceInformation.isSeeThroughModeTransparent()) {
            otPublisher!!.view.visibility = View.INVISIBLE
        } else {
            otPublisher!!.view.visibility = View.VISIBLE
        }

        otPublisher!!.publishAudio = audio
        // The pointer manager is pointed at the new publisher's view, which replaced the old one.
        mainActivity.bluePointerManager.setCurrentView(otPublisher!!.view)
    }

    fun forceStopPublisher() {
        // Disconnecting the session leads to the onDisconnected callback above, which runs the
        // activity's disconnect.
        otPublisher!!.destroy()
        otSession!!.disconnect()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(muteButtonClickedEvent: MuteButtonClickedEvent) {
        // The mic-active flag is passed straight through, so an active microphone publishes audio.
        setMicrophone(muteButtonClickedEvent.isMicActive)
    }
}
