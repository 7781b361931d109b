package com.tellatec.smartglass.support.app;

import android.content.res.Configuration;

/**
 * Configuration for the {@link TellatecApp} container. This can be used
 * to override its default behaviour.
 */
public final class TellatecConfiguration {
	boolean recreateOnAttachDetach = true;
	boolean hideNavBar = true;
	boolean hideStatusBar = false;
	/**
	 * Applied through createConfigurationContext only in HUD mode. Fields left undefined keep the
	 * base context's values.
	 */
	Configuration hudConfig = new Configuration();

	/**
	 * Initalize configuration with default values.
	 */
	public TellatecConfiguration() {
		// By default the HUD context reports no touchscreen.
		hudConfig.touchscreen = Configuration.TOUCHSCREEN_NOTOUCH;
	}

	/**
	 * Copies hudConfig deeply, so changes made to the source after the copy do not reach
	 * TellatecApp.
	 */
	TellatecConfiguration(TellatecConfiguration other) {
		recreateOnAttachDetach = other.recreateOnAttachDetach;
		hideNavBar = other.hideNavBar;
		hideStatusBar = other.hideStatusBar;
		hudConfig = new Configuration(other.hudConfig);
	}

	/**
	 * Tell if existing activities should be recreated when a headset is connected or
	 * disconnected. See details on {@link android.app.Activity#recreate()}.
	 * <p>
	 * The default behaviour is to recreate activities. Setting this to <code>false</code>
	 * helps if your app needs existing views kept alive.
	 *
	 * @param val recreate activities on attach/detach of headsets
	 * @return this configuration for method chaining
	 */
	public TellatecConfiguration setRecreateOnAttachDetach(boolean val) {
		recreateOnAttachDetach = val;
		return this;
	}

	/**
	 * Sets whether the navigation bar should be hidden in the HUD. Defaults to {@code true}.
	 *
	 * @param val hide navigation bar in HUD
	 * @return this configuration for method chaining
	 */
	public TellatecConfiguration setHudHideNavBar(boolean val) {
		hideNavBar = val;
		return this;
	}

	/**
	 * Sets whether the status bar should be hidden in the HUD. Defaults to {@code false}.
	 *
	 * @param val hide status bar in HUD
	 * @return this configuration for method chaining
	 */
	public TellatecConfiguration setHudHideStatusBar(boolean val) {
		hideStatusBar = val;
		return this;
	}

	/**
	 * Sets whether the HUD context reports no touchscreen. Defaults to {@code true}.
	 *
	 * @param val touch input disabled in HUD
	 * @return this configuration for method chaining
	 */
	public TellatecConfiguration setHudNoTouch(boolean val) {
		// TOUCHSCREEN_UNDEFINED does not override anything, so the base context's touchscreen
		// value stays in place.
		hudConfig.touchscreen = val ? Configuration.TOUCHSCREEN_NOTOUCH : Configuration.TOUCHSCREEN_UNDEFINED;
		return this;
	}
}
