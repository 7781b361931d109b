/*
 * Toggles the camera torch on each FlashlightEvent, handled on the main thread. It stays
 * registered with EventBus from construction until dispose.
 */
package com.ixbevo.remoteeye.video;

import android.hardware.Camera;

import com.ixbevo.remoteeye.events.FlashlightEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Flashlight {
	
	private Camera camera;
	
	public Flashlight(Camera camera) {
		this.camera = camera;
		EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(FlashlightEvent flashlightEvent) {
		if(!deviceHasFlashlight()){
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		// Any mode other than torch, including off or auto, switches to torch.
		if(parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)){
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		else{
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		}
		camera.setParameters(parameters);
	}

	/**
	 * A null flash mode means the camera reports no flash support.
	 */
	private boolean deviceHasFlashlight() {
		return  camera.getParameters().getFlashMode() != null;
	}

	public void dispose(){
		EventBus.getDefault().unregister(this);
	}

}
