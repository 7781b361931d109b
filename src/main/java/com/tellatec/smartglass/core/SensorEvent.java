package com.tellatec.smartglass.core;

/**
 * One set of values read from a {@link Sensor}.
 */
public abstract class SensorEvent {
	public final Sensor sensor;
	public final float[] values;

	protected SensorEvent(Sensor sensor, float[] values) {
		this.sensor = sensor;
		this.values = values;
	}
}
