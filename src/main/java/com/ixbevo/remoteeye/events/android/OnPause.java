/*
 * Holds one Activity, fixed at construction and read back through the getter.
 */
package com.ixbevo.remoteeye.events.android;

import android.app.Activity;

public class OnPause {
    private final Activity activity;

    public OnPause(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
