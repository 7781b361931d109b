/*
 * Turns a touch bag into a TouchEvent by reading, once at construction, a gesture code
 * (GESTURE_NONE when absent) and an optional MotionEvent. toString builds a debug label from the
 * gesture name and, when a motion is present, its coordinates.
 */
package com.tellatec.smartglass.core.internal;

import android.view.MotionEvent;

import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.internal.protocol.Bag;

class TouchEventImpl extends TouchEvent {
    private final int mGestureCode;
    private final MotionEvent mMotionEvent;

    TouchEventImpl(Bag data) {
        mGestureCode = data.get(Bag.Key.TOUCH_GESTURE, GESTURE_NONE);
        // Null when the bag has no motion; toString checks for this.
        mMotionEvent = data.get(Bag.Key.TOUCH_MOTION);
    }

    @Override
    public int getGestureCode() {
        return mGestureCode;
    }

    @Override
    public MotionEvent getMotionEvent() {
        return mMotionEvent;
    }

    @Override
    public String toString() {
        // A tap with motion at x 12.0, y 30.5 gives "TouchEvent:TAP(12.0,30.5)"; GESTURE_NONE
        // without motion gives just "TouchEvent".
        StringBuilder d = new StringBuilder("TouchEvent");
        switch (mGestureCode) {
            case GESTURE_NONE:
                break;
            case GESTURE_SWIPE_FORWARD:
                d.append(":SWIPE_FORWARD");
                break;
            case GESTURE_SWIPE_BACKWARD:
                d.append(":SWIPE_BACKWARD");
                break;
            case GESTURE_SWIPE_DOWN:
                d.append(":SWIPE_DOWN");
                break;
            case GESTURE_TAP:
                d.append(":TAP");
                break;
            case GESTURE_DOUBLE_TAP:
                d.append(":DOUBLE_TAP");
                break;
            case GESTURE_LONG_TAP:
                d.append(":LONG_TAP");
                break;
            case GESTURE_ENTER:
                d.append(":ENTER");
                break;
            case GESTURE_EXIT:
                d.append(":EXIT");
                break;
            case GESTURE_TAP_UNCONFIRMED:
                d.append(":TAP_UNCONFIRMED");
                break;
            default:
                // A code matched by no case above, say n, still shows its number as ":UNKNOWN:n".
                d.append(":UNKNOWN:").append(mGestureCode);
        }
        if (mMotionEvent != null) {
            d.append("(")
                    .append(mMotionEvent.getX())
                    .append(",")
                    .append(mMotionEvent.getY())
                    .append(")");
        }
        return d.toString();
    }
}
