package com.tellatec.smartglass.core;

/**
 * ERROR_NOT_INSTALLED_UNATTACHED has the same value as ERROR_NOT_INSTALLED (1), so the two cannot
 * both be case labels in one switch. A missing service is reported as 1 or 6 depending on whether
 * a headset is attached, and handlers should cover both.
 */
public interface TellatecConnection {

	/**
	 * Unknown service initialization error.
	 *
	 * @see #onTellatecServiceError(int)
	 */
	int ERROR_UNKNOWN = 0;

	/**
	 * The Tellatec service is not installed.
	 *
	 * @deprecated Use {@link #ERROR_NOT_INSTALLED_UNATTACHED}
	 * @see #onTellatecServiceError(int)
	 */
	@Deprecated
	int ERROR_NOT_INSTALLED = 1;

	/**
	 * The app is not allowed to use the Tellatec service.
	 *
	 * @see #onTellatecServiceError(int)
	 */
	int ERROR_NOT_ALLOWED = 2;

	/**
	 * The SDK version is newer than supported.
	 *
	 * @see #onTellatecServiceError(int)
	 */
	int ERROR_FUTURE_SDK = 3;

	/**
	 * The SDK version is deprecated.
	 *
	 * @see #onTellatecServiceError(int)
	 */
	int ERROR_DEPRECATED_SDK = 4;

	/**
	 * The Tellatec service is not installed and no headset is attached.
	 *
	 * @see #onTellatecServiceError(int)
	 */
	int ERROR_NOT_INSTALLED_UNATTACHED = ERROR_NOT_INSTALLED;

	/**
	 * The Tellatec service is not installed while a headset is attached.
	 *
	 * @see #onTellatecServiceError(int)
	 */
	int ERROR_NOT_INSTALLED_ATTACHED = 6;

	/**
	 * Callback function called once a {@link TellatecBinding} has been established.
	 *
	 * @param binding
	 *      The binding object which may now be used.
	 */
	void onTellatecServiceInitialized(TellatecBinding binding);

	/**
	 * An error occured while connecting to the Tellatec service.
	 *
	 * @param error
	 *      An error code indicating what the app should do.
	 * @see #ERROR_UNKNOWN
	 * @see #ERROR_NOT_INSTALLED
	 * @see #ERROR_NOT_ALLOWED
	 */
	void onTellatecServiceError(final int error);

	/**
	 * Callback function called once a {@link Headset} is detected.
	 *
	 * @param headset
	 *      The headset object which may now be used.
	 * @see Headset
	 */
	void onHeadsetConnected(Headset headset);

	/**
	 * Callback function called once the {@link Headset} has been disconnected.
	 *
	 * @param headset
	 *      The disconnected headset object.
	 */
	void onHeadsetDisconnected(Headset headset);
}
