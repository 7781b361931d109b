/*
 * Streams preview frames from the back-facing camera into the OpenTok video pipeline and keeps the
 * latest frame for still pictures. init opens the camera and creates the autofocus, flashlight and
 * zoom helpers, so it must run before startCapture, which returns -1 while the camera is null.
 * startCapture fits the preferred size and frame rate to what the camera supports, queues three
 * callback buffers, attaches an off-screen SurfaceTexture and starts the preview. onPreviewFrame
 * then rotates each delivered buffer for the display, forwards it unless frozen, copies it and
 * hands it back to the camera. mPreviewBufferLock guards isCaptureRunning and mExpectedFrameSize
 * between start, stop and the preview callback.
 */
package com.ixbevo.remoteeye.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.opentok.android.BaseVideoCapturer;
import com.ixbevo.remoteeye.HubManager;
import com.ixbevo.remoteeye.MainActivity;
import com.ixbevo.remoteeye.picture.PictureHandler;
import com.ixbevo.remoteeye.picture.PictureSender;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CustomVideoCapturer extends
		BaseVideoCapturer implements Camera.PreviewCallback{

	/**
	 * Size presets chosen through CallResolution. configureCaptureSize treats the preferred size
	 * as an upper bound, so the camera may run at a smaller supported size.
	 */
	public static final int CAPTURE_WIDTH_HD = 1280;

	public static final int CAPTURE_HEIGHT_HD = 720;

	public static final int CAPTURE_WIDTH_MEDIUM = 640;

	public static final int CAPTURE_HEIGHT_MEDIUM = 480;

	public static final int CAPTURE_WIDTH_LOW = 320;

	public static final int CAPTURE_HEIGHT_LOW = 240;

	private static final String LOG_TAG = "customer-video-capturer";

	private Display mCurrentDisplay;

	private Camera.CameraInfo mCurrentDeviceInfo = null;

	/**
	 * Held by start, stop and onPreviewFrame, so the preview callback never sees a half-updated
	 * running flag or frame size.
	 */
	private ReentrantLock mPreviewBufferLock = new ReentrantLock();

	private boolean isCaptureStarted = false;

	private boolean isCaptureRunning = false;

	private SurfaceTexture mSurfaceTexture;

	/**
	 * With setPreviewCallbackWithBuffer the camera only fills queued buffers, so these three
	 * buffers are all the frames that can be in flight at once.
	 */
	private final int mNumCaptureBuffers = 3;

	/**
	 * Byte length of one NV21 frame at the current size. onPreviewFrame drops any buffer of a
	 * different length.
	 */
	private int mExpectedFrameSize = 0;

	private int mCaptureWidth = -1;

	private int mCaptureHeight = -1;

	private int mCaptureFPS = -1;

	private Camera mCamera;

	private int mCameraIndex;

	/**
	 * When true, frames stop reaching the video stream, but lastCapturedFrame is still refreshed,
	 * so takePicture keeps working.
	 */
	private boolean frameFrozen;

	private CapturedFrame lastCapturedFrame = null;

	private static final int PIXEL_FORMAT = ImageFormat.NV21;

	private Flashlight flashlight;

	private Zoom zoom;

	/**
	 * These are static, so every instance shares them and the last write wins. They take effect
	 * only at the next startCapture or getCaptureSettings.
	 */
	private static int PREFERRED_CAPTURE_FPS = 15;
	private static int PREFERRED_CAPTURE_WIDTH;
	private static int PREFERRED_CAPTURE_HEIGHT;

	public CustomVideoCapturer(Context context, CallResolution resolution) {
		mCameraIndex = getBackCameraIndex();
		// A resolution matching none of the three branches leaves the previous preferred size in
		// place.
		if(resolution == CallResolution.HD){
			PREFERRED_CAPTURE_WIDTH = CAPTURE_WIDTH_HD;
			PREFERRED_CAPTURE_HEIGHT = CAPTURE_HEIGHT_HD;
		}
        else if(resolution == CallResolution.MEDIUM){
			PREFERRED_CAPTURE_WIDTH = CAPTURE_WIDTH_MEDIUM;
			PREFERRED_CAPTURE_HEIGHT = CAPTURE_HEIGHT_MEDIUM;
		}
        else if(resolution == CallResolution.LOW){
			PREFERRED_CAPTURE_WIDTH = CAPTURE_WIDTH_LOW;
			PREFERRED_CAPTURE_HEIGHT = CAPTURE_HEIGHT_LOW;
		}
		PREFERRED_CAPTURE_FPS = 15;
		mCurrentDisplay =
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
	}

	/**
	 * Returns 0 on success. Returns -1 if capture already started, init has not run, the
	 * parameters are rejected or the preview texture fails.
	 */
	@Override
	public int startCapture() {
		if (isCaptureStarted || mCamera == null) {
			return -1;
		}

		configureCaptureSize(PREFERRED_CAPTURE_WIDTH, PREFERRED_CAPTURE_HEIGHT,
				PREFERRED_CAPTURE_FPS);

		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPreviewSize(mCaptureWidth, mCaptureHeight);
		parameters.setPreviewFormat(PIXEL_FORMAT);
		parameters.setPreviewFrameRate(mCaptureFPS);
		// setParameters replaces the whole parameter set, so the zoom last stored by Zoom is
		// written back here.
		parameters.setZoom(zoom.getCurrentZoom());
		try {
			mCamera.setParameters(parameters);
		} catch (RuntimeException ex) {
			Log.e(LOG_TAG, "setParameters failed", ex);
			return -1;
		}

		PixelFormat pixelFormat = new PixelFormat();
		PixelFormat.getPixelFormatInfo(PIXEL_FORMAT, pixelFormat);
		// NV21 uses 12 bits per pixel: 640x480 gives 640*480*12/8 = 460800 bytes.
		int bufferSize = mCaptureWidth * mCaptureHeight * pixelFormat.bitsPerPixel/8;

		for (int i = 0; i < mNumCaptureBuffers; i++) {
			byte[] buffer = new byte[bufferSize];
			mCamera.addCallbackBuffer(buffer);
		}
		try {

			// A restart after stopCapture would otherwise leave the previous texture unreleased.
			if (mSurfaceTexture != null)
				mSurfaceTexture.release();
			// The preview needs a target to run. This texture is never displayed; frames arrive
			// only through the callback.
			mSurfaceTexture = new SurfaceTexture(42);
			mCamera.setPreviewTexture(mSurfaceTexture);
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}

		mCamera.setPreviewCallbackWithBuffer(this);

		mCamera.startPreview();

		// The size is set before the running flag under the lock, so the first callback compares
		// against the new size.
		mPreviewBufferLock.lock();
		mExpectedFrameSize = bufferSize;
		isCaptureRunning = true;
		mPreviewBufferLock.unlock();
        isCaptureStarted = true;

		return 0;
	}

	/**
	 * Calling it again is harmless; the camera is touched only while isCaptureRunning is true. On
	 * a RuntimeException it returns -1 and leaves isCaptureStarted true.
	 */
	@Override
	public int stopCapture() {
		mPreviewBufferLock.lock();
		try {
			if (isCaptureRunning) {
				isCaptureRunning = false;
				mCamera.stopPreview();

				// Detaches this capturer so no further frames are delivered after the preview
				// stops.
				mCamera.setPreviewCallbackWithBuffer(null);

			}
		} catch (RuntimeException ex) {
			Log.e(LOG_TAG, "Failed to stop camera", ex);
			return -1;
		} finally {
			mPreviewBufferLock.unlock();
		}

		isCaptureStarted = false;
		return 0;
	}

	/**
	 * Capture must stop before release. zoom and flashlight are unregistered from EventBus so they
	 * stop handling events for a released camera.
	 */
	@Override
	public void destroy() {
		if (mCamera == null) {
			return;
		}
		stopCapture();
		mCamera.release();
		mCamera = null;
		zoom.dispose();
		flashlight.dispose();
	}

	@Override
	public boolean isCaptureStarted() {
		return isCaptureStarted;
	}

	@Override
	public CaptureSettings getCaptureSettings() {
		configureCaptureSize(PREFERRED_CAPTURE_WIDTH, PREFERRED_CAPTURE_HEIGHT,
				PREFERRED_CAPTURE_FPS);
		CaptureSettings settings = new CaptureSettings();
		settings.fps = mCaptureFPS;
		settings.width = mCaptureWidth;
		settings.height = mCaptureHeight;
		settings.format = 1;
		settings.expectedDelay = 0;
		return settings;

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	private int getNaturalCameraOrientation() {

		if (mCurrentDeviceInfo != null) {
			return mCurrentDeviceInfo.orientation;
		}
		return 0;
	}

	public boolean isFrontCamera() {
		return mCurrentDeviceInfo != null
				&& mCurrentDeviceInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * Maps the display rotation to the frame rotation. Back camera at 90 with ROTATION_90: 270,
	 * then (90+270)%360 = 0. Front camera at 270 with ROTATION_90: 270 mirrored to 90, then
	 * (270+90)%360 = 0.
	 */
	private int compensateCameraRotation(int uiRotation) {
		int rotation = 0;
		switch (uiRotation) {
		case Surface.ROTATION_0:
			rotation = 0;
			break;
		case Surface.ROTATION_90:
			rotation = 270;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 90;
			break;
		}
		int cameraRotationOffset = getNaturalCameraOrientation();
		if (isFrontCamera()) {
			// The front camera turns the opposite way, so the display part is mirrored before the
			// sensor offset is added.
			rotation = (360 - rotation) % 360;
		}
		return (cameraRotationOffset + rotation) % 360;
	}

	/**
	 * Returns the first back-facing camera. Falls back to index 0 when there is none or no camera
	 * at all.
	 */
	private static int getBackCameraIndex() {
		for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Fills mCaptureFPS, mCaptureWidth and mCaptureHeight. Frame rate: the exact wanted value,
	 * else the largest one below it, else the first listed. Wanted 15 with [10, 24, 30] gives 10;
	 * with [24, 30] it gives 24.
	 */
	private void configureCaptureSize(int wantedWidth,
			int wantedHeight, int wantedFps) {

		if (mCamera == null) {
			return;
		}

		Camera.Parameters cameraParameters = mCamera.getParameters();

		// configure fps
		List<Integer> fpsRanges =
				cameraParameters.getSupportedPreviewFrameRates();
		if (fpsRanges.contains(wantedFps)) {
			mCaptureFPS = wantedFps;
		} else {
			int largestFps = 0;
			for (Integer fps : fpsRanges) {
				if (fps > largestFps && fps <= wantedFps) {
					largestFps = fps;
				}
			}
			if (largestFps == 0) {
				largestFps = fpsRanges.get(0);
			}
			mCaptureFPS = largestFps;
		}

		int minimumWidth = 0;
		int minimumHeight = 0;

		List<Camera.Size> previewSizes =
				cameraParameters.getSupportedPreviewSizes();
		// Keeps the largest size within the wanted bounds that is at least as wide and tall as the
		// best so far. For 640x480 among 1280x720, 800x600, 640x480 and 352x288 it yields 640x480.
		for (int i = 0; i < previewSizes.size(); i++) {
			Camera.Size size = previewSizes.get(i);
			if (size.width >= minimumWidth
					&& size.height >= minimumHeight
					&& size.width <= wantedWidth
					&& size.height <= wantedHeight) {
				// keep the largest size that fits within the wanted size
				minimumWidth = size.width;
				minimumHeight = size.height;
			}
		}
		if (minimumWidth == 0 || minimumHeight == 0) {
			// nothing fits, fall back to the smallest supported size
			minimumWidth = previewSizes.get(0).width;
			minimumHeight = previewSizes.get(0).height;
			// Scanning in list order, this moves to any size no larger in either dimension than
			// the current pick.
			for (int i = 0; i < previewSizes.size(); i++) {
				Camera.Size size = previewSizes.get(i);
				if (size.width <= minimumWidth && size.height <= minimumHeight) {
					minimumWidth = size.width;
					minimumHeight = size.height;
				}
			}
		}

		mCaptureWidth = minimumWidth;
		mCaptureHeight = minimumHeight;
	}

	@Override
	public void init() {
		mCamera = Camera.open(mCameraIndex);
		mCurrentDeviceInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraIndex, mCurrentDeviceInfo);
		Autofocus autofocus = new Autofocus(mCamera);
		autofocus.setAutofocusMode();
		flashlight = new Flashlight(mCamera);
		zoom = new Zoom(mCamera);
	}


	/**
	 * Runs once per filled buffer. A buffer of unexpected length is neither forwarded nor
	 * re-queued.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		mPreviewBufferLock.lock();

		if (isCaptureRunning) {

			if (data.length == mExpectedFrameSize) {
				int rotation =
						compensateCameraRotation(mCurrentDisplay.getRotation());
				if(!frameFrozen){
					provideByteArrayFrame(data, 1, mCaptureWidth,
							mCaptureHeight, rotation, isFrontCamera());
				}
				// A copy, because the camera refills data once it is handed back below.
				lastCapturedFrame = new CapturedFrame(data.clone(), mCaptureWidth, mCaptureHeight);
				// Returning the buffer lets the camera refill it; once all three are held, frame
				// delivery stops.
				camera.addCallbackBuffer(data);
			}

		}
		mPreviewBufferLock.unlock();
	}

	/**
	 * Converts the last NV21 frame to a JPEG at quality 80, decodes it into a Bitmap and sends it.
	 * Does nothing before the first frame arrives.
	 */
	public void takePicture(HubManager hubManager, MainActivity mainActivity) {
		if(lastCapturedFrame == null){
			return;
		}

		YuvImage yuvImage = new YuvImage(lastCapturedFrame.getFrame(), ImageFormat.NV21, lastCapturedFrame.getFrameWidth(),
				lastCapturedFrame.getFrameHeight(), null);
		// convert to jpeg
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		yuvImage.compressToJpeg(new Rect(0, 0, lastCapturedFrame.getFrameWidth(), lastCapturedFrame.getFrameHeight()), 80, baos);//this line decreases the image quality
		byte[] bytes = baos.toByteArray();
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		PictureSender.INSTANCE.send(bitmap, hubManager, mainActivity);

	}

	/**
	 * Takes a full still through the camera. PictureHandler is passed as the JPEG callback of
	 * Camera.takePicture.
	 */
	public void takeHdPicture(HubManager hubManager, MainActivity mainActivity){
		PictureHandler pictureHandler = new PictureHandler(hubManager, this, mainActivity);
		mCamera.takePicture(null, null, pictureHandler);
	}

	public void freezeFrame(Boolean freeze) {
		this.frameFrozen = freeze;
		if(frameFrozen)
			Log.i("##########", "FRAME FROZEN");
		else Log.i("##########", "FRAME NOT FROZEN");
	}

	/**
	 * Restarts capture at a new preset size; any value other than MEDIUM or LOW selects HD. The
	 * frame rate is left unchanged.
	 */
	void changeVideoResolution(int resolution){
		stopCapture();
		if(resolution==CallResolution.MEDIUM.getValue()) {
			PREFERRED_CAPTURE_WIDTH = CAPTURE_WIDTH_MEDIUM;
			PREFERRED_CAPTURE_HEIGHT = CAPTURE_HEIGHT_MEDIUM;
		}
		else if(resolution==CallResolution.LOW.getValue()){
			PREFERRED_CAPTURE_WIDTH = CAPTURE_WIDTH_LOW;
			PREFERRED_CAPTURE_HEIGHT = CAPTURE_HEIGHT_LOW;
		}
		else{
			PREFERRED_CAPTURE_WIDTH = CAPTURE_WIDTH_HD;
			PREFERRED_CAPTURE_HEIGHT = CAPTURE_HEIGHT_HD;
		}
		startCapture();
	}

	/**
	 * Only stores the values; they apply at the next startCapture or getCaptureSettings.
	 */
	void setNewParameters(int resolutionWidth, int resolutionHeight, int fps){
		PREFERRED_CAPTURE_WIDTH = resolutionWidth;
		PREFERRED_CAPTURE_HEIGHT = resolutionHeight;
		PREFERRED_CAPTURE_FPS = fps;
	}

	/**
	 * Needs init first, since it reads from the opened camera.
	 */
	List<Integer> getSupportedFrameRates(){
		return mCamera.getParameters().getSupportedPreviewFrameRates();
	}
}
