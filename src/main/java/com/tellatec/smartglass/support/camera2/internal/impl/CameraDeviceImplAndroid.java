/*
 * Opens a framework camera in the constructor and adapts it to the compatibility CameraDevice. The
 * framework's open callback stores the framework device, which request and session methods reach
 * through device(); before that, or after close(), they throw IllegalStateException. Sessions are
 * CameraCaptureSessionImplAndroid objects whose framework callback is handed to the framework, so
 * the caller gets a session only through its StateCallback. handlerOrCurrent is shared with the
 * session class to give a null handler the calling thread's looper.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;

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
 * A phone camera, opened through the framework as soon as this object is built. The framework
 * reports the camera's availability and torch changes to CameraManagerImpl itself.
 */
final class CameraDeviceImplAndroid extends CameraDevice {
    private final String mId;
    private final CameraCharacteristics mChars;
    /**
     * Set once the framework reports the camera open; volatile because that happens on the handler
     * thread.
     */
    private volatile android.hardware.camera2.CameraDevice mDevice;
    /**
     * Written by close() from any thread; together with mDevice it settles a close that races a
     * late open.
     */
    private volatile boolean mClosed;

    CameraDeviceImplAndroid(CameraManagerImpl manager, android.hardware.camera2.CameraManager managerAndroid,
                            String cameraId, final StateCallback callback, Handler handler,
                            CameraCharacteristics characteristics) throws CameraAccessException {
        if (callback == null)
            throw new IllegalArgumentException("'callback' may not be 'null'.");
        mId = cameraId;
        mChars = characteristics;
        try {
            // The handler goes to openCamera as given, and a framework CameraAccessException from
            // it becomes the compatibility type.
            managerAndroid.openCamera(cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull android.hardware.camera2.CameraDevice camera) {
                    // mDevice is stored before mClosed is read, while close() writes mClosed
                    // before reading mDevice. At least one side therefore sees the other, so a
                    // camera that finishes opening after close() is never left open, and the
                    // caller gets no onOpened.
                    mDevice = camera;
                    // close() may have come before the framework finished opening.
                    if (mClosed)
                        camera.close();
                    else
                        callback.onOpened(CameraDeviceImplAndroid.this);
                }

                @Override
                public void onClosed(@NonNull android.hardware.camera2.CameraDevice camera) {
                    callback.onClosed(CameraDeviceImplAndroid.this);
                }

                @Override
                public void onDisconnected(@NonNull android.hardware.camera2.CameraDevice camera) {
                    callback.onDisconnected(CameraDeviceImplAndroid.this);
                }

                @Override
                public void onError(@NonNull android.hardware.camera2.CameraDevice camera, int error) {
                    callback.onError(CameraDeviceImplAndroid.this, error);
                }
            }, handler);
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new CameraAccessException(e);
        }
    }

    /**
     * Like the framework, a null handler means the calling thread's looper; it is resolved here
     * so that every framework call gets one.
     */
    static Handler handlerOrCurrent(Handler handler) {
        if (handler != null)
            return handler;
        // Example: called on the main thread with null, this returns a Handler on the main looper;
        // on a plain worker thread without a Looper it throws IllegalArgumentException.
        Looper looper = Looper.myLooper();
        if (looper == null)
            throw new IllegalArgumentException("Couldn't get handler for the current thread.");
        return new Handler(looper);
    }

    private android.hardware.camera2.CameraDevice device() {
        // Read once into a local so the null check and the returned value refer to the same
        // device.
        android.hardware.camera2.CameraDevice device = mDevice;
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
        try {
            // The builder gets the framework's template request along with this device's
            // compatibility characteristics.
            return new CaptureRequestImplAndroid.Builder(device().createCaptureRequest(templateType), mChars);
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new CameraAccessException(e);
        }
    }

    @Override
    public void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                     Handler handler) throws CameraAccessException {
        // Built before device() is checked, so a null callback fails with IllegalArgumentException
        // even on a closed camera. The object is not returned; it reaches the caller through
        // onConfigured or onConfigureFailed.
        CameraCaptureSessionImplAndroid session = new CameraCaptureSessionImplAndroid(this, callback);
        try {
            device().createCaptureSession(outputs, session.mStateCallbackAndroid, handlerOrCurrent(handler));
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new CameraAccessException(e);
        }
    }

    @Override
    public void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
                                                           CameraCaptureSession.StateCallback callback,
                                                           Handler handler) throws CameraAccessException {
        // Every entry must be an OutputConfigurationImpl; any other kind fails with
        // ClassCastException before the device state is checked.
        List<android.hardware.camera2.params.OutputConfiguration> configs = new ArrayList<>();
        for (OutputConfiguration output : outputs)
            configs.add(((OutputConfigurationImpl) output).toAndroid());
        CameraCaptureSessionImplAndroid session = new CameraCaptureSessionImplAndroid(this, callback);
        try {
            device().createCaptureSessionByOutputConfigurations(configs, session.mStateCallbackAndroid,
                    handlerOrCurrent(handler));
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new CameraAccessException(e);
        }
    }

    @Override
    public void close() {
        // Closing before the open completes finds mDevice null, and the framework device is then
        // closed in onOpened. mDevice is never cleared, and mClosed keeps device() refusing calls.
        mClosed = true;
        android.hardware.camera2.CameraDevice device = mDevice;
        if (device != null)
            device.close();
    }
}
