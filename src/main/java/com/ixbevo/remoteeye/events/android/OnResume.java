/*
 * Holds one Activity given at construction; no method here changes it afterwards.
 */
package com.ixbevo.remoteeye.events.android;

import android.app.Activity;

public class OnResume {
    private Activity activity;

    public OnResume(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
