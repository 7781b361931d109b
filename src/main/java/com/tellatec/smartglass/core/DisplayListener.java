package com.tellatec.smartglass.core;

import android.view.Display;
import android.view.Surface;

/**
 * Callbacks of {@link Headset#openDisplay} and {@link Headset#openDisplaySurface}.
 */
public interface DisplayListener {
	/**
	 * The headset display is ready as a virtual display (openDisplay).
	 */
	void onDisplayOpened(Display display);

	/**
	 * The headset display is ready as a plain surface (openDisplaySurface).
	 */
	void onDisplaySurfaceOpened(Surface surface, int width, int height, int density);

	/**
	 * The display was closed; 0 and 1 are normal closes, other reasons are errors.
	 */
	void onDisplayClosed(int reason);
}
