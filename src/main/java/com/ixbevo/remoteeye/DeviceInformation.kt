/*
 * Detects which smart-glass model or connected partner camera the app runs on, using the Build
 * manufacturer and model strings and the PartnerIntegrator connection state, and derives
 * per-device settings from that. The settings include resolution, zoom levels, picture quality,
 * orientation, feature flags and a JSON device config. Detection is re-evaluated on each call, so
 * Tellatec and OTG answers follow the current connection. init must run before UID or
 * SERIAL_NUMBER are read, since both stay null until then. Two preferences are read from the same
 * "devicePreferences" file and keys that DevicePreferences writes.
 */
package com.ixbevo.remoteeye

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.core.util.Pair

import com.ixbevo.remoteeye.integrations.PartnerIntegrator
import com.ixbevo.remoteeye.video.CallResolution

import org.json.JSONObject
import org.otwebrtc.ContextUtils

object DeviceInformation {



    /**
     * Numeric device codes, starting at 2, that getDeviceType reports as decimal strings.
     */
    private const val UNKNOWN = 2
    private const val VUZIX = 3
    private const val VUZIX_BLADE = 4
    private const val VUZIX_M400 = 5
    private const val VUZIX_M300ORM3000 = 6
    private const val MOVERIO = 7
    private const val MADGAZE = 8
    private const val REALWEAR = 9
    private const val GOOGLE_GLASS = 10
    private const val TELLATEC = 11
    private const val OTG_CAMERA = 12

    /**
     * Set by init. UID holds ANDROID_ID, and SERIAL_NUMBER ends as a serial or an empty string.
     */
    var UID: String? = null
    var SERIAL_NUMBER: String? = null
    var EMAIL: String? = null

    /**
     * Fixed size pairs returned by getResolution. M400 and the base Vuzix share the same values.
     */
    private val vuzixResolution = Pair(640, 360)
    private val vuzixM400Resolution = Pair(640, 360)
    private val vuzixBladeResolution = Pair(400, 400)
    private val madgaze5xResolution = Pair(800, 480)
    private val moverioResolution = Pair(1280, 720)
    private val ODGResolution = Pair(1280, 720)
    private val realWearResolution = Pair(854, 480)
    private val ora2Resolution = Pair(800, 480)

    /**
     * Matching is case-sensitive substring search. Any "vuzix" device except Blade passes here,
     * including M400 and M300.
     */
    fun isVuzix() = Build.MANUFACTURER.contains("vuzix") && !Build.MODEL.contains(
        "Blade"
    )

    fun isVuzixBlade() =
        Build.MANUFACTURER.contains("vuzix") && Build.MODEL.contains("Blade")

    fun isVuzixM400() =
        Build.MANUFACTURER.contains("vuzix") && Build.MODEL.contains("Vuzix M400")

    fun isVuzixM300ORM3000() =
        Build.MANUFACTURER.contains("vuzix") && Build.MODEL.contains("M300")

    fun isMoverio() = Build.MANUFACTURER.contains("EPSON")

    private fun isMadGaze() = Build.MANUFACTURER.contains("alps") && Build.MODEL.contains("Gaze")

    fun isRealWear() = Build.MANUFACTURER.contains("RealWear")

    private fun isODG() = Build.MANUFACTURER.contains("Osterhout_Design_Group")

    private fun isOptinvent() = Build.MANUFACTURER.contains("chipsip")

    fun isGoogleGlass() = Build.MANUFACTURER.contains("Google") && Build.MODEL.contains("Glass")

    fun isTellatec() = PartnerIntegrator.tellatec.tellatecConnected()

    private fun isOtgCamera() = PartnerIntegrator.otgCamera.isConnected

    /**
     * Tellatec and OTG cameras are not counted here, so those setups are treated as mobile.
     */
    fun isSmartglass(): Boolean {
        // M400 and M300 are covered through isVuzix, which accepts every non-Blade Vuzix.
        return isMoverio() || isVuzix() || isVuzixM400() || isVuzixBlade() || isMadGaze() || isODG() || isRealWear() || isOptinvent() || isGoogleGlass()
    }

    fun isMobile(): Boolean {
        return !isSmartglass()
    }

    /**
     * Specific Vuzix models must be tested before isVuzix(), which would otherwise claim M400 and
     * M300. Tellatec and OTG results depend on the current connection, so the type can change at
     * runtime.
     */
    private fun getDeviceTypeCode(): Int {
        return when {
            isVuzixBlade() -> VUZIX_BLADE
            isVuzixM400() -> VUZIX_M400
            isVuzixM300ORM3000() -> VUZIX_M300ORM3000
            isVuzix() -> VUZIX
            isMoverio() -> MOVERIO
            isMadGaze() -> MADGAZE
            isRealWear() -> REALWEAR
            isGoogleGlass() -> GOOGLE_GLASS
            isTellatec() -> TELLATEC
            isOtgCamera() -> OTG_CAMERA
            else -> UNKNOWN
        }
    }

