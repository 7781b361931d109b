/*
 * Presents one camera manager over two sources, the Android framework cameras and the cameras of
 * connected Tellatec headsets, with every camera's state kept in mCameras by id. The constructor
 * seeds Android entries and registers framework listeners. The TellatecConnection callbacks add
 * and remove headset entries and move the service status from NOT_INITIALIZED to READY or to an
 * error code. Each register method replays current state to its new callback, and later changes
 * are sent by posting to each stored listener's Handler. getCameraCharacteristics, openCamera and
 * setTorchMode choose the backend from the entry's provider.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecManager;
import com.tellatec.smartglass.support.app.TellatecApp;
import com.tellatec.smartglass.support.camera2.CameraAccessException;
import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CameraDevice;
import com.tellatec.smartglass.support.camera2.CameraManager;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Singleton adapter that merges Android framework cameras and Tellatec headset cameras into one id
 * space. It keeps each camera's availability and torch state in mCameras and replays that state to
 * listeners. All shared maps and lists are guarded by mLock.
 */
public final class CameraManagerImpl extends CameraManager implements TellatecConnection {

    /**
     * Both states are negative, because onTellatecServiceError stores the service's error code in
     * the same field and registerHeadsetCallback treats any value of 0 or more as an error.
     */
    private static final int SERVICE_STATUS_NOT_INITIALIZED = -2;
    private static final int SERVICE_STATUS_READY = -1;

    /**
     * Created lazily inside the synchronized getInstance and never cleared, so the first context
     * wins.
     */
    private static CameraManagerImpl mInstance;

    /**
     * Later calls return the first instance and ignore ctx. A null ctx on the first call fails at
     * getApplicationContext, before the constructor's own null check is reached.
     */
    public static synchronized CameraManager getInstance(Context ctx) {
        if (mInstance == null)
            mInstance = new CameraManagerImpl(ctx.getApplicationContext());
        return mInstance;
    }

    private Context mContext;
    private android.hardware.camera2.CameraManager mManagerAndroid;
    private TellatecBinding mTellatecBinding;
    /**
     * Holds one of the two SERVICE_STATUS constants or, after onTellatecServiceError, the reported
     * error code itself.
     */
    private int mServiceStatus = SERVICE_STATUS_NOT_INITIALIZED;

    private final Object mLock = new Object();
    /**
     * Each listener map pairs a callback with the Handler its events are posted to. Registering
     * the same callback again replaces its Handler but does not replay state.
     */
    private Map<AvailabilityCallback, Handler> mAvailabilityListeners = new HashMap<>();
    private Map<TorchCallback, Handler> mTorchListeners = new HashMap<>();
    private Map<HeadsetCallback, Handler> mHeadsetListeners = new HashMap<>();
    /**
     * Keyed by camera id. A headset camera whose id equals an Android one replaces that entry.
     */
    private Map<String, CameraData> mCameras = new HashMap<>();
    /**
     * Connected headsets in connect order. They are replayed to new headset listeners and resent
     * as camera updates once the service becomes ready.
     */
    private List<Headset> mHeadsets = new ArrayList<>();

    /**
     * Single listener instances handed to the framework, so framework events update mCameras under
     * mLock.
     */
    private AvailabilityListener mAvailabilityListener = new AvailabilityListener();
    private TorchListener mTorchListener = new TorchListener();

