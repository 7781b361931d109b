/*
 * Streams a Tellatec headset camera into an OpenTok session. An ImageReader sized from the chosen
 * call resolution receives RGBA frames on camThread, and frameObserver copies each one. It keeps
 * the raw copy for takePicture and, unless the frame is frozen, passes a byte-swapped copy to
 * provideByteArrayFrame. Zoom, flashlight and autofocus requests arrive as EventBus events on the
 * main thread. Zoom spans two cameras: levels above numberOfZoomLevelsPerCamera switch to the
 * second camera through cycleCamera and turn on the laser pointer. The lifecycle calls and the
 * camThread listeners share cameraState, the capture request builder and the session, and they
 * coordinate through reentrantLock and condition.
 */
package com.ixbevo.remoteeye.integrations.tellatec;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureSession;
import com.opentok.android.BaseVideoCapturer;
import com.ixbevo.remoteeye.HubManager;
import com.ixbevo.remoteeye.MainActivity;
import com.ixbevo.remoteeye.events.AutoFocusEvent;
import com.ixbevo.remoteeye.events.FlashlightEvent;
import com.ixbevo.remoteeye.events.ZoomEvent;
import com.ixbevo.remoteeye.video.CallResolution;
import com.ixbevo.remoteeye.video.CapturedFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * OpenTok capturer fed by an Tellatec headset camera. Order of use: init, startCapture,
 * stopCapture, destroy. Camera, session and image callbacks run on camThread. The public methods
 * block in waitForCamStateChange until those callbacks move cameraState.
 */
public class TellatecCapturer extends BaseVideoCapturer implements BaseVideoCapturer.CaptureSwitch{

    /**
     * CLOSED before onOpened and after the camera closes, SETUP while initCamera waits for the
     * camera, OPEN once it is opened, CAPTURE after the session is configured, ERROR after a
     * failed session configuration.
     */
    private enum CameraState { CLOSED, SETUP, OPEN, CAPTURE, ERROR }


    private final String LOG_TAG_TELLATEC_CAPTURER = "##### TELLATEC CAPTURER";

    private final Tellatec tellatec;
    private CameraDevice camera = null;
    private CameraCharacteristics characteristics;
    private CaptureSession captureSession;
    private CapturedFrame lastCapturedFrame;
    private CaptureRequest captureRequest;
    private CaptureRequest.Builder captureRequestBuilder;
    private ImageReader cameraFrame;
    private CameraState cameraState = CameraState.CLOSED;
    private boolean mHasAutoFocus, mHasLaserAssistedAF;
    private final ReentrantLock reentrantLock = new ReentrantLock();
    private final Condition condition = reentrantLock.newCondition();
    /**
     * Reported to OpenTok as the frame rate in getCaptureSettings; createCaptureRequest does not
     * put it into the camera request.
     */
    private final int desiredFps = 30;
    /**
     * Kept only for getCameraIndex and updated in cycleCamera from currentCameraId.
     */
    private int cameraIndex;
    /**
     * RGBA_8888 gives one plane with 4 bytes per pixel, which rgbaToArgb and takePicture rely on.
     */
    private final int captureFormat = PixelFormat.RGBA_8888;
    /**
     * Used both as settings.format and in provideByteArrayFrame, so the two always agree.
     */
    private final int pixelTypeOT = 2;
    private Point frameSize;
    /**
     * Filled by listeners on camThread and drained by waitForCamStateChange on the blocked
     * caller's thread.
     */
    private final List<RuntimeException> runtimeExceptionList = new ArrayList<>();
    private HandlerThread camThread;
    private Handler camHandler;
    /**
     * Set by onPause only when it stopped an active capture, so onResume restarts the camera only
     * in that case.
     */
    private boolean isPaused=false;
    private final CurrentCameraId currentCameraId;
    /**
     * Sent as SCALER_ZOOM. After a zoom event it holds the level within the current camera: with 2
     * levels per camera, event 3 gives 1.
     */
    private float currentZoom = 1;
    private int numberOfZoomLevelsPerCamera; // 2 or 3, depending on the video resolution chosen by the user
    /**
     * While true, frames are still read and stored in lastCapturedFrame but are not sent to
     * OpenTok.
     */
    private boolean frameFrozen = false;
    /**
     * Local toggle state, flipped on each FlashlightEvent and never read back from the headset.
     */
    private boolean activeFlashLight = false;


