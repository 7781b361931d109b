package com.tellatec.smartglass.core;

import android.view.View;

import java.util.List;

/**
 * This class is used to provide you access to the low level TELLATEC Service Api.
 */
public abstract class TellatecBinding {
	/** Not connected */
	public static final int GLOBAL_STATE_DISCONNECTED = 0;
	/** Connecting to TELLATEC service */
	public static final int GLOBAL_STATE_CONNECTING = 1;
	/** Connected to a POCKET unit */
	public static final int GLOBAL_STATE_POCKET_CONNECTED = 2;
	/** Connected to a headset */
	public static final int GLOBAL_STATE_HEADSET_CONNECTED = 3;
	/** Firmware synchronization in progress */
	public static final int GLOBAL_STATE_FIRMWARE_SYNC_IN_PROGRESS = 4;
	/** Firmware synchronization failed */
	public static final int GLOBAL_STATE_FIRMWARE_SYNC_FAILED = 5;
	/**
	 * The connected device is not supported.
	 */
	public static final int GLOBAL_STATE_UNSUPPORTED_DEVICE = 6;

	/**
	 * Returns the global state, one of the GLOBAL_STATE_* constants.
	 *
	 * @return the state
	 */
	public abstract int getGlobalState();

	/**
	 * Sets a list of {@link InteractionRule}s that should be adopted by the TELLATEC Service.
	 */
	@Deprecated
	public abstract void setInteractionRules(List<InteractionRule> interactionRules);

	/**
	 * Moves the view container focus to a new view defined by its id.
	 */
	@Deprecated
	public abstract void focusView(int id);

	/**
	 * Moves the view container focus to a new view.
	 */
	@Deprecated
	public abstract void focusView(final View view);

	/**
	 * Tells the TELLATEC App the layout (view/fragment/activity) that is entered.
	 */
	@Deprecated
	public abstract void enterView(final View view);

	/**
	 * Tells the TELLATEC App the layout that is entered, defined by its id.
	 */
	@Deprecated
	public abstract void enterView(final int id);
}