    /**
     * An M400 matches isVuzix before isVuzixM400, and both give 640x360. Unrecognised devices fall
     * back to the Moverio size.
     */
    fun getResolution(): Pair<Int, Int> {
        return when {
            isMoverio() -> moverioResolution
            isVuzix() -> vuzixResolution
            isVuzixM400() -> vuzixM400Resolution
            isVuzixBlade() -> vuzixBladeResolution
            isMadGaze() -> madgaze5xResolution
            isRealWear() -> realWearResolution
            isODG() -> ODGResolution
            isOptinvent() -> ora2Resolution
            else -> moverioResolution
        }
    }

    fun getZoomAdaptation(): Int {
        // Only Moverio and non-Blade Vuzix devices get 5. A Blade or any other device gets 1.
        return if (isVuzix() || isMoverio()) 5
        else 1
    }

    fun getZoomNumberOfLevels(callResolution: CallResolution): Int {
        // Tellatec wins over everything else and delegates to the integration for the given
        // resolution. OTG reports 0 levels, RealWear 5, and all others 6.
        return when {
            isTellatec() -> PartnerIntegrator.tellatec.getZoomNumberOfLevels(callResolution)
            isOtgCamera() -> 0
            isRealWear() -> 5
            else -> 6
        }
    }

    fun getCameraPictureQuality(): Int {
        return if (isOptinvent() || isMadGaze()) 50 else 80
    }

    fun getUidParams(): String? {
        return UID
    }

    fun getDeviceType(): String {
        // For example, an M400 gives code 5, which is returned as "5".
        return getDeviceTypeCode().toString()
    }


    fun init(activity: Activity) {
        UID = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        // Build.SERIAL is read directly only below API 26. From API 26 the serial needs
        // READ_PHONE_STATE via Build.getSerial.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { //Before Android 8
            SERIAL_NUMBER = Build.SERIAL
        } else {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                try {
                    SERIAL_NUMBER = Build.getSerial()
                } catch (e: SecurityException) {
                    // A denied serial read is stored as empty rather than propagating the
                    // exception.
                    SERIAL_NUMBER = ""
                }
            }
        }

        // Without the permission SERIAL_NUMBER keeps its earlier value, which is null on first
        // call. Null and "unknown" both become "", so callers see a non-null string.
        if (SERIAL_NUMBER == "unknown" || SERIAL_NUMBER == null) {
            SERIAL_NUMBER = ""
        }

    }

    fun getRealOrientation(orientation: Int): Int {
        // Orientation 3 always maps to 180. So do 0 on non-Blade Vuzix and 2 on RealWear. For
        // example, 2 on a Vuzix stays 2.
        if ((orientation == 0 && isVuzix()) || (orientation == 2 && isRealWear()) || (orientation == 3)) {
            return 180
        }
        return orientation
    }

    private fun hasFlashLight(): Boolean {
        return !isMoverio() && !isVuzixBlade() && !isOptinvent() && !isGoogleGlass()
    }

    private fun getProductName(): String {
        return Build.MANUFACTURER.toString() + " " + Build.MODEL.toString()
    }

    private fun isRemoteRecordingAllowed(): Boolean {
        // Reads the key DevicePreferences writes, with the same default of true when it has never
        // been set.
        return ContextUtils.getApplicationContext().getSharedPreferences("devicePreferences", Context.MODE_PRIVATE).getBoolean("allowRemoteRecording", true)
    }

    fun isSeeThroughModeTransparent(): Boolean {
        return ContextUtils.getApplicationContext().getSharedPreferences("devicePreferences", Context.MODE_PRIVATE).getBoolean("seeThroughModeTransparent", false)
    }

    fun getDeviceConfig(): String {
        // Serialises the capability flags into one JSON string. "downDocuments" carries
        // receivePDFDocuments, and the screenshot flag is always true.
        val result = JSONObject()
        result.put("name", getProductName())
        result.put("flashlight", hasFlashLight())
        result.put("allowRemoteRecording", isRemoteRecordingAllowed())
        result.put("showAutoFocusButton", showAutoFocusButton())
        result.put("showQualityButton", showQualityButton())
        result.put("downDocuments", receivePDFDocuments())
        result.put("screenshotProvidedByDevice", true)
        result.put("showHidePointerButton", showHidePointerButton())
        return result.toString()
    }

    private fun showAutoFocusButton(): Boolean {
        return isTellatec()
    }

    private fun showHidePointerButton(): Boolean {
        return false
    }

    private fun showQualityButton(): Boolean {
        // Tellatec, OTG and MadGaze setups hide the quality button, while only Tellatec shows the
        // autofocus button.
        return !(isTellatec() || isOtgCamera() || isMadGaze())
    }

    private fun receivePDFDocuments(): Boolean {
        return !(isGoogleGlass() || isMadGaze())
    }

    fun sendFiles(): Boolean {
        // Devices excluded here are a superset of those excluded from PDF download, adding Vuzix
        // Blade and OTG.
        return !(isVuzixBlade() ||  isGoogleGlass() || isOtgCamera() || isMadGaze())
    }

    fun isVersionLollipopOrGreater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    }

    fun canCallExperts(): Boolean {
        return !isMadGaze()
    }
}
