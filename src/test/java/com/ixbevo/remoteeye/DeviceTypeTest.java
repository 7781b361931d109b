/*
 * Checks that the device type derived from the Android build's manufacturer and model changes the
 * main screen and the values DeviceInformation reports. One test sets the build values before the
 * activity starts and inspects labels and voice command descriptions. The other switches them row
 * by row in a table and reads the type, resolution width, zoom levels, flashlight, file sending
 * and mobile flag, then checks orientation, picture quality and calling rules for a few devices.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixbevo.remoteeye.video.CallResolution;

import org.json.JSONObject;
import org.junit.Test;
import org.otwebrtc.ContextUtils;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/** A25: the device type read from Build changes what the main screen offers and reports. */
public class DeviceTypeTest extends AppTest {

    /**
     * Runs before the activity is created, so a test whose name has the checked prefix gets a main
     * screen built for that manufacturer.
     */
    @Override
    protected void beforeStart() {
        super.beforeStart();
        if (name.getMethodName().startsWith("realWear")) ShadowBuild.setManufacturer("RealWear");
    }

    @Test
    public void realWearShowsLabelsAndSpokenCommands() {
        // The second argument of deviceconnected is the device type, here 9.
        List<Object> announced = await("deviceconnected");
        assertEquals("9", announced.get(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtMakeCall).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtUnlink).getVisibility());
        // The call button's content description joins the spoken command prefixes and the call
        // label with bars.
        assertEquals("hf_yes_number|hf_use_description|" + activity.getString(R.string.main_screen_call),
                activity.findViewById(R.id.btnMakeCall).getContentDescription());
    }

    @Test
    public void buildFieldsDecideTheDeviceRules() throws Exception {
        // manufacturer, model, type, width, zoom levels at HD, flashlight, sends files
        Object[][] devices = {
                {"vuzix", "Blade", "4", 400, 6, false, false},
                {"vuzix", "Vuzix M400", "5", 640, 6, true, true},
                {"vuzix", "M300", "6", 640, 6, true, true},
                {"vuzix", "M100", "3", 640, 6, true, true},
                {"EPSON", "BT-300", "7", 1280, 6, false, true},
                {"alps", "MadGaze X5", "8", 800, 6, true, false},
                {"RealWear", "HMT-1", "9", 854, 5, true, true},
                {"Google", "Glass EE2", "10", 1280, 6, false, false},
                {"Google", "Pixel 7", "2", 1280, 6, true, true}};
        // The video SDK sets this when a call starts; the device config is read in a call.
        ContextUtils.initialize(activity.getApplicationContext());
        // The build values change in place between rows, so the loop relies on DeviceInformation
        // reading them anew on each call; every assertion message names the row's device.
        for (Object[] d : devices) {
            ShadowBuild.setManufacturer((String) d[0]);
            ShadowBuild.setModel((String) d[1]);
            String device = d[0] + " " + d[1];
            assertEquals(device, d[2], DeviceInformation.INSTANCE.getDeviceType());
            assertEquals(device, d[3], DeviceInformation.INSTANCE.getResolution().first);
            assertEquals(device, d[4], DeviceInformation.INSTANCE.getZoomNumberOfLevels(CallResolution.HD));
            JSONObject config = new JSONObject(DeviceInformation.INSTANCE.getDeviceConfig());
            assertEquals(device, d[5], config.getBoolean("flashlight"));
            assertEquals(device, d[6], DeviceInformation.INSTANCE.sendFiles());
            // Only type 2 counts as mobile.
            assertEquals(device, d[2].equals("2"), DeviceInformation.INSTANCE.isMobile());
        }
        ShadowBuild.setManufacturer("vuzix");
        ShadowBuild.setModel("M100");
        // With the type 3 row's build values, orientations 0 and 3 map to 180 and 2 is kept, and
        // the zoom adaptation is 5.
        assertEquals(180, DeviceInformation.INSTANCE.getRealOrientation(0));
        assertEquals(2, DeviceInformation.INSTANCE.getRealOrientation(2));
        assertEquals(180, DeviceInformation.INSTANCE.getRealOrientation(3));
        assertEquals(5, DeviceInformation.INSTANCE.getZoomAdaptation());
        ShadowBuild.setManufacturer("RealWear");
        // With the type 9 manufacturer, 2 maps to 180 and 0 is kept, and the config leaves the
        // autofocus button off.
        assertEquals(180, DeviceInformation.INSTANCE.getRealOrientation(2));
        assertEquals(0, DeviceInformation.INSTANCE.getRealOrientation(0));
        assertFalse(DeviceInformation.INSTANCE.getDeviceConfig().contains("\"showAutoFocusButton\":true"));
        ShadowBuild.setManufacturer("alps");
        ShadowBuild.setModel("MadGaze X5");
        // The type 8 device uses picture quality 50, cannot call experts and counts as smart
        // glasses.
        assertEquals(50, DeviceInformation.INSTANCE.getCameraPictureQuality());
        assertFalse(DeviceInformation.INSTANCE.canCallExperts());
        assertTrue(DeviceInformation.INSTANCE.isSmartglass());
    }
}
