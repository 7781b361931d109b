package com.tellatec.smartglass.core;

public abstract class VoiceEvent {
	/**
	 * Returns the voice command index as it was registered before.
	 *
	 * @return The command index.
	 * @see Headset#registerVoiceCommands(String[], Callback, android.os.Handler)
	 */
	public abstract int getCommandIndex();

	/**
	 * getCommandIndex indexes the array passed to registerVoiceCommands.
	 */
	public interface Callback {
		void onVoiceEvent(VoiceEvent event);
	}
}
