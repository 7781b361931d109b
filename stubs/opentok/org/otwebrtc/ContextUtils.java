package org.otwebrtc;

import android.content.Context;

/**
 * Plain stand-in for the video SDK's ContextUtils: only the members this app calls. The stand-in
 * session and publisher builders hand it their context, as the SDK does when it starts.
 */
public class ContextUtils {

    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
