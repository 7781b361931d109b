/*
 * Receives the readings of a Sensor it was registered with.
 */
package com.tellatec.smartglass.core;

public interface SensorEventListener {
	void onSensorChanged(SensorEvent event);
}
