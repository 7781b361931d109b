/*
 * Sizes and shows the expert-contact text for the device and language as soon as it is
 * constructed. Later calls toggle the linked-experts tip or restyle a given view as bold white
 * text. Construct it only after the activity's content view is set, because init already looks up
 * a view with findViewById.
 */
package com.ixbevo.remoteeye.ui

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.R

class TextViewsUI(private val mainActivity: Activity) {

    init {
        // The "Expert will contact you" text size depends on the device language
        val locale = mainActivity.getResources().getConfiguration().locale
        val lang = locale.getLanguage();
        fixTextExpertContact(lang);
    }

    private fun fixTextExpertContact(lang : String) {
        // Sizes are in dp; for example "de" gives 16 and an unlisted language such as "fr" gives
        // 19.
        val textSize = when(lang) {
            "de" -> 16f
            "it" -> 20f
            "zh" -> 20f
            "ja" -> 18f
            else -> 19f
        }

        var textView : TextView

        var overridenTextSize = if (DeviceInformation.isMoverio()) { 24f } else { textSize }
        // Checked after the isMoverio() size, so when isRealWear() holds its 20 wins over both 24
        // and the language size.
        if (DeviceInformation.isRealWear()) {
            overridenTextSize = 20f
        }
        textView = mainActivity.findViewById(R.id.expert_will_contact_you)
        // COMPLEX_UNIT_DIP scales with screen density but not with the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, overridenTextSize)
        // INVISIBLE keeps the view's layout space, so the surrounding layout does not shift.
        textView.visibility = if(DeviceInformation.isVuzixBlade()) View.INVISIBLE else View.VISIBLE
    }

    fun configureTextShowLinkedExperts(showTip: Boolean, showLinkedExpert: TextView) {
        // Only RealWear and Tellatec show the linked-experts text; on other devices neither view
        // is changed.
        if (!(DeviceInformation.isRealWear() || DeviceInformation.isTellatec())) return
        showLinkedExpert.visibility = View.VISIBLE

        if (showTip) {
            var tipTextView = mainActivity.findViewById<TextView>(R.id.tipExpertsList)
            tipTextView.visibility = View.VISIBLE
        }
    }

    fun showLinkedExpertsTellatecTip() {
        var tipTextView = mainActivity.findViewById<TextView>(R.id.tipExpertsList)
        tipTextView.visibility = View.VISIBLE
    }
    fun hideLinkedExpertsTellatecTip() {
        var tipTextView = mainActivity.findViewById<TextView>(R.id.tipExpertsList)
        tipTextView.visibility = View.INVISIBLE
    }

    fun setTellatecWhiteText(textView: TextView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            textView.setTextColor(mainActivity.resources.getColor(R.color.WHITE))
        else
            textView.setTextColor(ContextCompat.getColor(mainActivity, R.color.WHITE))
        // Passing the current typeface keeps its family and only adds bold.
        textView.setTypeface(textView.typeface, Typeface.BOLD)
    }
}
