/*
 * Sets the camera zoom from ZoomEvent levels received on the main thread and remembers the applied
 * value, so startCapture can restore it after rewriting the camera parameters.
 */
package com.ixbevo.remoteeye.video;

import android.hardware.Camera;

import com.ixbevo.remoteeye.DeviceInformation;
import com.ixbevo.remoteeye.events.ZoomEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Zoom {

	private static final int FOCAL_RANGE = 6;

	private Camera camera;

	private int currentZoom;

	public Zoom(Camera camera) {
		currentZoom = 1;

		this.camera = camera;
		EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ZoomEvent zoomEvent) {
		Camera.Parameters parameters = camera.getParameters();
		// Level 1 maps to zoom 0. With a max zoom of 30 and an adaptation of 1, step is 30/1/5 =
		// 6, so level 3 gives 12.
		int step = parameters.getMaxZoom()/ DeviceInformation.INSTANCE.getZoomAdaptation()/5;
		parameters.setZoom(step*(zoomEvent.getZoom()-1));
		camera.setParameters(parameters);
		// Read back from the parameters, so the stored value is the zoom actually applied.
		currentZoom = parameters.getZoom();
	}

	public void dispose(){
		EventBus.getDefault().unregister(this);
	}

	public int getCurrentZoom() {
		return currentZoom;
	}
}
