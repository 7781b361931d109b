package com.tellatec.smartglass.core;

import android.os.Handler;

/**
 * A headset sensor, see {@link Headset#getSensorList(int)}.
 */
public abstract class Sensor {
	public abstract int getType();

	/**
	 * @param rateUs  Sampling period in microseconds, greater than 0.
	 * @param handler Handler for the events, or null for the calling thread.
	 * @return True if successful
	 */
	public abstract boolean registerListener(SensorEventListener listener, int rateUs, Handler handler);

	public abstract void unregisterListener(SensorEventListener listener);
}
