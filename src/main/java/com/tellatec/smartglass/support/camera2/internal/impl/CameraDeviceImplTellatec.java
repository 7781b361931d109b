/*
 * Opens a headset camera through the core SDK in the constructor and adapts it to the
 * compatibility CameraDevice. The core listener stores the device and forwards events to the
 * caller. It also reports camera and torch updates for this id to CameraManagerImpl, with false on
 * open and true on close. Requests and sessions go through device(), which throws
 * IllegalStateException before open or after close. Sessions are CameraCaptureSessionImplTellatec
 * objects whose listener is handed to the core.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Handler;
import android.view.Surface;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.support.camera2.CameraAccessException;
import com.tellatec.smartglass.support.camera2.CameraCaptureSession;
import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CameraDevice;
import com.tellatec.smartglass.support.camera2.CaptureRequest;
import com.tellatec.smartglass.support.camera2.internal.impl.params.OutputConfigurationImpl;
import com.tellatec.smartglass.support.camera2.params.OutputConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A headset camera, opened through the core SDK as soon as this object is built. The headset
 * service reports no availability, so this device tells CameraManagerImpl when the camera is
 * taken and given back.
 */
final class CameraDeviceImplTellatec extends CameraDevice {
    private final String mId;
    private final CameraCharacteristics mChars;
    private volatile com.tellatec.smartglass.core.camera.CameraDevice mDevice;
    /**
     * Set by close() and also by the core's onClosed, so device() refuses calls once the core has
     * closed the camera on its own.
     */
    private volatile boolean mClosed;

    CameraDeviceImplTellatec(final CameraManagerImpl manager, Headset headset, final String cameraId,
                             final StateCallback callback, Handler handler,
                             CameraCharacteristics characteristics) {
        if (callback == null)
            throw new IllegalArgumentException("'callback' may not be 'null'.");
        mId = cameraId;
        mChars = characteristics;
        // The handler goes to the core as given; a null is not resolved here, unlike on the phone
        // side.
        headset.openCamera(cameraId, new com.tellatec.smartglass.core.camera.CameraDevice.Listener() {
            @Override
            public void onOpened(com.tellatec.smartglass.core.camera.CameraDevice cameraDevice) {
                mDevice = cameraDevice;
                // The manager hears false on every open, even one that close() is about to undo
                // below; the matching true updates come only from onClosed.
                manager.sendCameraUpdateFromCamera(cameraId, false);
                manager.sendTorchUpdateFromCamera(cameraId, false);
                // close() may have come before the service finished opening.
                if (mClosed)
                    cameraDevice.close();
                else
                    callback.onOpened(CameraDeviceImplTellatec.this);
            }

            // Disconnect and error change neither mClosed nor the manager's state; only onClosed
            // does.
            @Override
            public void onDisconnected(com.tellatec.smartglass.core.camera.CameraDevice cameraDevice) {
                callback.onDisconnected(CameraDeviceImplTellatec.this);
            }

            @Override
            public void onError(com.tellatec.smartglass.core.camera.CameraDevice cameraDevice, int error) {
                callback.onError(CameraDeviceImplTellatec.this, error);
            }

            @Override
            public void onClosed(com.tellatec.smartglass.core.camera.CameraDevice cameraDevice) {
                // Marked closed first, so device() already throws by the time the caller's
                // onClosed runs.
                mClosed = true;
                manager.sendCameraUpdateFromCamera(cameraId, true);
                manager.sendTorchUpdateFromCamera(cameraId, true);
                callback.onClosed(CameraDeviceImplTellatec.this);
            }
        }, handler);
    }

    private com.tellatec.smartglass.core.camera.CameraDevice device() {
        // Read once into a local so the check and the returned value refer to the same device.
        com.tellatec.smartglass.core.camera.CameraDevice device = mDevice;
        if (device == null || mClosed)
            throw new IllegalStateException("Camera " + mId + " is not open.");
        return device;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public CaptureRequest.Builder createCaptureRequest(int templateType) throws CameraAccessException {
        // No exception translation is done here, unlike the phone device.
        return new CaptureRequestImplTellatec.Builder(device().createCaptureRequest(templateType), mChars);
    }

    @Override
    public void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                     Handler handler) throws CameraAccessException {
        // Built first, so a null callback fails before the device state is checked; the handler
        // goes to the core as given.
        CameraCaptureSessionImplTellatec session = new CameraCaptureSessionImplTellatec(this, callback);
        device().createCaptureSession(outputs, session.mListenerTellatec, handler);
    }

    @Override
    public void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
                                                           CameraCaptureSession.StateCallback callback,
                                                           Handler handler) throws CameraAccessException {
        // Each configuration is handed the same list, and only that list of surfaces reaches
        // createCaptureSession, so nothing else from the configurations goes to the core. Entries
        // that are not OutputConfigurationImpl fail with ClassCastException.
        List<Surface> surfaces = new ArrayList<>();
        for (OutputConfiguration output : outputs)
            ((OutputConfigurationImpl) output).toTellatec(surfaces);
        createCaptureSession(surfaces, callback, handler);
    }

    @Override
    public void close() {
        // As on the phone side, mClosed is written before mDevice is read, so a close before the
        // open completes is carried out in onOpened.
        mClosed = true;
        com.tellatec.smartglass.core.camera.CameraDevice device = mDevice;
        if (device != null)
            device.close();
    }
}
