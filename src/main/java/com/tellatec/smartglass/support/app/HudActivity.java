package com.tellatec.smartglass.support.app;

import android.view.Display;

/**
 * Interface for activities that show a {@link HudPresentation} on the headset display.
 * While such an activity is resumed and a headset is connected, the headset display is
 * opened and the activity is asked to create its presentation.
 */
public interface HudActivity {

	/**
	 * This method gets called when the HUD is opened and the overlay should be created.
	 * <p>
	 * The present implementation of this method should return the result from calling
	 * any constructor of a {@code HudPresentation} subclass, passing in the provided
	 * {@code display}.
	 *
	 * @param display the headset display
	 *
	 * @return A presentation instance or {@code null}.
	 */
	HudPresentation onCreateHudPresentation(Display display);
}
