package com.tellatec.smartglass.core;

import android.os.Handler;

/**
 * Provides information and controls for the currently connected Tellatec pocket unit.
 */
public abstract class PocketUnit {

	/**
	 * Returns the serial number of the connected Tellatec pocket unit.
	 */
	public abstract String getSerialNumber();

	/**
	 * Returns the battery level.
	 */
	public abstract float getBatteryLevel();

	/**
	 * Registers a battery callback.
	 *
	 * @param callback The callback to be called when battery events arrive.
	 * @param handler  The handler on which the callback should be invoked.
	 */
	public abstract void registerBatteryCallback(BatteryCallback callback,
												 Handler handler);

	/**
	 * Removes a previously registered battery callback.
	 *
	 * @param callback The callback to be removed.
	 * @see #registerBatteryCallback(BatteryCallback, Handler)
	 */
	public abstract void unregisterBatteryCallback(BatteryCallback callback);

	/**
	 * A callback called when the battery level of the Tellatec pocket unit has changed.
	 *
	 * @see #registerBatteryCallback(BatteryCallback, Handler)
	 * @see #unregisterBatteryCallback(BatteryCallback)
	 */
	public static abstract class BatteryCallback {
		/**
		 * The method body is empty, so a subclass only overrides what it needs. Without an
		 * override, battery events are ignored.
		 */
		public void onLevelChanged(float level) {
		}
	}
}
