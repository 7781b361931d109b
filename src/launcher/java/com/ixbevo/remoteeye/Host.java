package com.ixbevo.remoteeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric, shared by the launcher and the tests: what a phone running
 * the app has around it.
 */
public final class Host {
    public static final ComponentName HEADSET_SERVICE =
            new ComponentName("com.tellatec.smartglass.service", "com.tellatec.smartglass.service.TellatecService");

    private Host() {
    }

    /**
     * A phone with an id, a charged battery and no headset service installed. Robolectric starts
     * no content providers, so the host starts the manifest's lifecycle one.
     */
    public static void phone(Application app) {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.pointmedia.remotesupport.lifecycle-process");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12b4d678");
        shadowOf(app).declareComponentUnbindable(HEADSET_SERVICE);
        battery(app, 80);
        // The notification sound that a chat message plays.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app,
                Settings.System.DEFAULT_NOTIFICATION_URI), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
    }

    public static void battery(Application app, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }
}
