package com.ixbevo.remoteeye.video;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks the best focus mode the camera offers for video.
 */
public class Autofocus {

	private final Camera camera;

	public Autofocus(Camera camera) {
		this.camera = camera;
	}

	/**
	 * Continuous video focus first, then plain auto focus; otherwise the mode is left as it is.
	 */
	public void setAutofocusMode() {
		Camera.Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFocusModes();
		if (modes == null) return;
		if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		} else {
			return;
		}
		camera.setParameters(parameters);
	}
}
