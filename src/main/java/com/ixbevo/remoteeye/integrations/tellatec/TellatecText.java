/*
 * Loads the headset and service error strings from the app resources once, at construction. It
 * then builds the message for a service error code from a general prefix and a code-specific
 * suffix.
 */
package com.ixbevo.remoteeye.integrations.tellatec;

import android.app.Activity;

import com.ixbevo.remoteeye.R;

class TellatecText {
    public String headsetDisconnected;
    public String msgError;
    public String msgError0;
    public String msgError1;
    public String msgError2;
    public String msgError3;
    public String msgError4;

    /**
     * Needs an Activity for its resources. The strings are fixed here, so a later language change
     * does not update them.
     */
    TellatecText(Activity activityContext) {
        headsetDisconnected = activityContext.getResources().getString(R.string.tellatec_headset_disconnected);
        msgError = activityContext.getResources().getString(R.string.tellatec_service_error);
        msgError0 = activityContext.getResources().getString(R.string.tellatec_service_error0);
        msgError2 = activityContext.getResources().getString(R.string.tellatec_service_error2);
        msgError3 = activityContext.getResources().getString(R.string.tellatec_service_error3);
        msgError4 = activityContext.getResources().getString(R.string.tellatec_service_error4);
    }

    /**
     * Codes 0, 2, 3 and 4 append their own text after the general message, separated by one space;
     * for example, 3 gives msgError, a space, then msgError3. Any other code, including 1 and
     * negative values, returns the general message alone.
     */
    String getErrorText(int errorFlags) {
        switch (errorFlags) {
            case 0: {
                return msgError + " " + msgError0;
            }
            case 2: {
                return msgError + " " + msgError2;
            }
            case 3: {
                return msgError + " " + msgError3;
            }
            case 4: {
                return msgError + " " + msgError4;
            }
            default:
                return msgError;
        }
    }
}
