/*
 * Abstract camera2-style manager whose instance comes from CameraManagerImpl for the given
 * context; callers list camera ids, read characteristics, open cameras and set the torch, and
 * register availability, torch and headset callbacks, each with a matching unregister method that
 * takes only the callback.
 */
package com.tellatec.smartglass.support.camera2;

import android.content.Context;
import android.os.Handler;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.support.camera2.internal.impl.CameraManagerImpl;

/**
 * One camera2-style manager over the phone's cameras and the cameras of connected headsets. A
 * null handler means the calling thread's looper.
 */
@Deprecated
public abstract class CameraManager {

    /**
     * Each call delegates to CameraManagerImpl.getInstance with the same context.
     */
    public static CameraManager getInstance(Context context) {
        return CameraManagerImpl.getInstance(context);
    }

    public abstract String[] getCameraIdList() throws CameraAccessException;

    public abstract void registerAvailabilityCallback(AvailabilityCallback callback, Handler handler);

    public abstract void unregisterAvailabilityCallback(AvailabilityCallback callback);

    public abstract void registerTorchCallback(TorchCallback callback, Handler handler);

    public abstract void unregisterTorchCallback(TorchCallback callback);

    public abstract void registerHeadsetCallback(HeadsetCallback callback, Handler handler);

    public abstract void unregisterHeadsetCallback(HeadsetCallback callback);

    public abstract CameraCharacteristics getCameraCharacteristics(String cameraId)
            throws CameraAccessException;

    /**
     * The opened device is not returned; it reaches the caller through
     * CameraDevice.StateCallback.onOpened.
     */
    public abstract void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
            throws CameraAccessException;

    public abstract void setTorchMode(String cameraId, boolean enabled) throws CameraAccessException;

    /**
     * Both methods are empty by default, so a subclass overrides only the events it needs.
     */
    public abstract static class AvailabilityCallback {
        public void onCameraAvailable(String cameraId) {
        }

        public void onCameraUnavailable(String cameraId) {
        }
    }

    /**
     * Empty by default, like AvailabilityCallback.
     */
    public abstract static class TorchCallback {
        public void onTorchModeUnavailable(String cameraId) {
        }

        public void onTorchModeChanged(String cameraId, boolean enabled) {
        }
    }

    /**
     * State of the headset service and the headsets whose cameras join the id list.
     */
    public abstract static class HeadsetCallback {
        /**
         * All four methods are empty by default; the binding and Headset objects are types of the
         * core API.
         */
        public void onTellatecServiceInitialized(TellatecBinding binding) {
        }

        public void onTellatecServiceError(int error) {
        }

        public void onHeadsetConnected(Headset headset) {
        }

        public void onHeadsetDisconnected(Headset headset) {
        }
    }
}
