/*
 * Holds one shared constant string, TAG, for use across this package.
 */
package com.tellatec.smartglass.core.internal;

public class Utils {
    public static final String TAG = "TellatecApi";
}
