package com.ixbevo.remoteeye.ui

import android.view.View
import com.ixbevo.remoteeye.R

class GlassEE2Button {

    companion object {

        /**
         * Changing background of the button when it gets focus and when
         * it loses focus.
         * @param focus whether the view has focus
         */
        fun focusChangeListener(v: View, focus: Boolean) {
            // Used as a focus listener on Google Glass buttons. The focused view gets a
            // translucent white background, and otherwise black.
            if (focus) {
                v.setBackgroundResource(R.color.WHITE_A050)
            } else {
                v.setBackgroundResource(R.color.BLACK)
            }
        }
    }
}