    /**
     * Registers with EventBus at once, so the zoom, flashlight and autofocus handlers are live
     * before init; destroy unregisters. Any resolution other than the three listed leaves
     * frameSize null and numberOfZoomLevelsPerCamera at zero.
     */
    public TellatecCapturer(Tellatec tellatec, CallResolution callResolution) {
        Log.d(LOG_TAG_TELLATEC_CAPTURER,"TellatecCapturer Constructor");
        this.tellatec = tellatec;
        currentCameraId = new CurrentCameraId(tellatec.getCameraIdList());
        EventBus.getDefault().register(this);
        if (callResolution == CallResolution.HD) {
            frameSize = new Point(1280, 720); // landscape
            numberOfZoomLevelsPerCamera = 2;
        }
        else if (callResolution == CallResolution.MEDIUM) {
            frameSize = new Point(640, 480); // landscape
            numberOfZoomLevelsPerCamera = 3;
        }
        else if (callResolution == CallResolution.LOW) {
            frameSize = new Point(320, 240); // landscape
            numberOfZoomLevelsPerCamera = 3;
        }
    }


    /**
     * Swaps bytes 0 and 2 of every 4-byte pixel and keeps bytes 1 and 3, so R,G,B,A becomes
     * B,G,R,A. A trailing partial pixel stays zero in the new array. The source array is not
     * changed, so the stored frame keeps the camera's byte order.
     */
    private byte[] rgbaToArgb(byte[] src) {
        final int len = src.length;
        final byte[] dst = new byte[len];
        // only complete 4-byte pixels are converted
        for (int i = 0; i + 3 < len; i += 4) {
            dst[i + 2] = src[i];
            dst[i + 1] = src[i + 1];
            dst[i] = src[i + 2];
            dst[i + 3] = src[i + 3];
        }
        return dst;
    }

