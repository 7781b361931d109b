/*
 * Stores the remote-recording and see-through-mode choices in the "devicePreferences"
 * SharedPreferences file that DeviceInformation also reads, and confirms each change with a toast.
 * A lock set by seeThroughModeButtonLock blocks see-through changes until
 * seeThroughModeButtonUnlock is called. While locked, each attempted change shows the reason
 * instead. On a Vuzix Blade that is streaming, locking and unlocking also toggle the visibility of
 * the first child of the activity's surfaceView.
 */
package com.ixbevo.remoteeye

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.Toast

class DevicePreferences(private val context: Context, private val activity: MainActivity) {

    private val PREFERENCES_FILENAME = "devicePreferences"
    private val PREFERENCES_REMOTE_RECORDING = "allowRemoteRecording"
    private val PREFERENCES_VIDEO_TRANSPARENT = "seeThroughModeTransparent"
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE)

    /**
     * Starts as an empty toast so the first cancel() has a target. Each message replaces it, so
     * showing a new one cancels the previous one.
     */
    private var toast: Toast = Toast.makeText(context, "", Toast.LENGTH_SHORT)
    private var seeThroughModeButtonLocked = false
    /**
     * Selects which lock message is shown. It is only read while the lock is set.
     */
    private var seeThroughModeButtonLockedBecauseRedDot = false


    fun isRemoteRecordingAllowed(): Boolean {
        // Writes the default on first read so the key exists for later readers.
        if (!preferences.contains(PREFERENCES_REMOTE_RECORDING)) {
            preferences.edit().putBoolean(PREFERENCES_REMOTE_RECORDING, true).apply()
        }
        return preferences.getBoolean(PREFERENCES_REMOTE_RECORDING, true)
    }

    fun allowRemoteRecording() {
        preferences.edit().putBoolean(PREFERENCES_REMOTE_RECORDING, true).apply()
        toast.cancel()
        toast = Toast.makeText(context, R.string.remoteRecordingOn, Toast.LENGTH_SHORT)
        toast.show()
    }

    fun disableRemoteRecording() {
        preferences.edit().putBoolean(PREFERENCES_REMOTE_RECORDING, false).apply()
        toast.cancel()
        toast = Toast.makeText(context, R.string.remoteRecordingOff, Toast.LENGTH_SHORT)
        toast.show()
    }

    fun isSeeThroughModeTransparent(): Boolean {
        if (!preferences.contains(PREFERENCES_VIDEO_TRANSPARENT)) {
            preferences.edit().putBoolean(PREFERENCES_VIDEO_TRANSPARENT, false).apply()
        }
        return preferences.getBoolean(PREFERENCES_VIDEO_TRANSPARENT, false)
    }

    fun setSeeThroughModeDefault(): Boolean {
        // When locked, nothing is written, a lock toast appears and false is returned.
        if (canChangeSeeThroughMode()) {
            preferences.edit().putBoolean(PREFERENCES_VIDEO_TRANSPARENT, false).apply()
            toast.cancel()
            toast = Toast.makeText(context, R.string.see_through_mode_default, Toast.LENGTH_SHORT)
            toast.show()
            return true
        }
        return false
    }

    fun setSeeThroughModeTransparent(): Boolean {
        if (canChangeSeeThroughMode()) {
            preferences.edit().putBoolean(PREFERENCES_VIDEO_TRANSPARENT, true).apply()
            toast.cancel()
            toast = Toast.makeText(context, R.string.see_through_mode_transparent, Toast.LENGTH_SHORT)
            toast.show()
            return true
        }
        return false
    }

    private fun canChangeSeeThroughMode(): Boolean {
        if (seeThroughModeButtonLocked) {
            toast.cancel()
            // The reason chosen by the last lock call picks the message: red dot, or screen/camera
            // sharing.
            toast = if (seeThroughModeButtonLockedBecauseRedDot)
                Toast.makeText(context, R.string.button_locked_reddot, Toast.LENGTH_SHORT)
            else
                Toast.makeText(context, R.string.button_locked_screenCamSharing, Toast.LENGTH_SHORT)
            toast.show()
            return false
        } else {
            return true
        }
    }

    fun seeThroughModeButtonLock(reasonRedDot: Boolean) {
        seeThroughModeButtonLocked = true
        seeThroughModeButtonLockedBecauseRedDot = reasonRedDot
        if (DeviceInformation.isVuzixBlade() && activity.isStreaming()) {
            // Locking makes the child visible regardless of the transparent preference.
            activity.surfaceView.getChildAt(0).visibility = View.VISIBLE
        }
    }

    fun seeThroughModeButtonUnlock() {
        seeThroughModeButtonLocked = false
        // Unlocking hides the child only if the transparent preference is set. The red-dot reason
        // is left as is and is replaced on the next lock.
        if (DeviceInformation.isVuzixBlade() && isSeeThroughModeTransparent() && activity.isStreaming()) {
            activity.surfaceView.getChildAt(0).visibility = View.INVISIBLE
        }
    }
}
