/*
 * Hides the main screen's expert-link button when the company name is danobat, in any case.
 */
package com.ixbevo.remoteeye.integrations.danobat

import com.ixbevo.remoteeye.ui.MainScreenUI

class DanobatIntegration(companyName: String) {
    init {
        if (companyName.equals("danobat", ignoreCase = true)) {
            MainScreenUI.showBtnLinkExpert = false
        }
    }
}
