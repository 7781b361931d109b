/*
 * Toggles see-through mode between default and transparent, keeps the choice in DevicePreferences,
 * and places the toggle button for either the main screen or a call. The init block converts dp
 * margins to pixels, draws the stored mode, wires the click, shows the button and moves it to the
 * main-screen position. A click redraws the button only when the preference setter returns true.
 * While streaming, transparent mode hides the surfaceView's first child and default mode shows it
 * again. Other code moves the button between the two positions through the two public placement
 * methods.
 */
package com.ixbevo.remoteeye.ui

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.DevicePreferences
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.fontawesome.FontManager

class BtnSeeThrough(private val mainActivity: MainActivity, private val devicePreferences: DevicePreferences) {
    private val btnPreference: TextView
    private val defaultModeIcon: String
    private val transparentModeIcon: String
    private val mainScreenMarginStartNormal: Int
    private val mainScreenMarginStartTransparent: Int
    private val mainScreenMarginBottomMoverio: Int
    private val mainScreenMarginBottomVuzixBlade: Int
    private val inCallMarginStartNormal: Int
    private val inCallMarginStartTransparent: Int
    private val inCallMarginBottomMoverio: Int
    private val inCallMarginBottomVuzixBlade: Int

    init {
        btnPreference = mainActivity.findViewById(R.id.btnSeeThroughModePreference)
        defaultModeIcon = mainActivity.getString(R.string.ic_seeThroughMode_default)
        transparentModeIcon = mainActivity.getString(R.string.ic_seeThroughMode_transparent)
        // dp to pixels, truncated. At density 1.5, 340 gives 510 px and 6 gives 9 px.
        mainScreenMarginStartNormal = (47 * mainActivity.resources.displayMetrics.density).toInt()
        mainScreenMarginStartTransparent = (45 * mainActivity.resources.displayMetrics.density).toInt()
        mainScreenMarginBottomMoverio = (340 * mainActivity.resources.displayMetrics.density).toInt()
        mainScreenMarginBottomVuzixBlade = (180 * mainActivity.resources.displayMetrics.density).toInt()
        inCallMarginStartNormal = (30 * mainActivity.resources.displayMetrics.density).toInt()
        inCallMarginStartTransparent = (28 * mainActivity.resources.displayMetrics.density).toInt()
        inCallMarginBottomMoverio = (80 * mainActivity.resources.displayMetrics.density).toInt()
        inCallMarginBottomVuzixBlade = (6 * mainActivity.resources.displayMetrics.density).toInt()
        // This step picks the margin according to isStreaming. The call at the end of init then
        // sets the start margin for the main-screen position anyway.
        if (devicePreferences.isSeeThroughModeTransparent()) {
            setTransparent()
        } else {
            setDefault()
        }
        btnPreference.setOnClickListener { changeSeeThroughModePreference() }
        btnPreference.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")
        btnPreference.visibility = View.VISIBLE
        setSeeThroughModeIconToMainScreenPosition()
    }

    /**
     * If the setter returns false, the icon, margin and stream visibility stay as they were.
     */
    private fun changeSeeThroughModePreference() {
        if (devicePreferences.isSeeThroughModeTransparent()) {
            if (devicePreferences.setSeeThroughModeDefault()) setDefault()
        } else {
            if (devicePreferences.setSeeThroughModeTransparent()) setTransparent()
        }
    }

    private fun setTransparent() {
        Log.i("#####", "Setting See Through Mode to 'transparent'...")
        val params = btnPreference.layoutParams as ViewGroup.MarginLayoutParams
        // While streaming the in-call margins apply, otherwise the main-screen ones. At density
        // 1.5 that is 42 px in a call and 67 px on the main screen.
        params.marginStart = if (mainActivity.isStreaming()) inCallMarginStartTransparent else mainScreenMarginStartTransparent
        btnPreference.layoutParams = params
        btnPreference.text = transparentModeIcon
        if (mainActivity.isStreaming()) {
            // The first child of surfaceView is treated as the remote stream. It stays hidden
            // until setDefault runs during a stream.
            val remoteStream = mainActivity.surfaceView.getChildAt(0)
            remoteStream.visibility = View.INVISIBLE
        }
    }

    private fun setDefault() {
        Log.i("#####", "Setting See Through Mode to 'default'...")
        val params = btnPreference.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = if (mainActivity.isStreaming()) inCallMarginStartNormal else mainScreenMarginStartNormal
        btnPreference.layoutParams = params
        btnPreference.text = defaultModeIcon
        if (mainActivity.isStreaming()) {
            val remoteStream = mainActivity.surfaceView.getChildAt(0)
            remoteStream.visibility = View.VISIBLE
        }
    }

    fun setSeeThroughModeIconToMainScreenPosition() {
        // Casts to RelativeLayout.LayoutParams, so the button's parent must be a RelativeLayout.
        // The toggle methods need only MarginLayoutParams.
        var params = btnPreference.layoutParams as RelativeLayout.LayoutParams
        params.marginStart = mainScreenMarginStartNormal
        if (DeviceInformation.isMoverio()) params.bottomMargin = mainScreenMarginBottomMoverio
        else params.bottomMargin = mainScreenMarginBottomVuzixBlade
        btnPreference.layoutParams = params

        // Second pass: it reads back the params just assigned and replaces the normal start margin
        // when the stored mode is transparent. Transparent ends at 45 dp and default at 47 dp. The
        // bottom margin is 340 dp on Moverio and 180 dp on every other device.
        params = btnPreference.layoutParams as RelativeLayout.LayoutParams
        if (devicePreferences.isSeeThroughModeTransparent()) params.marginStart = mainScreenMarginStartTransparent
        if (DeviceInformation.isMoverio()) params.bottomMargin = mainScreenMarginBottomMoverio
        else params.bottomMargin = mainScreenMarginBottomVuzixBlade
        btnPreference.layoutParams = params
    }

    /**
     * Same two-pass layout as the main-screen method, with call values. The start margin is 30 dp,
     * or 28 dp when transparent. The bottom margin is 80 dp on Moverio and 6 dp on every other
     * device.
     */
    fun setSeeThroughModeIconToInCallPosition() {
        var params = btnPreference.layoutParams as RelativeLayout.LayoutParams
        params.marginStart = inCallMarginStartNormal
        if (DeviceInformation.isMoverio()) params.bottomMargin = inCallMarginBottomMoverio
        else params.bottomMargin = inCallMarginBottomVuzixBlade
        btnPreference.layoutParams = params

        params = btnPreference.layoutParams as RelativeLayout.LayoutParams
        if (devicePreferences.isSeeThroughModeTransparent()) params.marginStart = inCallMarginStartTransparent
        if (DeviceInformation.isMoverio()) params.bottomMargin = inCallMarginBottomMoverio
        else params.bottomMargin = inCallMarginBottomVuzixBlade
        btnPreference.layoutParams = params
    }
}
