/*
 * Tracks a USB video camera plugged into a mobile device: a USBMonitor, created and registered at
 * construction only on mobile devices, reports attach, connect and detach to the inner listener.
 * On attach the listener requests permission, skipping Tellatec and Vision AR glasses on Lollipop
 * or later. On connect it stores the control block, marks the camera connected and shows a toast.
 * On detach it clears the connected flag and, if setCallMadeWithOTG(true) was called beforehand,
 * posts one ErrorOnDevice event.
 */
package com.ixbevo.remoteeye.integrations.otgCameras

import android.content.Context
import android.hardware.usb.UsbDevice
import android.view.SurfaceView
import android.widget.Toast

import com.serenegiant.usb.USBMonitor
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.events.ErrorOnDevice

import org.greenrobot.eventbus.EventBus

class OtgCamera(val context: Context, val mainActivity: MainActivity) {

    /**
     * Left uninitialised on non-mobile devices, so any access there throws.
     */
    lateinit var mUSBMonitor: USBMonitor
    @get:JvmName("getUVCCameraView")
    val uvcCameraView: SurfaceView = mainActivity.findViewById(R.id.otg_camera_surface_view)
    private val cameraAttached = context.getString(R.string.otgCameraAttached)
    private val cameraDetached = context.getString(R.string.otgCameraDetached)
    private val visionArGlassName = context.getString(R.string.visionArGlassName)
    private val mOnDeviceConnectListener = MyDeviceConnectListener()
    private var connected = false
    private var callMadeWithOTG = false

    /**
     * Kept after a detach, so isConnected tells whether it still belongs to an attached camera.
     */
    var usbControlBlock: USBMonitor.UsbControlBlock? = null
        private set
    val isConnected get() = connected

    init {
        if (DeviceInformation.isMobile()) {
            mUSBMonitor = USBMonitor(context, mOnDeviceConnectListener)
            mUSBMonitor.register()
        }
    }

    fun setCallMadeWithOTG(madeWithOTG: Boolean) {
        callMadeWithOTG = madeWithOTG
    }

    // Tellatec glasses and the Vision AR glass are not treated as OTG cameras
    private fun isOTGDevice(usbDevice: UsbDevice): Boolean {
        // A null manufacturer name only skips the Tellatec check. The product name must match
        // exactly, including case.
        return !(usbDevice.manufacturerName != null && usbDevice.manufacturerName!!.contains("Tellatec") || (usbDevice.productName == visionArGlassName))
    }

    inner class MyDeviceConnectListener : USBMonitor.OnDeviceConnectListener {


        override fun onAttach(device: UsbDevice) {

            // UsbDevice names are only available from Lollipop, so older versions request
            // permission for every attached device.
            if (DeviceInformation.isVersionLollipopOrGreater()) {
                if (isOTGDevice(device)) {
                    mUSBMonitor.requestPermission(device)
                }
            } else {
                mUSBMonitor.requestPermission(device)
            }

        }

        override fun onConnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock, createNew: Boolean) {
            usbControlBlock = ctrlBlock
            connected = true
            Toast.makeText(context, cameraAttached, Toast.LENGTH_SHORT).show()
        }

        override fun onDisconnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock) {}

        override fun onDettach(device: UsbDevice) {

            // Mirrors the attach filter, so detaching glasses leaves the camera state and the call
            // untouched.
            if (DeviceInformation.isVersionLollipopOrGreater() && !isOTGDevice(device)) {
                return
            }

            if (connected) {
                Toast.makeText(context, cameraDetached, Toast.LENGTH_SHORT).show()
                connected = false
            }

            // The flag is reset so a single detach reports the call error only once.
            if (callMadeWithOTG) {
                EventBus.getDefault().post(ErrorOnDevice(cameraDetached, 1))
                callMadeWithOTG = false
            }
        }

        override fun onCancel(device: UsbDevice) {}
    }
}
