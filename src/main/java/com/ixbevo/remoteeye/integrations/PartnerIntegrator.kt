package com.ixbevo.remoteeye.integrations

import android.content.Context

import com.ixbevo.remoteeye.HubManager
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.integrations.danobat.DanobatIntegration
import com.ixbevo.remoteeye.integrations.fractalia.FractaliaIntegration
import com.ixbevo.remoteeye.integrations.tellatec.Tellatec
import com.ixbevo.remoteeye.integrations.otgCameras.OtgCamera

object PartnerIntegrator {

    /**
     * Assigned only by initialize(); reading it before then throws.
     */
    lateinit var tellatec: Tellatec
    lateinit var otgCamera: OtgCamera

    fun initialize(context: Context, mainActivity: MainActivity, hubManager: HubManager) {

        //Fractalia integration
        FractaliaIntegration.showDialog(context)

        //Danobat
        DanobatIntegration(context.getString(R.string.company_name))

        //Tellatec partner
        tellatec = Tellatec(mainActivity)

        otgCamera = OtgCamera(context, mainActivity)
    }

    fun destroy() {
        // Requires initialize() to have run on a mobile device, because only then are mUSBMonitor
        // and the headset's thread created.
        otgCamera.mUSBMonitor.destroy()
        tellatec.destroy()
    }

}
