package com.tellatec.smartglass.core;

import android.os.Handler;

import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;

import java.util.List;

/**
 * Base for a connected headset. The TOUCHPAD_FLAG_* and VOICE_FLAG_* values are single bits, so
 * several can be OR-ed into one flags int, e.g. OVERRIDE_NAVIGATION | INHIBIT_UI_OPTIMIZATION
 * gives 1 | 4 = 5.
 */
public abstract class Headset {
	/** Default interaction mode */
	public static final int INTERACTION_MODE_PHONE = 0;
	/** Extended interaction mode */
	public static final int INTERACTION_MODE_HUD = 1;

	/** Ignore swipe left and right gestures */
	public static final int TOUCHPAD_FLAG_OVERRIDE_NAVIGATION = 1 << 0;
	/** Ignore all gestures */
	public static final int TOUCHPAD_FLAG_OVERRIDE_ALL = 1 << 1;
	/**
	 * Deactivate touch event optimization of user interfaces.
	 */
	public static final int TOUCHPAD_FLAG_INHIBIT_UI_OPTIMIZATION = 1 << 2;

	/** Disable the command discovery of currently visible ui elements */
	public static final int VOICE_FLAG_INHIBIT_COMMAND_DISCOVERY = 1 << 0;
	/** Prevent the "go back" voice command */
	public static final int VOICE_FLAG_INHIBIT_GO_BACK = 1 << 1;
	/** Disable visual feedback for recognized commands */
	public static final int VOICE_FLAG_INHIBIT_VISUAL_FEEDBACK = 1 << 2;
	/** Deactivate voice command optimization of user interfaces */
	public static final int VOICE_FLAG_INHIBIT_UI_OPTIMIZATION = 1 << 3;
	/** Forbid the display from switching to standby mode */
	public static final int VOICE_FLAG_INHIBIT_DISPLAY_SUSPEND = 1 << 4;
	/**
	 * Prevent the display from automatically waking up
	 */
	public static final int VOICE_FLAG_INHIBIT_DISPLAY_WAKEUP = 1 << 5;

	/**
	 * Returns the default sensor of a given type. This is merely a convenience function and equivalent to calling
	 * {@link #getSensorList(int)} and returning the first element.
	 */
	public Sensor getDefaultSensor(int type) {
		// An empty list gives null rather than an exception, so callers must check the result
		// before using it as a sensor.
		List<Sensor> list = getSensorList(type);
		if (list.isEmpty())
			return null;
		// When several sensors share a type, the first one in list order is the default.
		return list.get(0);
	}

	public abstract String getSerialNumber();

	/**
	 * The result is compared against INTERACTION_MODE_PHONE (0) and INTERACTION_MODE_HUD (1).
	 */
	public abstract int getInteractionMode();

	/**
	 * Returns a list of available sensors of a given type.
	 */
	public abstract List<Sensor> getSensorList(int type);

	/**
	 * Registers a sensor listener for a given sensor.
	 *
	 * @return True if successful
	 */
	public boolean registerSensorListener(
			SensorEventListener listener,
			Sensor sensor,
			int samplingPeriodUs,
			Handler handler) {
		// Registration is handed straight to the sensor, so sensor must not be null. The result is
		// whatever the sensor returns.
		return sensor.registerListener(listener, samplingPeriodUs, handler);
	}

	/**
	 * Removes a previously registered sensor listener.
	 */
	public abstract void unregisterSensorListener(
			SensorEventListener listener);

	/**
	 * Registers a touch event callback.
	 */
	public void registerTouchEventCallback(TouchEvent.Callback callback,
										   Handler handler) {
		// The default flags value 1 equals TOUCHPAD_FLAG_OVERRIDE_NAVIGATION (1 << 0), so this
		// overload asks for swipe left and right to be ignored. Pass 0 to the three-argument form
		// to register with no flags.
		registerTouchEventCallback(callback, handler, TOUCHPAD_FLAG_OVERRIDE_NAVIGATION);
	}

	/**
	 * Registers a touch event callback.
	 */
	public abstract void registerTouchEventCallback(
			TouchEvent.Callback callback,
			Handler handler, final int flags);

	/**
	 * Removes a previously registered touch event callback.
	 */
	public abstract void unregisterTouchEventCallback(
			TouchEvent.Callback callback);

	/**
	 * Registers a voice command callback for a set of commands.
	 *
	 * @param commands Voice commands
	 *
	 * @return True if successful
	 */
	public abstract boolean registerVoiceCommands(
			final String[] commands,
			VoiceEvent.Callback callback,
			Handler handler);

	/**
	 * Removes a previously registered voice commannd callback.
	 */
	public abstract void unregisterVoiceCommands(
			VoiceEvent.Callback callback);

	/**
	 * Configures the voice command engine.
	 */
	public abstract void configureVoiceCommands(final int flags);

	/**
	 * Registers an interaction mode listener.
	 */
	public abstract void registerInteractionModeListener(
			InteractionModeListener listener,
			Handler handler);

	/**
	 * Removes a previously registered interaction mode listener.
	 */
	public abstract void unregisterInteractionModeListener(
			InteractionModeListener listener);

	/**
	 * Setter for the laser pointer mode of a {@link Headset}.
	 *
	 * @param enabled True if the laser pointer should be enabled, false otherwise.
	 */
	public abstract void setLaserPointer(boolean enabled);

	/**
	 * Setter for the torch (flashlight) on the HWD.
	 *
	 * @param enabled True if the torch should be enabled, false otherwise.
	 */
	public abstract void setTorchMode(boolean enabled);

	/**
	 * Open the headset's internal camera device.
	 *
	 * @param cameraId Target camera id
	 * @param callback The callback which should be invoked once the camera is opened.
	 * @param handler  The handler on which the callback should be invoked.
	 */
	public abstract void openCamera(
			String cameraId,
			CameraDevice.Listener callback,
			Handler handler);

	/**
	 * Returns the camera characteristics of the headset's internal camera
	 * device.
	 */
	public abstract CameraCharacteristics getCameraCharacteristics(
			String cameraId);

	/**
	 * Returns the list of camera ids.
	 */
	public abstract String[] getCameraIdList();

	public abstract String findCamera(int lensFacing);

	/**
	 * Opens the display.
	 */
	public abstract void openDisplay(
			DisplayListener callback,
			Handler handler);

	/**
	 * Opens the display surface.
	 */
	public abstract void openDisplaySurface(
			DisplayListener callback,
			Handler handler);

	/**
	 * Closes the display.
	 */
	public abstract void closeDisplay();

	/**
	 * The mode argument is an int; the INTERACTION_MODE_* constants above are the values this
	 * class defines for it.
	 */
	public interface InteractionModeListener {
		void onHeadsetInteractionModeChanged(Headset headset, int mode);
	}
}
