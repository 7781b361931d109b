/*
 * Clicks the remote recording button twice, checking that each click flips allowRemoteRecording in
 * the devicePreferences file, shows a toast and swaps the icon text. Then server pushes of
 * remoteRecording show and hide the recording outline and start and stop the dot's animation.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A13 remote recording: the stored preference and the outline while the expert records. */
public class RemoteRecordingTest extends AppTest {

    @Test
    public void preferenceTogglesAndRecordingShowsTheOutline() {
        TextView button = activity.findViewById(R.id.btnRemoteRecordingPreference);
        SharedPreferences preferences = activity.getSharedPreferences("devicePreferences", Context.MODE_PRIVATE);
        assertEquals(activity.getString(R.string.ic_remote_recording_allowed), button.getText().toString());
        button.performClick();
        // The default passed to getBoolean is the opposite of the expected value, so the check
        // fails if the click did not write the key.
        assertEquals(false, preferences.getBoolean("allowRemoteRecording", true));
        assertEquals(activity.getString(R.string.remoteRecordingOff), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.ic_remote_recording_deactivated), button.getText().toString());
        button.performClick();
        assertEquals(true, preferences.getBoolean("allowRemoteRecording", false));
        assertEquals(activity.getString(R.string.remoteRecordingOn), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.ic_remote_recording_allowed), button.getText().toString());

        View outline = activity.findViewById(R.id.remoteRecordingBox);
        View dot = activity.findViewById(R.id.remoteRecordingBlinkingDot);
        await("deviceconnected");
        server.push("remoteRecording", true);
        // The outline changes only after the pushed message is handled, so the test polls with
        // runUntil instead of asserting at once.
        runUntil(() -> outline.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // A non-null animation means the dot is blinking; once recording stops it must be cleared
        // to null, not merely hidden.
        assertNotNull(dot.getAnimation());
        server.push("remoteRecording", false);
        runUntil(() -> outline.getVisibility() == View.INVISIBLE);
        assertNull(dot.getAnimation());
    }
}
