package com.tellatec.smartglass.core;

import android.content.Context;
import android.os.Handler;

import com.tellatec.smartglass.core.internal.TellatecManagerImpl;

/**
 * Entry point of the API: binds a {@link TellatecConnection} to the Tellatec service.
 */
public abstract class TellatecManager {

	/**
	 * Returns the process-wide manager.
	 */
	public static TellatecManager getInstance() {
		return TellatecManagerImpl.INSTANCE;
	}

	/**
	 * Binds to the Tellatec service. Binding a listener that is already bound does nothing.
	 *
	 * @param listener Receives the service and headset callbacks.
	 * @param context  Context used to bind to the service.
	 * @param handler  Handler the callbacks are posted to, or null for the context's main thread.
	 */
	public abstract void bind(TellatecConnection listener, Context context, Handler handler);

	/**
	 * Unregisters from the service and unbinds. The listener gets disconnect callbacks for the
	 * headsets and pocket units it still knows.
	 */
	public abstract void unbind(TellatecConnection listener);
}
