/*
 * Shows the battery level as a percentage and a FontAwesome battery glyph, refreshed from
 * ACTION_BATTERY_CHANGED broadcasts. The constructor looks up both views, builds the receiver and
 * registers it on the activity. It also arranges unregistering through Utils.onDestroy, so no
 * separate start or stop call is needed.
 */
package com.ixbevo.remoteeye.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.BatteryManager
import android.widget.TextView

import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.Utils
import com.ixbevo.remoteeye.fontawesome.FontManager

class BatteryStatus(mainActivity: MainActivity) {

    private val batteryStatusIcon: TextView
    private val batteryLevelBroadcastReceiver: BroadcastReceiver
    private val intentBattery: IntentFilter
    private val batteryPercentage: TextView

    /**
     * Class Constructor
     * @param mainActivity MainActivity Reference to mainActivity
     */
    init {
        this.batteryStatusIcon = mainActivity.findViewById(R.id.img_batteryStatus)
        this.intentBattery = IntentFilter()
        this.batteryPercentage = mainActivity.findViewById(R.id.txt_batteryPercentage)
        batteryStatusIcon
                .setTypeface(FontManager.getTypeface(mainActivity, FONTAWESOME))
        batteryPercentage.setTypeface(FontManager.getTypeface(mainActivity, FONTAWESOME))
        intentBattery.addAction(Intent.ACTION_BATTERY_CHANGED)

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registration delivers the current level
        // at once instead of waiting for the next change.
        batteryLevelBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // The colour is reset to white on every update, so red left over from a low
                // reading does not persist after charging.
                batteryStatusIcon.setTextColor(Color.WHITE)
                // The level is used directly as a percent, and a missing extra yields 0.
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                batteryPercentage.text = Integer.toString(level) + "%"
                // Ranges are checked top down and cover 15 to 100 without gaps. For example, 72
                // falls in 60–84 (three-quarter), 17 falls in 15–19 and is shown red, and anything
                // below 15 or above 100 reaches the empty branch.
                if (BATTERY_FULL <= level && BATTERY_FULL_MAX >= level) {
                    batteryStatusIcon.setText(mainActivity.getString(R.string.ic_battery_full))
                } else if (BATTERY_THREE_QUARTER <= level && BATTERY_THREE_QUARTER_MAX >= level) {
                    batteryStatusIcon.setText(mainActivity.getString(R.string.ic_battery_three_quarter))
                } else if (BATTERY_HALF <= level && BATTERY_HALF_MAX >= level) {
                    batteryStatusIcon.setText(mainActivity.getString(R.string.ic_battery_half))
                } else if (BATTERY_QUARTER <= level && BATTERY_QUARTER_MAX >= level) {
                    batteryStatusIcon.setText(mainActivity.getString(R.string.ic_battery_quarter))
                    batteryStatusIcon.setTextColor(Color.RED)
                } else {
                    batteryStatusIcon.setText(mainActivity.getString(R.string.ic_battery_empty))
                    batteryStatusIcon.setTextColor(Color.RED)
                }
            }
        }
        // register receiver
        mainActivity.registerReceiver(batteryLevelBroadcastReceiver, intentBattery)
        // Unregistering is tied to the activity's destroy, which pairs it with the
        // registerReceiver call above.
        Utils.onDestroy(mainActivity) { mainActivity.unregisterReceiver(batteryLevelBroadcastReceiver) }
    }

    companion object {
        private val FONTAWESOME = "FontAwesome/FontAwesome.ttf"

        private val BATTERY_FULL = 85
        private val BATTERY_FULL_MAX = 100

        private val BATTERY_THREE_QUARTER = 60
        private val BATTERY_THREE_QUARTER_MAX = 84

        private val BATTERY_HALF = 20
        private val BATTERY_HALF_MAX = 59

        private val BATTERY_QUARTER = 15
        private val BATTERY_QUARTER_MAX = 19
    }
}
