/*
 * Checks the main screen after start: the version label, the connected status, the battery
 * percentage and icon, and which phone buttons are shown, plus the toast after forty taps on the
 * version.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionStatusBatteryAndPhoneButtons() {
        assertEquals("v" + activity.getString(R.string.version), text(R.id.versionInfo));
        runUntil(() -> text(R.id.connectionStatus).equals(activity.getString(R.string.connected)));

        // The battery starts at 80%. A level of 17 from Host.battery updates both the percentage
        // and the icon after 50 ms of looper time.
        assertEquals("80%", text(R.id.txt_batteryPercentage));
        Host.battery(activity.getApplication(), 17);
        run(50);
        assertEquals("17%", text(R.id.txt_batteryPercentage));
        // At 17% the icon shows the quarter-battery glyph.
        assertEquals(activity.getString(R.string.ic_battery_quarter), text(R.id.img_batteryStatus));

        for (int id : new int[]{R.id.btnMakeCall, R.id.btnSendFiles, R.id.btnUnlink, R.id.btnRemoteRecordingPreference}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(activity.findViewById(R.id.btnMuteMicrophone).getVisibility() != View.VISIBLE);
    }

    @Test
    public void fortiethTapShowsTheEasterEgg() {
        View version = activity.findViewById(R.id.versionInfo);
        // Thirty-nine taps must show no toast; only the fortieth shows it.
        for (int i = 0; i < 39; i++) version.performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        version.performClick();
        assertEquals("That was a great, great day!", ShadowToast.getTextOfLatestToast());
    }
}
