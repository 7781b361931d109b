package com.tellatec.smartglass.core;

import android.view.MotionEvent;

/**
 * Gesture codes run from 0 to 10. Code 3 belongs to the private, deprecated swipe-up constant, so
 * the public codes jump from SWIPE_BACKWARD (2) to SWIPE_DOWN (4). GESTURE_TAP_UNCONFIRMED (10) is
 * a separate code from GESTURE_TAP (5).
 */
public abstract class TouchEvent {
	/**
	 * No navigation gesture
	 */
	public static final int GESTURE_NONE = 0;
	/**
	 * Swipe to the right
	 */
	public static final int GESTURE_SWIPE_FORWARD = 1;
	/**
	 * Swipe to the left
	 */
	public static final int GESTURE_SWIPE_BACKWARD = 2;
	/**
	 * Swipe upwards
	 */
	@Deprecated
	private static final int GESTURE_SWIPE_UP = 3;
	/**
	 * Swipe downwards
	 */
	public static final int GESTURE_SWIPE_DOWN = 4;
	/**
	 * Regular tap
	 */
	public static final int GESTURE_TAP = 5;
	/**
	 * Double tap
	 */
	public static final int GESTURE_DOUBLE_TAP = 6;
	/**
	 * Long tap (tap and hold)
	 */
	public static final int GESTURE_LONG_TAP = 7;
	/**
	 * Enter an element or open a submenu.
	 */
	public static final int GESTURE_ENTER = 8;
	/**
	 * Exit an element or close a submenu.
	 */
	public static final int GESTURE_EXIT = 9;
	/**
	 * Still unconfirmed regular tap.
	 */
	public static final int GESTURE_TAP_UNCONFIRMED = 10;

	/**
	 * Returns the motion info related to this touch event.
	 *
	 * @return The low level {@link MotionEvent}.
	 */
	public abstract MotionEvent getMotionEvent();

	/**
	 * Returns the currently active navigation gesture
	 *
	 * @return One of the GESTURE_* codes.
	 */
	public abstract int getGestureCode();

	/**
	 * Called on the handler given to registerTouchEventCallback.
	 */
	public interface Callback {
		void onTouchEvent(TouchEvent event);
	}
}
