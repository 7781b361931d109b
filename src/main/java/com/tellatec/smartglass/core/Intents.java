package com.tellatec.smartglass.core;

import android.app.Activity;
import android.provider.MediaStore;

/**
 * Constants only. RESULT_OK and RESULT_CANCELLED reuse the Activity values (-1 and 0), so results
 * can be checked against either set. RESULT_UNKNOWN_ERROR is 1, the first user result code, so it
 * collides with neither. EXTRA_DURATION_LIMIT, EXTRA_VIDEO_QUALITY, EXTRA_OUTPUT and
 * EXTRA_SIZE_LIMIT reuse the MediaStore key names.
 */
public interface Intents {
	/**
	 * Activity Action: Take an image and return it.
	 */
	String ACTION_IMAGE_CAPTURE = "com.tellatec.smartglass.action.IMAGE_CAPTURE";
	/**
	 * Activity Action: Capture a barcode.
	 * Extra: {@link #EXTRA_BARCODE_RESULT}: Extracted code
	 * Extra: {@link #EXTRA_BARCODE_FORMAT}: Code format
	 * Extra: {@link #EXTRA_BARCODE_SCAN_FORMATS}: Code types to look for
	 */
	String ACTION_SCAN_BARCODE = "com.tellatec.smartglass.action.SCAN_BARCODE";
	/**
	 * Activity Action: Capture a video.
	 */
	String ACTION_VIDEO_CAPTURE = "com.tellatec.smartglass.action.VIDEO_CAPTURE";
	/**
	 * Activity Action: Display the data to the user on the smartglasses.
	 */
	String ACTION_VIEW = "com.tellatec.smartglass.action.VIEW";

	/**
	 * The {@link #ACTION_SCAN_BARCODE} intent result OK.
	 * Extra: {@link #EXTRA_BARCODE_RESULT}: Extracted code
	 * Extra: {@link #EXTRA_BARCODE_FORMAT}: Code format
	 */
	int RESULT_OK = Activity.RESULT_OK;
	/**
	 * The {@link #ACTION_SCAN_BARCODE} intent was cancelled.
	 */
	int RESULT_CANCELLED = Activity.RESULT_CANCELED;
	/**
	 * The {@link #ACTION_SCAN_BARCODE} intent failed.
	 */
	int RESULT_UNKNOWN_ERROR = 1;

	/**
	 * Used to indicate the maximum duration of the video recording (in seconds) of a {@link #ACTION_VIDEO_CAPTURE} intent.
	 */
	String EXTRA_DURATION_LIMIT = MediaStore.EXTRA_DURATION_LIMIT;
	/**
	 * Sets the image quality of a {@link #ACTION_VIDEO_CAPTURE} intent to low or high (0 or 1) quality.
	 */
	String EXTRA_VIDEO_QUALITY = MediaStore.EXTRA_VIDEO_QUALITY;
	/**
	 * Used to provide an URI where the captured data of any intent should be stored.
	 */
	String EXTRA_OUTPUT = MediaStore.EXTRA_OUTPUT;
	/**
	 * Set if the activity was closed by a zoom-out gesture.
	 */
	String EXTRA_EXIT_ON_ZOOM_OUT = "EXIT_ON_ZOOM_OUT";
	/**
	 * String extra of the {@link #ACTION_SCAN_BARCODE} intent result. Contains the extracted barcode value.
	 */
	String EXTRA_BARCODE_RESULT = "BARCODE_RESULT";
	/**
	 * String extra of the {@link #ACTION_SCAN_BARCODE} intent result. Contains the extracted barcode format.
	 */
	String EXTRA_BARCODE_FORMAT = "BARCODE_FORMAT";
	/**
	 * String array extra of the {@link #ACTION_SCAN_BARCODE} intent. Allows you to define what kind of barcode should be detected.
	 */
	String EXTRA_BARCODE_SCAN_FORMATS = "BARCODE_SCAN_FORMATS";
	/**
	 * Size limit extra of a {@link #ACTION_VIDEO_CAPTURE} intent.
	 */
	@Deprecated
	String EXTRA_SIZE_LIMIT = MediaStore.EXTRA_SIZE_LIMIT;
}