    private CameraManagerImpl(Context ctx) {
        if (ctx == null)
            throw new IllegalArgumentException("'context' is 'null'");
        mContext = ctx;

        // If no camera service is returned, no Android entries exist and getCameraIdList returns
        // an empty array.
        mManagerAndroid = (android.hardware.camera2.CameraManager)
                ctx.getSystemService(Context.CAMERA_SERVICE);
        if (mManagerAndroid != null) {
            try {
                // Entries start with unknown availability and torch. The framework callbacks
                // registered below overwrite these as they report each camera.
                for (String id : mManagerAndroid.getCameraIdList()) {
                    CameraData data = new CameraData(id, ImplementationProvider.ANDROID);
                    data.available = CAMERA_UNKNOWN;
                    data.torch = TORCH_UNKNOWN;
                    mCameras.put(id, data);
                }

                // Framework events arrive on the main looper and take mLock, so they are
                // serialized with calls made from other threads.
                mManagerAndroid.registerAvailabilityCallback(mAvailabilityListener,
                        new Handler(mContext.getMainLooper()));
                // The torch callback exists only from API 23. On older devices Android cameras
                // keep TORCH_UNKNOWN here, and notifyTorchAvailable sends nothing for that state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mManagerAndroid.registerTorchCallback(mTorchListener,
                            new Handler(mContext.getMainLooper()));
                }
            } catch (android.hardware.camera2.CameraAccessException e) {
                // A failure here leaves no Android cameras in the map and no framework callbacks
                // registered. The Tellatec connection below is still set up.
                Log.e("TellatecCompatibility", "Failed to get initial list of cameras", e);
            }
        }

        // Reuses the connection managed by TellatecApp when it exists. Otherwise this object binds
        // to the service directly as the connection.
        if (TellatecApp.isInitialized()) {
            TellatecApp.registerConnectionListener(this, null);
        } else {
            TellatecManager.getInstance().bind(this, ctx, null);
        }
    }

    @Override
    public String[] getCameraIdList() throws CameraAccessException {
        // Built under mLock so headset entries cannot change during iteration. Tellatec ids are
        // added only when the framework manager exists, and they follow HashMap order rather than
        // connect order.
        List<String> ids = new ArrayList<>();
        synchronized (mLock) {
            if (mManagerAndroid != null) {
                try {
                    // Android ids come fresh from the framework and Tellatec ids come from the
                    // map, so Android ids always come first in the result.
                    Collections.addAll(ids, mManagerAndroid.getCameraIdList());
                } catch (android.hardware.camera2.CameraAccessException e) {
                    // Framework failures are rethrown as this layer's exception, wrapping the
                    // original.
                    throw new CameraAccessException(e);
                }
                for (CameraData data : mCameras.values()) {
                    if (data.provider == ImplementationProvider.TELLATEC) {
                        ids.add(data.id);
                    }
                }
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * notifyCameraAvailable treats only CAMERA_AVAILABLE as available, so CAMERA_UNKNOWN is
     * reported to listeners as unavailable.
     */
    private static final int CAMERA_UNKNOWN = 0;
    private static final int CAMERA_UNAVAILABLE = 1;
    private static final int CAMERA_AVAILABLE = 2;
    /**
     * The ordering matters: notifyTorchAvailable treats any value above TORCH_UNAVAILABLE (OFF 3,
     * ON 4) as a known torch mode and sends nothing for 0 or 1.
     */
    private static final int TORCH_UNKNOWN = 0;
    private static final int TORCH_NOTORCH = 1;
    private static final int TORCH_UNAVAILABLE = 2;
    private static final int TORCH_OFF = 3;
    private static final int TORCH_ON = 4;

    /**
     * Per-camera state. headset is set only for TELLATEC cameras.
     */
    private class CameraData {
        final String id;
        final ImplementationProvider provider;
        /**
         * available and torch hold the constants above. They are only read or written while mLock
         * is held.
         */
        int available;
        int torch;
        Headset headset;

        CameraData(String id, ImplementationProvider provider) {
            this.id = id;
            this.provider = provider;
            this.available = CAMERA_UNKNOWN;
            this.torch = TORCH_UNKNOWN;
            this.headset = null;
        }
    }

    // HANDLING: AVAILABILITY
    @Override
    public void registerAvailabilityCallback(AvailabilityCallback callback, Handler handler) {
        // A null handler means the caller's thread. A thread without a Looper cannot receive
        // posts, so the registration is refused.
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null)
                throw new IllegalArgumentException(
                        "Couldn't get handler for the current thread.");
            handler = new Handler(looper);
        }

        synchronized (mLock) {
            // put returns null only for a callback not yet registered, so state is replayed once
            // per new callback: one available or unavailable event for each known camera.
            if (mAvailabilityListeners.put(callback, handler) == null) {
                for (CameraData data : mCameras.values()) {
                    notifyCameraAvailable(callback, handler, data);
                }
            }
        }
    }

    @Override
    public void unregisterAvailabilityCallback(AvailabilityCallback callback) {
        synchronized (mLock) {
            // Runnables already posted to the callback's Handler still run after it is removed.
            mAvailabilityListeners.remove(callback);
        }
    }

    // HANDLING: TORCH MODE
    @Override
    public void registerTorchCallback(TorchCallback callback, Handler handler) {
        // Same Handler rule as registerAvailabilityCallback.
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null)
                throw new IllegalArgumentException(
                        "Couldn't get handler for the current thread.");
            handler = new Handler(looper);
        }

        synchronized (mLock) {
            // The replay sends onTorchModeChanged for OFF or ON, onTorchModeUnavailable for
            // UNAVAILABLE, and nothing for UNKNOWN or NOTORCH, so headset cameras created with
            // TORCH_NOTORCH produce no torch events here.
            if (mTorchListeners.put(callback, handler) == null) {
                for (CameraData data : mCameras.values()) {
                    notifyTorchAvailable(callback, handler, data);
                }
            }
        }
    }

    @Override
    public void unregisterTorchCallback(TorchCallback callback) {
        synchronized (mLock) {
            mTorchListeners.remove(callback);
        }
    }

    //HANDLING: HEADSETS
    @Override
    public void registerHeadsetCallback(final HeadsetCallback callback, Handler handler) {
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null)
                throw new IllegalArgumentException(
                        "Couldn't get handler for the current thread.");
            handler = new Handler(looper);
        }

        synchronized (mLock) {
            if (mHeadsetListeners.put(callback, handler) == null) {
                // The posted runnables read mTellatecBinding when they run, but the error as it
                // is when they are posted. While the status is NOT_INITIALIZED nothing is sent here;
                // onTellatecServiceInitialized or onTellatecServiceError informs the listener
                // later.
                if (mServiceStatus == SERVICE_STATUS_READY) {
                    // Inform about status
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTellatecServiceInitialized(mTellatecBinding);
                        }
                    });
                } else if (mServiceStatus >= 0) {
                    final int error = mServiceStatus;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTellatecServiceError(error);
                        }
                    });
                }

                // Connected headsets are replayed in connect order. They arrive after the status
                // event because both go through the same Handler queue, which runs posts in order.
                for (final Headset headset : mHeadsets) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onHeadsetConnected(headset);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void unregisterHeadsetCallback(HeadsetCallback callback) {
        synchronized (mLock) {
            mHeadsetListeners.remove(callback);
        }
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics(String cameraId) throws CameraAccessException {
        // openCamera calls this while already holding mLock. Java monitors are reentrant, so the
        // nested lock does not block.
        synchronized (mLock) {
            CameraData data = mCameras.get(cameraId);
            if (data == null)
                throw new IllegalArgumentException("No camera with id " + cameraId);

            // TELLATEC entries are created only in onHeadsetConnected, together with their
            // headset, so headset is set here.
            switch (data.provider) {
                case TELLATEC:
                    return new CameraCharacteristicsImplTellatec(
                            data.headset.getCameraCharacteristics(cameraId));
                case ANDROID:
                    try {
                        return new CameraCharacteristicsImplAndroid(
                                mManagerAndroid.getCameraCharacteristics(cameraId));
                    } catch (android.hardware.camera2.CameraAccessException e) {
                        throw new CameraAccessException(e);
                    }
            }
            // Reached only when the provider matches neither case, because both cases return or
            // throw.
            throw new ImplementationException("Unknown implementation provider.");
        }
    }

    @Override
    public void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
            throws CameraAccessException {
        synchronized (mLock) {
            CameraData data = mCameras.get(cameraId);
            if (data == null)
                throw new IllegalArgumentException("No camera with id " + cameraId);

            // The device wrapper gets this manager and the computed characteristics, and the
            // manager does not keep a reference to it. An unmatched provider creates no device.
            switch (data.provider) {
                case TELLATEC:
                    if (data.headset == null)
                        throw new ImplementationException("Found Tellatec camera with unknown headset.");
                    new CameraDeviceImplTellatec(this, data.headset, cameraId, callback, handler,
                            getCameraCharacteristics(cameraId));
                    break;
                case ANDROID:
                    new CameraDeviceImplAndroid(this, mManagerAndroid, cameraId, callback, handler,
                            getCameraCharacteristics(cameraId));
                    break;
            }
        }
    }

    @Override
    public void setTorchMode(String cameraId, boolean enabled) throws CameraAccessException {
        synchronized (mLock) {
            CameraData data = mCameras.get(cameraId);
            if (data == null)
                throw new IllegalArgumentException("No camera with id " + cameraId);

            switch (data.provider) {
                // Torch changes are always rejected for Tellatec cameras, which are created with
                // TORCH_NOTORCH.
                case TELLATEC:
                    throw new CameraAccessException(CameraAccessException.UNSUPPORTED_OPERATION,
                            "Tellatec camera doesn't support changing torch mode directly.");
                case ANDROID:
                    try {
                        // mCameras is not updated here. The framework's torch callback reports the
                        // resulting state to TorchListener.
                        mManagerAndroid.setTorchMode(cameraId, enabled);
                    } catch (android.hardware.camera2.CameraAccessException e) {
                        throw new CameraAccessException(e);
                    }
                    break;
                default:
                    throw new ImplementationException("Unknown implementation provider.");
            }
        }
    }

    // MISC METHODS
    private void notifyCameraAvailable(final AvailabilityCallback callback,
                                       Handler handler, final CameraData data) {
        // Only CAMERA_AVAILABLE posts onCameraAvailable. UNKNOWN and UNAVAILABLE both post
        // onCameraUnavailable.
        if (data.available == CAMERA_AVAILABLE) {
            // The runnable reads only the final id, so later state changes do not alter the event.
            // The choice of event is made now, at call time.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCameraAvailable(data.id);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCameraUnavailable(data.id);
                }
            });
        }
    }

    private void notifyTorchAvailable(final TorchCallback callback,
                                      Handler handler, final CameraData data) {
        // Example: TORCH_ON (4) posts onTorchModeChanged(id, true), TORCH_OFF (3) posts false,
        // TORCH_UNAVAILABLE (2) posts onTorchModeUnavailable, and 0 or 1 post nothing.
        if (data.torch > TORCH_UNAVAILABLE) {
            // enabled is computed before posting, so the event reflects the state at call time
            // rather than at run time.
            final boolean enabled = data.torch == TORCH_ON;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onTorchModeChanged(data.id, enabled);
                }
            });
        } else if (data.torch == TORCH_UNAVAILABLE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onTorchModeUnavailable(data.id);
                }
            });
        }
    }

    /**
     * Callers hold mLock, which keeps the listener map stable while it is iterated.
     */
    private void sendCameraUpdate(CameraData data) {
        for (Entry<AvailabilityCallback, Handler> e : mAvailabilityListeners.entrySet()) {
            notifyCameraAvailable(e.getKey(), e.getValue(), data);
        }
    }

    private void sendTorchUpdate(CameraData data) {
        for (Entry<TorchCallback, Handler> e : mTorchListeners.entrySet()) {
            notifyTorchAvailable(e.getKey(), e.getValue(), data);
        }
    }

    /**
     * Package-level entry point that lets other classes in this package feed state into mCameras.
     * Ids not in the map are ignored.
     */
    void sendTorchUpdateFromCamera(String id, boolean available) {
        CameraData data;
        synchronized (mLock) {
            data = mCameras.get(id);
            if (data == null)
                return;
            // A camera without a torch stays TORCH_NOTORCH. Otherwise available maps to TORCH_OFF
            // and unavailable to TORCH_UNAVAILABLE, so this path never records TORCH_ON.
            if (data.torch == TORCH_NOTORCH)
                data.torch = TORCH_NOTORCH;
            else
                data.torch = available ? TORCH_OFF : TORCH_UNAVAILABLE;
            sendTorchUpdate(data);
        }
    }

    void sendCameraUpdateFromCamera(String id, boolean available) {
        CameraData data;
        synchronized (mLock) {
            data = mCameras.get(id);
            if (data == null)
                return;
            // Overwrites the stored availability and resends it to every availability listener.
            // Ids not in the map are ignored.
            data.available = available ? CAMERA_AVAILABLE : CAMERA_UNAVAILABLE;
            sendCameraUpdate(data);
        }
    }

    /**
     * Caller holds mLock. On connect the stored states are resent unchanged. On disconnect each
     * camera becomes unavailable and a torch-capable one becomes TORCH_UNAVAILABLE; for example, a
     * headset camera (AVAILABLE, NOTORCH) sends onCameraUnavailable and no torch event.
     */
    private void sendHeadsetUpdate(Headset headset, boolean connected) {
        for (String id : headset.getCameraIdList()) {
            CameraData data = mCameras.get(id);
            if (data == null)
                return;
            data.available = connected ? data.available : CAMERA_UNAVAILABLE;
            data.torch = connected ? data.torch :
                    (data.torch == TORCH_NOTORCH ? TORCH_NOTORCH : TORCH_UNAVAILABLE);
            sendCameraUpdate(data);
            sendTorchUpdate(data);
        }
    }

    // INTERNAL: ANDROID CAMERA CALLBACKS
    private class AvailabilityListener extends
            android.hardware.camera2.CameraManager.AvailabilityCallback {

        @Override
        public void onCameraAvailable(String cameraId) {
            synchronized (mLock) {
                CameraData data = mCameras.get(cameraId);
                // Ids the framework reports after construction are added as ANDROID entries with
                // unknown torch state.
                if (data == null) {
                    Log.d("TellatecCompatibility", "Found completely new camera with id " +
                            cameraId);
                    data = new CameraData(cameraId, ImplementationProvider.ANDROID);
                    data.torch = TORCH_UNKNOWN;
                    mCameras.put(cameraId, data);
                }
                // Set after the lookup, so an entry already in the map keeps its provider and only
                // its availability changes.
                data.available = CAMERA_AVAILABLE;
                sendCameraUpdate(data);
            }
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            synchronized (mLock) {
                CameraData data = mCameras.get(cameraId);
                // Same late-discovery handling as onCameraAvailable, but the entry is marked
                // unavailable.
                if (data == null) {
                    Log.d("TellatecCompatibility", "Found completely new camera with id " +
                            cameraId);
                    data = new CameraData(cameraId, ImplementationProvider.ANDROID);
                    data.torch = TORCH_UNKNOWN;
                    mCameras.put(cameraId, data);
                }
                data.available = CAMERA_UNAVAILABLE;
                sendCameraUpdate(data);
            }
        }
    }

    private class TorchListener extends
            android.hardware.camera2.CameraManager.TorchCallback {

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            synchronized (mLock) {
                CameraData data = mCameras.get(cameraId);
                // Cameras first seen through a torch event start with unknown availability, which
                // availability listeners receive as unavailable until a framework availability
                // event arrives.
                if (data == null) {
                    Log.d("TellatecCompatibility", "Found completely new camera with id " +
                            cameraId);
                    data = new CameraData(cameraId, ImplementationProvider.ANDROID);
                    data.available = CAMERA_UNKNOWN;
                    mCameras.put(cameraId, data);
                }
                data.torch = TORCH_UNAVAILABLE;
                sendTorchUpdate(data);
            }
        }

        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            synchronized (mLock) {
                CameraData data = mCameras.get(cameraId);
                if (data == null) {
                    Log.d("TellatecCompatibility", "Found completely new camera with id " +
                            cameraId);
                    data = new CameraData(cameraId, ImplementationProvider.ANDROID);
                    data.available = CAMERA_UNKNOWN;
                    mCameras.put(cameraId, data);
                }
                // The framework reports the actual mode here, the only path that records TORCH_ON.
                data.torch = enabled ? TORCH_ON : TORCH_OFF;
                sendTorchUpdate(data);
            }
        }
    }

    // LIFECYCLE: HEADSETS
    @Override
    public void onHeadsetConnected(final Headset headset) {
        synchronized (mLock) {
            // A headset is recorded once. A repeated connect leaves its camera entries untouched
            // but still notifies headset listeners. Existing entries with the same ids are
            // replaced by TELLATEC ones.
            if (!mHeadsets.contains(headset)) {
                mHeadsets.add(headset);

                for (String id : headset.getCameraIdList()) {
                    CameraData data = new CameraData(id, ImplementationProvider.TELLATEC);
                    data.available = CAMERA_AVAILABLE;
                    data.torch = TORCH_NOTORCH;
                    data.headset = headset;
                    mCameras.put(id, data);
                }
            }

            // Headset listeners are told even before the service is ready. registerHeadsetCallback
            // replays the same headsets to listeners registered later.
            for (final Entry<HeadsetCallback, Handler> e : mHeadsetListeners.entrySet()) {
                e.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        e.getKey().onHeadsetConnected(headset);
                    }
                });
            }

            // Before the service is ready, availability and torch listeners are not told.
            // onTellatecServiceInitialized sends these updates for all recorded headsets.
            if (mServiceStatus == SERVICE_STATUS_READY) {
                sendHeadsetUpdate(headset, true);
            }
        }
    }

    @Override
    public void onHeadsetDisconnected(final Headset headset) {
        synchronized (mLock) {
            // Camera ids are removed below even if the headset was not in the list.
            mHeadsets.remove(headset);

            // Ids are taken from the headset before its entries are removed. The update has to go
            // out first, because sendHeadsetUpdate looks each id up in mCameras.
            String[] ids = headset.getCameraIdList();

            if (mServiceStatus == SERVICE_STATUS_READY) {
                sendHeadsetUpdate(headset, false);
            }

            // Removing by id also drops the entry that replaced an Android camera with the same
            // id. That id reappears only when a framework callback reports it again.
            for (String id : ids) {
                mCameras.remove(id);
            }

            // Listeners are posted the disconnect after availability and torch updates have been
            // queued.
            for (final Entry<HeadsetCallback, Handler> e : mHeadsetListeners.entrySet()) {
                e.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        e.getKey().onHeadsetDisconnected(headset);
                    }
                });
            }
        }
    }

    // LIFECYCLE: BINDING
    @Override
    public void onTellatecServiceInitialized(final TellatecBinding binding) {
        synchronized (mLock) {
            // Status and binding are set together under mLock, so registerHeadsetCallback never
            // sees READY without the binding.
            mServiceStatus = SERVICE_STATUS_READY;
            mTellatecBinding = binding;

            // Headsets may have connected before the service was ready
            if (!mHeadsets.isEmpty()) {
                for (Headset headset : mHeadsets) {
                    sendHeadsetUpdate(headset, true);
                }
            }

            // Listeners registered before the service was ready were sent no status in
            // registerHeadsetCallback and learn it here.
            for (final Entry<HeadsetCallback, Handler> e : mHeadsetListeners.entrySet()) {
                e.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        e.getKey().onTellatecServiceInitialized(binding);
                    }
                });
            }
        }
    }

    @Override
    public void onTellatecServiceError(final int error) {
        synchronized (mLock) {
            Log.e("TellatecCompatibility", "Connecting to the Tellatec service failed with error code " +
                    error);
            // The error code replaces the status. A later onTellatecServiceInitialized sets READY
            // again.
            mServiceStatus = error;

            for (final Entry<HeadsetCallback, Handler> e : mHeadsetListeners.entrySet()) {
                e.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        e.getKey().onTellatecServiceError(error);
                    }
                });
            }
        }
    }
}