    /**
     * Builds a preview request on the open camera, aimed at the ImageReader surface. It carries
     * currentZoom only when that value is positive, plus the best autofocus mode the camera
     * listed. startCapture, the zoom handler and autoFocus all start from this request, so a
     * change here reaches every request they send.
     */
    private CaptureRequest.Builder createCaptureRequest() {
        CaptureRequest.Builder captureRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        if (currentZoom > 0) captureRequestBuilder.set(CaptureRequest.SCALER_ZOOM, currentZoom);
        captureRequestBuilder.addTarget(cameraFrame.getSurface());

        // Whenever possible, prefer laser-assisted auto-focus
        if (mHasLaserAssistedAF)
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_LASER_ASSISTED);
        else if (mHasAutoFocus)
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        return captureRequestBuilder;
    }

    private void initCamera() {
        Log.w(LOG_TAG_TELLATEC_CAPTURER, "initCamera entered");
        // SETUP is set before openCamera so that the wait below blocks until onOpened moves the
        // state to OPEN.
        cameraState = CameraState.SETUP;
        String mCameraId = currentCameraId.getCurrentId();
        characteristics = tellatec.getHeadset().getCameraCharacteristics(mCameraId);

        mHasAutoFocus = false;
        mHasLaserAssistedAF = false;
        // The flags are reset just above so that a camera switch does not inherit the previous
        // camera's focus modes.
        if (characteristics.containsKey(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            for (int m : afModes) {
                switch (m) {
                    case CaptureRequest.CONTROL_AF_MODE_AUTO:
                        mHasAutoFocus = true;
                        break;
                    case CaptureRequest.CONTROL_AF_MODE_LASER_ASSISTED:
                        mHasLaserAssistedAF = true;
                        break;
                }
            }
        }

        try {
            // Up to 3 images may be held at once; frameObserver closes each image to free its
            // slot. If creation fails, the error is only logged.
            cameraFrame = ImageReader.newInstance(frameSize.x, frameSize.y, captureFormat, 3);
        }
        catch (Exception ex) {
            Log.e(LOG_TAG_TELLATEC_CAPTURER, "****** ERROR ****** " + ex.getMessage());
        }
        // Both the image listener and the camera listener run on camHandler, so camThread must
        // already be started.
        cameraFrame.setOnImageAvailableListener(frameObserver, camHandler);
        tellatec.getHeadset().openCamera(mCameraId, mCameraListener, camHandler);
        waitForCamStateChange(CameraState.SETUP);

        Log.w(LOG_TAG_TELLATEC_CAPTURER, "initCamera exited");
    }

    @Override
    public synchronized void init() {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "BaseVideoCapturer init entered");
        characteristics = null;
        startCamThread();
        initCamera();
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "BaseVideoCapturer init exited");
    }

    @Override
    public synchronized int startCapture() {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "BaseVideoCapturer startCapture entered");
        // Requires initCamera to have reached OPEN. The builder stored next is turned into the
        // repeating request by onConfigured.
        if (camera == null || cameraState != CameraState.OPEN) throw new RuntimeException("Start Capture called before init successfully completed.");
        captureRequestBuilder = createCaptureRequest();
        camera.createCaptureSession(Collections.singletonList(cameraFrame.getSurface()), captureSessionObserver, camHandler);
        // Returns once onConfigured sets CAPTURE, or throws the recorded exception when
        // onConfigureFailed sets ERROR.
        waitForCamStateChange(CameraState.OPEN);
        return 0;
    }

    @Override
    public synchronized int stopCapture() {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "BaseVideoCapturer stopCapture entered");
        // Closing the session triggers the session's onClosed listener, which closes the camera.
        // The camera's onClosed then sets CLOSED, which ends the wait below.
        if (camera != null && captureSession != null && cameraState != CameraState.CLOSED) {
            CameraState oldCamState = cameraState;
            captureSession.close();
            // The flashlight and laser reset and the wait happen only while the headset reports
            // connected; otherwise the reader is closed without waiting.
            if (tellatec.tellatecConnected()) {
                tellatec.setFlashlight(false);
                tellatec.setLaserPointer(false);
                waitForCamStateChange(oldCamState);
            }
            // The reader is closed and the stored frame cleared, so takePicture returns without a
            // picture until capture restarts.
            cameraFrame.close();
            characteristics = null;
            lastCapturedFrame = null;
        }
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "BaseVideoCapturer stopCapture exited");
        return 0;
    }

    @Override
    public void destroy() {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "BaseVideoCapturer destroy");
        // Stops camThread first, then turns off the flashlight and laser if still connected, then
        // drops the EventBus registration made in the constructor. Session and camera are not
        // closed here; stopCapture does that.
        stopCamThread();
        if (tellatec.tellatecConnected()) {
            tellatec.setFlashlight(false);
            tellatec.setLaserPointer(false);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean isCaptureStarted() {
        // True only between onConfigured and the next state change, such as the camera closing.
        return cameraState == CameraState.CAPTURE;
    }

    @Override
    public BaseVideoCapturer.CaptureSettings getCaptureSettings()  {
        BaseVideoCapturer.CaptureSettings settings = new BaseVideoCapturer.CaptureSettings();
        settings.fps = desiredFps;
        // Width and height are reported as 0 until initCamera has created the ImageReader.
        int camWidth = 0;
        int camHeight = 0;
        if (cameraFrame != null) {
            camWidth = cameraFrame.getWidth();
            camHeight = cameraFrame.getHeight();
        }
        settings.width = camWidth;
        settings.height = camHeight;
        settings.format = pixelTypeOT;
        settings.expectedDelay = 0;
        return settings;
    }

    @Override
    public synchronized void onPause() {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "BaseVideoCapturer onPause");
        // Only an active capture is stopped; in any other state nothing happens and isPaused is
        // left unchanged.
        switch (cameraState) {
            case CAPTURE:
                stopCapture();
                isPaused = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "BaseVideoCapturer onResume");
        if (isPaused) {
            // stopCapture fully closed the camera, so it must be opened again before a session can
            // start; camThread is still running.
            initCamera();
            startCapture();
            isPaused = false;
        }
    }

    @Override
    public synchronized void cycleCamera() {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "CaptureSwitch cycleCamera");
        // The state is read before stopping, because stopCapture moves it to CLOSED.
        CameraState oldCamState = cameraState;
        if (oldCamState == CameraState.CAPTURE) {
            stopCapture();
        }
        // The camera id advances even when not capturing, so the next initCamera opens the new
        // camera.
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "\tcycle return value = " + currentCameraId.cycle());
        cameraIndex = currentCameraId.getIndex();
        if (oldCamState == CameraState.CAPTURE) {
            initCamera();
            startCapture();
        }
    }

    @Override
    public int getCameraIndex() {
        Log.w(LOG_TAG_TELLATEC_CAPTURER, "CaptureSwitch getCameraIndex (" + cameraIndex +
                "). This method is DEPRECATED!");
        return cameraIndex;
    }

    @Override
    public synchronized void swapCamera(int index) {
        // Only logs; the index is ignored and the camera does not change.
        Log.w(LOG_TAG_TELLATEC_CAPTURER, "CaptureSwitch swapCamera (" + index +
                "). This method is DEPRECATED!");
    }


    /**
     * Blocks while cameraState still equals oldState; the camera and session listeners change it
     * on camThread and call signalCamStateChange. The while loop rechecks the state, so early
     * wakeups go back to waiting. On interrupt the wait starts again. After waking, only the first
     * exception recorded by a listener is thrown, to the blocked caller, and the record is cleared
     * so later waits do not throw it again.
     */
    private void waitForCamStateChange(CameraState oldState) throws RuntimeException {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "waitForCamStateChange from " + oldState);
        reentrantLock.lock();
        try {
            while (oldState == cameraState) {
                condition.await();
            }
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "waitForCamStateChange  A F T E R   W H I L E  (oldState = " + oldState + ") (current cameraState = " + cameraState + ")");
        }
        catch (InterruptedException ex) {
            // The reentrant lock is still held here, so the nested call takes it a second time.
            // The nested call's finally releases that hold, and this call's finally releases the
            // first.
            waitForCamStateChange(oldState);
        }
        finally {
            reentrantLock.unlock();
        }
        Iterator<RuntimeException> runtimeExceptionIterator = runtimeExceptionList.iterator();
        if (runtimeExceptionIterator.hasNext()){
            RuntimeException recorded = runtimeExceptionIterator.next();
            runtimeExceptionList.clear();
            throw recorded;
        }
        runtimeExceptionList.clear();
    }

    /**
     * Listeners set cameraState before calling this, so a woken waiter sees the new value when it
     * rechecks.
     */
    private void signalCamStateChange() {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "signalCamStateChange");
        reentrantLock.lock();
        condition.signalAll();
        reentrantLock.unlock();
    }


    private void startCamThread() {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "startCamThread");
        camThread = new HandlerThread("Camera-Thread");
        camThread.start();
        // The handler is bound to the new thread's looper, so every listener registered with
        // camHandler runs on that thread.
        camHandler = new Handler(camThread.getLooper());
    }

    private void stopCamThread() {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "stopCamThread");
        try {
            // When connected, quitSafely lets queued camera callbacks finish and join waits for
            // the thread to end. Otherwise quit drops pending messages and returns without
            // waiting.
            if (tellatec.tellatecConnected()) {
                camThread.quitSafely();
                camThread.join();
            }
            else camThread.quit();
        }
        catch (InterruptedException e) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "stopCamThread --> InterruptedException! " + e.getMessage());
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            // Reached when camThread is null, for example when destroy runs without a prior init.
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "stopCamThread --> NullPointerException! " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            // Cleared in every case, so a later init creates a fresh thread.
            camThread = null;
            camHandler = null;
        }
    }



    /**
     * Event levels 1 to numberOfZoomLevelsPerCamera use the first camera; higher levels use the
     * zoom camera at the level minus that count. With HD (2 levels), event 3 on the first camera
     * cycles to the zoom camera, turns the laser on and sets currentZoom to 1. Event 2 on the zoom
     * camera cycles back, turns the laser off and sets 2. Runs on the main thread, which waits
     * while cycleCamera stops and reopens the camera.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ZoomEvent zoomEvent) {
        int zoom = zoomEvent.getZoom();
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "Events: ZOOM!! Zoom value received = " + zoom +
                " /-/ numberOfZoomLevelsPerCamera = " + numberOfZoomLevelsPerCamera +
                " /-/ isUsingZoomCamera = " + currentCameraId.isUsingZoomCamera());
        // Cycles only when the requested level belongs to the other camera; a level within the
        // current camera keeps it in place.
        if (currentCameraId.isUsingZoomCamera() && zoom <= numberOfZoomLevelsPerCamera
                || !currentCameraId.isUsingZoomCamera() && zoom > numberOfZoomLevelsPerCamera) {
            Log.i(LOG_TAG_TELLATEC_CAPTURER, "Events: ZOOM!! Before cycling camera...");
            cycleCamera();
            Log.i(LOG_TAG_TELLATEC_CAPTURER, "Events: ZOOM!! After cycling camera...");
        }

        // The laser pointer is on exactly while a zoom-camera level is requested.
        tellatec.setLaserPointer(zoom > numberOfZoomLevelsPerCamera);

        // After a cycle, startCapture has already built its request from the old currentZoom. When
        // the new value equals it, as for 1 to 3 with 2 levels, no new request is needed.
        float lastZoomLevel = currentZoom;
        currentZoom = zoom;
        // now we must decide whether we'll use the 'normal' or the 'tele' zoom
        if (zoom > numberOfZoomLevelsPerCamera) currentZoom = zoom - numberOfZoomLevelsPerCamera;

        Log.d(LOG_TAG_TELLATEC_CAPTURER, "Events: ZOOM!! LAST ZOOM = " + lastZoomLevel + " /--/ CURRENT ZOOM = " + currentZoom);
        // To prevent the camera from processing the zoom request that may be unnecessary
        if (lastZoomLevel == currentZoom) autoFocus();
        else {
            // A fresh repeating request replaces the running one, carrying the new SCALER_ZOOM.
            captureRequestBuilder = createCaptureRequest();
            captureRequest = captureRequestBuilder.build();
            captureSession.setRepeatingRequest(captureRequest, null, camHandler);
            autoFocus();  // only needed when using the 'tele' zoom camera
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlashlightEvent flashlightEvent) {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "Events: FLASHLIGHT!!");
        // Each event flips the stored flag and sends it, so two events return the light to its
        // earlier state.
        activeFlashLight = !activeFlashLight;
        tellatec.setFlashlight(activeFlashLight);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoFocusEvent autoFocusEvent) {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "Events: AUTOFOCUS!!");
        autoFocus();
    }

    private void autoFocus() {
        // On the first camera this returns at once, matching the log's note that it has no
        // autofocus.
        if (!currentCameraId.isUsingZoomCamera()) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "Events: AUTOFOCUS!! Not using zoom camera implies that " +
                    "there's no auto-focus...");
            return;
        }

        CaptureRequest.Builder captureCRB = createCaptureRequest();
        // A one-off capture with AF_TRIGGER_START. It is built from the full request so its zoom
        // and focus mode match the repeating request; no listener is given.
        captureCRB.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        captureSession.capture(captureCRB.build(), null, null);
    }

    public void takePicture(HubManager hubManager, MainActivity activity) {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "Events: TAKE PICTURE!!");
        // Copied to a local before the null check, because frameObserver on camThread replaces the
        // field and stopCapture clears it.
        CapturedFrame capturedFrame = lastCapturedFrame;
        if (capturedFrame == null) return; // no frame has been captured yet
        // These are the bytes as read from the image plane, before rgbaToArgb, copied unchanged
        // into an ARGB_8888 bitmap the size of the frame.
        ByteBuffer bb = ByteBuffer.wrap(capturedFrame.getFrame());
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(lastCapturedFrame.getFrameWidth(), lastCapturedFrame.getFrameHeight(), conf);
        bmp.copyPixelsFromBuffer(bb);
        // The bitmap is handed to TellatecPictureHandler through its constructor, and the new
        // object is not kept.
        new TellatecPictureHandler(bmp, hubManager, activity);
    }

    public void freezeFrame(boolean active) {
        Log.d(LOG_TAG_TELLATEC_CAPTURER, "Events: FREEZE FRAME!!");
        // Only sets the flag read by frameObserver; takePicture keeps seeing new frames while the
        // frame is frozen.
        frameFrozen = active;
        if (frameFrozen) Log.i(LOG_TAG_TELLATEC_CAPTURER, "Events: FREEZE FRAME!! --> Frame Frozen");
        else Log.i(LOG_TAG_TELLATEC_CAPTURER, "Events: FREEZE FRAME!! --> Frame NOT Frozen");
    }


    /**
     * Runs on camThread. onOpened and onClosed move cameraState and wake the waiter;
     * onDisconnected only closes the camera; onError closes it and records an exception for a
     * waitForCamStateChange call to throw.
     */
    private final CameraDevice.Listener mCameraListener = new CameraDevice.Listener() {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "CameraDevice.Listener onOpened");
            cameraState = CameraState.OPEN;
            // The device is stored before the signal, so startCapture finds camera set once the
            // waiter wakes.
            TellatecCapturer.this.camera = camera;
            signalCamStateChange();
        }

        @Override
        public void onClosed(CameraDevice camera) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "CameraDevice.Listener onClosed");
            cameraState = CameraState.CLOSED;
            TellatecCapturer.this.camera = null;
            signalCamStateChange();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "CameraDevice.Listener onDisconnected");
            try {
                // Closes the stored camera rather than the argument; a null field raises the
                // NullPointerException caught below.
                TellatecCapturer.this.camera.close();
            }
            catch (NullPointerException e) {
                Log.e(LOG_TAG_TELLATEC_CAPTURER,
                        "CameraDevice.Listener onDisconnected NullPointerException! " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(LOG_TAG_TELLATEC_CAPTURER, "CameraDevice.Listener onError");
            try {
                camera.close();
            }
            catch (NullPointerException e) {
                Log.e(LOG_TAG_TELLATEC_CAPTURER,
                        "CameraDevice.Listener onError NullPointerException! " + e.getMessage());
                e.printStackTrace();
            }
            // Stays in the list until a waitForCamStateChange call finishes waiting, which then
            // throws it.
            runtimeExceptionList.add(new RuntimeException("Camera Open Error: "+error));
        }
    };


    /**
     * Listener for the session created in startCapture; it also runs on camThread.
     */
    private final CaptureSession.Listener captureSessionObserver = new CaptureSession.Listener() {
        @Override
        public void onConfigured(CaptureSession session) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "CaptureSession.Listener onConfigured");
            cameraState = CameraState.CAPTURE;
            captureSession = session;
            // Uses the builder that startCapture stored just before creating the session.
            captureRequest = captureRequestBuilder.build();
            captureSession.setRepeatingRequest(captureRequest, null, camHandler);
            signalCamStateChange();
        }

        @Override
        public void onConfigureFailed(CaptureSession session, int reason) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "CaptureSession.Listener onConfigureFailed");
            // ERROR differs from OPEN, so startCapture's wait ends and throws the exception
            // recorded next.
            cameraState = CameraState.ERROR;
            runtimeExceptionList.add(new RuntimeException("Camera session configuration failed"));
            signalCamStateChange();
        }

        @Override
        public void onClosed(CaptureSession session) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "CaptureSession.Listener onClosed");
            // A close from an older session leaves a newer stored session in place. The camera is
            // closed either way, and its onClosed sets CLOSED for stopCapture's wait.
            if (captureSession == session) {
                captureSession = null;
            }
            TellatecCapturer.this.camera.close();
        }

        @Override
        public void onActive(CaptureSession session) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "CaptureSession.Listener onActive");
        }

        @Override
        public void onCaptureQueueEmpty(CaptureSession session) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "CaptureSession.Listener onCaptureQueueEmpty");
        }

        @Override
        public void onReady(CaptureSession session) {
            Log.d(LOG_TAG_TELLATEC_CAPTURER, "CaptureSession.Listener onReady");
        }
    };

    private final ImageReader.OnImageAvailableListener frameObserver = reader -> {
        // Every image is acquired and closed, even outside CAPTURE, so the reader's three slots do
        // not stay filled.
        Image i = reader.acquireNextImage();
        if (cameraState == CameraState.CAPTURE) {
            ByteBuffer bb = i.getPlanes()[0].getBuffer();
            // Copies all remaining bytes of plane 0 into a new array, so the Image can be closed
            // below while lastCapturedFrame keeps the data.
            byte[] frame = new byte[bb.remaining()];
            bb.get(frame);
            lastCapturedFrame = new CapturedFrame(frame, i.getWidth(), i.getHeight());
            // Sent with rotation 0 and no mirroring, in the same format code that
            // getCaptureSettings reports.
            if (!frameFrozen) provideByteArrayFrame(rgbaToArgb(frame), pixelTypeOT,
                    i.getWidth(), i.getHeight(), 0, false);
        }
        i.close();
    };

}
