package com.tellatec.smartglass.core;

import android.util.Log;

/**
 * A {@link TellatecConnection} that also hears of global state changes and pocket units. The
 * added callbacks do nothing unless overridden.
 */
public abstract class TellatecConnection2 implements TellatecConnection {

	/**
	 * Logs the error.
	 */
	@Override
	public void onTellatecServiceError(final int error) {
		Log.e("TellatecApi", "Tellatec service error " + error);
	}

	/**
	 * @param newState One of the TellatecBinding.GLOBAL_STATE_* constants.
	 */
	public void onGlobalStateChanged(int newState) {
	}

	public void onPocketUnitConnected(PocketUnit pocketUnit) {
	}

	public void onPocketUnitDisconnected(PocketUnit pocketUnit) {
	}
}
