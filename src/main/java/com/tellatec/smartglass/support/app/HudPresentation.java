package com.tellatec.smartglass.support.app;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TouchEvent;

/**
 * Presentation that shows a {@link HudActivity}'s HUD overlay and receives its touchpad events.
 */
public class HudPresentation extends Presentation {
	/**
	 * Create a presentation with the specified context, display, and theme.
	 *
	 * @param outerContext Context from which this presentation's own context is derived
	 * @param display      The display to which this presentation's content should be directed
	 * @param theme        A style resource defining the default theme for this presentation,
	 *                     or {@code 0} to resolve the default from the theme attribute.
	 *                     This theme should inherit {@code android.R.style.Theme_Presentation}
	 *                     or one of its descendents.
	 */
	public HudPresentation(Context outerContext, Display display, int theme) {
		super(outerContext, display, theme);
		init();
	}

	/**
	 * Create a presentation with the specified context and display.
	 *
	 * @param outerContext Context from which this presentation's own context is derived
	 * @param display      The display to which this presentation's content should be directed
	 */
	public HudPresentation(Context outerContext, Display display) {
		super(outerContext, display);
		init();
	}

	/**
	 * Makes the window unfocusable so the presentation on the headset display does not take input
	 * focus from the activity on the phone. Touchpad input reaches it through
	 * onTouchEvent(TouchEvent) instead. The window can be null, so it is checked first.
	 */
	private void init() {
		Window window = getWindow();
		if (window != null) {
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	/**
	 * Override this method to return the type of touchpad input that the HUD overlay should
	 * receive.
	 * <p>
	 * The default implementation returns {@code 1}.
	 */
	public int getTouchpadFlags() {
		// Read once, right after the presentation is shown, and passed when the touch callback is
		// registered. Changing the value later has no effect until the display is opened again.
		return Headset.TOUCHPAD_FLAG_OVERRIDE_NAVIGATION;
	}

	/**
	 * Handles touchpad input. This method will be called when touchpad events occur while the
	 * presentation is being displayed.
	 *
	 * @param event a {@code TouchEvent}
	 * @return return {@code true} if this event was consumed.
	 * @see TouchEvent
	 */
	public boolean onTouchEvent(TouchEvent event) {
		// TellatecApp does not use the returned value.
		return false;
	}
}
