/*
 * Represents one connected headset on the client side: each hardware request (display, torch,
 * laser, touchpad, voice) is packed into a Bag and sent through execute, which stamps the headset
 * id and forwards it over the shared Connection. Events coming back from the service enter through
 * handleEvent and are routed to the matching camera, sensor, display session, voice session or
 * registered listener. Listener calls made by this class are posted to the Handler supplied or
 * created at registration, never run inline. Cameras and sensors are built once from the headset
 * Bag in the constructor, and disconnect drops the connection so later requests fail locally with
 * ERROR_DISCONNECTED.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.Sensor;
import com.tellatec.smartglass.core.SensorEventListener;
import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.VoiceEvent;
import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class HeadsetImpl extends Headset {
    private final String mId;
    private final String mSerial;
    /**
     * Volatile and cleared by disconnect; readers copy it into a local once so the null check and
     * the later use see the same reference.
     */
    private volatile Connection mConnection;

    private final SparseArray<SensorImpl> mSensors;

    /**
     * Cached mode, overwritten by INTERACTION_MODE_CHANGED events in handleEvent; it starts from
     * the headset Bag's value, or INTERACTION_MODE_PHONE when the Bag has none.
     */
    private int mInteractionMode;
    private final Map<InteractionModeListener, Handler> mInteractionModeCallbacks;

    private final List<String> mCameraIds;
    private final Map<String, CameraImpl> mCameras;

    /**
     * Bitwise OR of the flags of all registered touch callbacks, which is what was last sent with
     * TOUCH_REGISTER; it is 0 after the last callback is removed. Guarded by mTouchCallbacks.
     */
    private int mTouchpadFlags;
    private final Map<TouchEvent.Callback, TouchCallback> mTouchCallbacks;

    /**
     * Guards mDisplaySessions and mCurrentDisplaySession. Sessions stay in the map, keyed by the
     * service's token, until a display event reports them finished or disconnect releases them;
     * only the newest one is current and closed by closeDisplay.
     */
    private final Object mDisplayLock = new Object();
    private final Map<IBinder, DisplaySession> mDisplaySessions;
    private DisplaySession mCurrentDisplaySession;

    /**
     * Voice sessions keyed by the token returned from VOICE_REGISTER; the map itself serves as the
     * lock.
     */
    private final Map<IBinder, VoiceSession> mVoiceSessions;

    /**
     * Throws for a null id before anything else. Camera ids keep the order of the CAMERA_INFO
     * entries in the list, while lookups go through the map; a repeated camera id or sensor id
     * replaces the earlier object in the map or sparse array.
     */
    HeadsetImpl(Connection c, String id, Bag headset) {
        if (id == null)
            throw new NullPointerException("No headset id given");
        mConnection = c;
        mId = id;
        mSerial = headset.get(Bag.Key.HEADSET_SERIAL, "N/A");

        List<Bag> cameras = headset.getAll(Bag.Key.CAMERA_INFO);
        mCameraIds = new ArrayList<>(cameras.size());
        mCameras = new HashMap<>(cameras.size());
        for (Bag camera : cameras) {
            CameraImpl impl = new CameraImpl(this, camera);
            mCameraIds.add(impl.getId());
            mCameras.put(impl.getId(), impl);
        }

        List<Bag> sensors = headset.getAll(Bag.Key.SENSOR_INFO);
        mSensors = new SparseArray<>(sensors.size());
        for (Bag sensor : sensors) {
            SensorImpl impl = new SensorImpl(this, sensor);
            mSensors.put(impl.getId(), impl);
        }

        mInteractionMode = headset.get(Bag.Key.INTERACTION_MODE, INTERACTION_MODE_PHONE);
        mInteractionModeCallbacks = new HashMap<>();
        mTouchCallbacks = new HashMap<>();
        mDisplaySessions = new HashMap<>();
        mVoiceSessions = new HashMap<>();
    }

    @Override
    public String getSerialNumber() {
        return mSerial;
    }

    @Override
    public int getInteractionMode() {
        return mInteractionMode;
    }

    @Override
    public void registerInteractionModeListener(InteractionModeListener callback, Handler handler) {
        // new Handler() binds to the calling thread's Looper, so callers that pass null must be on
        // a looper thread.
        if (handler == null)
            handler = new Handler();
        synchronized (mInteractionModeCallbacks) {
            mInteractionModeCallbacks.put(callback, handler);
        }
    }

    @Override
    public void unregisterInteractionModeListener(InteractionModeListener callback) {
        synchronized (mInteractionModeCallbacks) {
            mInteractionModeCallbacks.remove(callback);
        }
    }

    /**
     * Shared by openDisplay and openDisplaySurface. Failures are never thrown; they are reported
     * by posting onDisplayClosed to the handler. Code 4 is posted for a virtual display below API
     * 19, a missing token or any other service error. Code 1 is posted when there is no connection
     * or the service answers ERROR_DISCONNECTED. On success the new session becomes current and is
     * registered by its token, so later DISPLAY_OPENED and DISPLAY_CLOSED events reach it.
     */
    private void requestDisplay(final DisplayListener listener, Handler handler, final DisplaySession.Mode mode) {
        Objects.requireNonNull(listener, "listener must not be null");
        if (handler == null)
            handler = new Handler();
        if (mode == DisplaySession.Mode.VIRTUAL_DISPLAY && Build.VERSION.SDK_INT < 19) {
            Log.e("TellatecApi", "Creating virtual displays requires API level 19");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisplayClosed(4);
                }
            });
            return;
        }
        // Read once because disconnect may null the field at any time, and the same local supplies
        // getContext below.
        final Connection connection = mConnection;
        if (connection == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisplayClosed(1);
                }
            });
            return;
        }
        synchronized (mDisplayLock) {
            // Any previous current display is closed first, so at most one session is current.
            // This runs under the lock so a concurrent closeDisplay or disconnect cannot
            // interleave between closing and opening.
            closeDisplay();
            Bag res = execute(ServiceAction.DISPLAY_OPEN, new Bag());
            switch (res.getError()) {
                case Bag.ERROR_NONE: {
                    IBinder token = res.get(Bag.Key.DISPLAY_TOKEN);
                    if (token != null) {
                        mCurrentDisplaySession = new DisplaySession(connection.getContext(), listener, handler, mode, token);
                        mDisplaySessions.put(token, mCurrentDisplaySession);
                    } else {
                        Log.e("TellatecApi", "Missing display token in DISPLAY_OPEN result");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDisplayClosed(4);
                            }
                        });
                    }
                    break;
                }
                case Bag.ERROR_DISCONNECTED: {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDisplayClosed(1);
                        }
                    });
                    break;
                }
                default: {
                    Log.e("TellatecApi", "Failed to open display: " + res.getErrorMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDisplayClosed(4);
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void openDisplay(DisplayListener listener, Handler handler) {
        requestDisplay(listener, handler, DisplaySession.Mode.VIRTUAL_DISPLAY);
    }

    @Override
    public void openDisplaySurface(DisplayListener listener, Handler handler) {
        requestDisplay(listener, handler, DisplaySession.Mode.SURFACE);
    }

    /**
     * Sends DISPLAY_CLOSE for the current session and stops treating it as current, ignoring the
     * result. The session stays in mDisplaySessions until its DISPLAY_CLOSED event in handleEvent,
     * or disconnect, removes it. Does nothing when no session is current.
     */
    @Override
    public void closeDisplay() {
        synchronized (mDisplayLock) {
            if (mCurrentDisplaySession != null) {
                Bag req = new Bag();
                req.put(Bag.Key.DISPLAY_TOKEN, mCurrentDisplaySession.getToken());
                execute(ServiceAction.DISPLAY_CLOSE, req);
                mCurrentDisplaySession = null;
            }
        }
    }

    @Override
    public String[] getCameraIdList() {
        return mCameraIds.toArray(new String[0]);
    }

    /**
     * Returns the id of the first camera whose TYPES characteristic contains type, or null if none
     * does; cameras without TYPES are skipped. Iteration follows HashMap order, so when several
     * cameras match, the one chosen is not tied to getCameraIdList order.
     */
    @Override
    public String findCamera(int type) {
        for (CameraImpl camera : mCameras.values()) {
            int[] types = camera.getCharacteristics().get(CameraCharacteristics.TYPES);
            if (types != null) {
                for (int t : types) {
                    if (t == type)
                        return camera.getId();
                }
            }
        }
        return null;
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics(String id) {
        CameraImpl camera = mCameras.get(id);
        if (camera == null)
            throw new IllegalArgumentException("Unknown camera: " + id);
        return camera.getCharacteristics();
    }

    @Override
    public void openCamera(String id, CameraDevice.Listener listener, Handler handler) {
        // A null id or listener fails fast, and an id not built from CAMERA_INFO is rejected
        // before any handler is created.
        if (id == null || listener == null)
            throw new NullPointerException();
        CameraImpl camera = mCameras.get(id);
        if (camera == null)
            throw new IllegalArgumentException("Unknown camera: " + id);
        if (handler == null)
            handler = new Handler();
        camera.open(listener, handler);
    }

    @Override
    public void setTorchMode(boolean enabled) {
        Bag req = new Bag();
        // The boolean goes over the wire as 1 or 0, and the result Bag, including any error, is
        // discarded; setLaserPointer works the same way.
        req.put(Bag.Key.TORCH_MODE, enabled ? 1 : 0);
        execute(ServiceAction.TORCH_SET, req);
    }

    @Override
    public void setLaserPointer(boolean enabled) {
        Bag req = new Bag();
        req.put(Bag.Key.LASER_MODE, enabled ? 1 : 0);
        execute(ServiceAction.LASER_SET, req);
    }

    @Override
    public List<Sensor> getSensorList(int type) {
        List<Sensor> list = new ArrayList<>();
        for (int i = 0; i < mSensors.size(); i++) {
            Sensor s = mSensors.valueAt(i);
            // -1 matches every sensor type
            if (type == -1 || type == s.getType())
                list.add(s);
        }
        return list;
    }

    @Override
    public void unregisterSensorListener(SensorEventListener listener) {
        // Takes no sensor argument, so the listener is removed from every sensor.
        for (int i = 0; i < mSensors.size(); i++) {
            SensorImpl s = mSensors.valueAt(i);
            s.unregisterListener(listener);
        }
    }

    @Override
    public void registerTouchEventCallback(TouchEvent.Callback callback, Handler handler, int flags) {
        if (handler == null)
            handler = new Handler();
        synchronized (mTouchCallbacks) {
            int newFlags = mTouchpadFlags | flags;
            if (mTouchCallbacks.isEmpty() || newFlags != mTouchpadFlags) {
                Bag req = new Bag();
                req.put(Bag.Key.TOUCHPAD_FLAGS, newFlags);
                execute(ServiceAction.TOUCH_REGISTER, req);
                mTouchpadFlags = newFlags;
            }
            mTouchCallbacks.put(callback, new TouchCallback(callback, handler, flags));
        }
    }

    /**
     * Recomputes the OR over the remaining callbacks and sends it again only if it changed;
     * continuing the example, removing B leaves 0x1, which differs from 0x3, so 0x1 is sent.
     * Removing the last callback sends TOUCH_UNREGISTER and resets the flags to 0, including when
     * the callback was never registered and the map was already empty.
     */
    @Override
    public void unregisterTouchEventCallback(TouchEvent.Callback callback) {
        synchronized (mTouchCallbacks) {
            mTouchCallbacks.remove(callback);
            if (mTouchCallbacks.isEmpty()) {
                execute(ServiceAction.TOUCH_UNREGISTER, new Bag());
                mTouchpadFlags = 0;
            } else {
                int flags = 0;
                for (TouchCallback cb : mTouchCallbacks.values())
                    flags |= cb.flags;
                if (flags != mTouchpadFlags) {
                    Bag req = new Bag();
                    req.put(Bag.Key.TOUCHPAD_FLAGS, flags);
                    execute(ServiceAction.TOUCH_REGISTER, req);
                    mTouchpadFlags = flags;
                }
            }
        }
    }

    @Override
    public void configureVoiceCommands(int flags) {
        Bag req = new Bag();
        req.put(Bag.Key.VOICE_FLAGS, flags);
        execute(ServiceAction.VOICE_CONFIGURE, req);
    }

    /**
     * Commands are appended as repeated VOICE_TEXT entries. If this callback, compared by
     * identity, already owns a session, that session's token is included so the request names it.
     * Returns false on any service error or a missing token, except ERROR_RESOURCES_EXHAUSTED,
     * which is thrown as an OutOfMemoryError carrying the service message. The returned token is
     * stored with the callback and handler so voice events carrying it reach this callback.
     */
    @Override
    public boolean registerVoiceCommands(String[] commands, VoiceEvent.Callback callback, Handler handler) {
        Objects.requireNonNull(commands, "'commands' must not be 'null'");
        Objects.requireNonNull(callback, "'callback' must not be 'null'");
        if (commands.length == 0)
            throw new IllegalArgumentException("'commands' must not be empty");
        if (handler == null)
            handler = new Handler();
        Bag req = new Bag();
        synchronized (mVoiceSessions) {
            for (Map.Entry<IBinder, VoiceSession> session : mVoiceSessions.entrySet()) {
                if (session.getValue().getCallback() == callback) {
                    req.put(Bag.Key.VOICE_TOKEN, session.getKey());
                    break;
                }
            }
        }
        for (String command : commands) {
            req.append(Bag.Key.VOICE_TEXT, command);
        }
        Bag res = execute(ServiceAction.VOICE_REGISTER, req);
        if (res.getError() == Bag.ERROR_RESOURCES_EXHAUSTED)
            throw new OutOfMemoryError(res.getErrorMessage());
        if (res.isError())
            return false;
        IBinder token = res.get(Bag.Key.VOICE_TOKEN);
        if (token == null)
            return false;
        synchronized (mVoiceSessions) {
            mVoiceSessions.put(token, new VoiceSession(token, callback, handler));
        }
        return true;
    }

    /**
     * Removes only the first session owned by the callback. VOICE_UNREGISTER is sent after leaving
     * the lock, so the service round trip does not hold mVoiceSessions while events are
     * dispatched. An unknown callback sends nothing.
     */
    @Override
    public void unregisterVoiceCommands(VoiceEvent.Callback callback) {
        VoiceSession session = null;
        synchronized (mVoiceSessions) {
            Iterator<Map.Entry<IBinder, VoiceSession>> it = mVoiceSessions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<IBinder, VoiceSession> s = it.next();
                if (s.getValue().getCallback() == callback) {
                    session = s.getValue();
                    it.remove();
                    break;
                }
            }
        }
        if (session != null) {
            Bag req = new Bag();
            req.put(Bag.Key.VOICE_TOKEN, session.getToken());
            execute(ServiceAction.VOICE_UNREGISTER, req);
        }
    }

    String getId() {
        return mId;
    }

    /**
     * Clearing mConnection first makes every later execute return ERROR_DISCONNECTED locally. All
     * display sessions, not just the current one, are released with code 1, the same code
     * requestDisplay posts for a missing connection, and the registry is emptied.
     */
    void disconnect() {
        mConnection = null;
        for (CameraImpl c : mCameras.values())
            c.disconnect();
        synchronized (mDisplayLock) {
            for (DisplaySession session : mDisplaySessions.values())
                session.release(1);
            mDisplaySessions.clear();
            mCurrentDisplaySession = null;
        }
    }

    /**
     * Single exit point for requests. It adds HEADSET_ID to the caller's Bag, which mutates that
     * Bag, and forwards it. When no connection is set, it sends nothing and returns a synthetic
     * ERROR_DISCONNECTED Bag.
     */
    Bag execute(ServiceAction cmd, Bag req) {
        Connection connection = mConnection;
        if (connection == null)
            return new Bag(Bag.ERROR_DISCONNECTED, "Disconnected");
        req.put(Bag.Key.HEADSET_ID, mId);
        return connection.execute(cmd, req);
    }

    /**
     * Interaction mode, touch and display events are handled by type. Any other event is routed by
     * the id it carries, checked in the order sensor, camera, voice token, and goes only to the
     * first kind found. Events for unknown ids, or with none of these keys, are dropped.
     */
    void handleEvent(ClientEvent event, Bag bundle) {
        switch (event) {
            case INTERACTION_MODE_CHANGED: {
                final Integer interactionMode = bundle.get(Bag.Key.INTERACTION_MODE);
                // A missing mode throws to the caller before the cached mode or any listener is
                // touched.
                if (interactionMode == null)
                    throw new NullPointerException("Missing INTERACTION_MODE");
                mInteractionMode = interactionMode;

                synchronized (mInteractionModeCallbacks) {
                    for (Map.Entry<InteractionModeListener, Handler> e : mInteractionModeCallbacks.entrySet()) {
                        final InteractionModeListener l = e.getKey();
                        e.getValue().post(new Runnable() {
                            @Override
                            public void run() {
                                l.onHeadsetInteractionModeChanged(HeadsetImpl.this, interactionMode);
                            }
                        });
                    }
                }
                break;
            }

            case TOUCH: {
                // One TouchEvent is built, and the same instance is posted to every callback on
                // that callback's own handler, whatever flags it registered with.
                final TouchEvent touch = new TouchEventImpl(bundle);
                synchronized (mTouchCallbacks) {
                    for (final TouchCallback cb : mTouchCallbacks.values()) {
                        cb.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.callback.onTouchEvent(touch);
                            }
                        });
                    }
                }
                break;
            }

            case DISPLAY_OPENED:
            case DISPLAY_CLOSED: {
                IBinder token = bundle.get(Bag.Key.DISPLAY_TOKEN);
                synchronized (mDisplayLock) {
                    DisplaySession session = mDisplaySessions.get(token);
                    if (session != null) {
                        // The session decides from the event whether it has ended. Only then is it
                        // dropped from the registry and, if it was current, cleared, so
                        // closeDisplay does not send a stale token.
                        if (session.handleEvent(event, bundle)) {
                            mDisplaySessions.remove(token);
                            if (session == mCurrentDisplaySession)
                                mCurrentDisplaySession = null;
                        }
                    }
                }
                break;
            }

            default: {
                if (bundle.contains(Bag.Key.SENSOR_ID)) {
                    int sid = bundle.get(Bag.Key.SENSOR_ID, -1);
                    SensorImpl sensor = mSensors.get(sid);
                    if (sensor != null)
                        sensor.handleEvent(event, bundle);
                    break;
                }
                if (bundle.contains(Bag.Key.CAMERA_ID)) {
                    String cameraId = bundle.get(Bag.Key.CAMERA_ID, "");
                    CameraImpl camera = mCameras.get(cameraId);
                    if (camera != null)
                        camera.handleEvent(event, bundle);
                    break;
                }
                if (bundle.contains(Bag.Key.VOICE_TOKEN)) {
                    IBinder token = bundle.get(Bag.Key.VOICE_TOKEN);
                    VoiceSession session;
                    synchronized (mVoiceSessions) {
                        // Only the lookup is locked; the session handles the event outside the
                        // lock.
                        session = mVoiceSessions.get(token);
                    }
                    if (session != null) {
                        session.handleEvent(event, bundle);
                    }
                    break;
                }
                break;
            }
        }
    }


    /**
     * Pairs a touch callback with its handler and the flags it asked for; the flags are kept so
     * unregisterTouchEventCallback can recompute the combined mask.
     */
    private static class TouchCallback {
        final TouchEvent.Callback callback;
        final Handler handler;
        final int flags;

        TouchCallback(TouchEvent.Callback callback, Handler handler, int flags) {
            this.callback = callback;
            this.handler = handler;
            this.flags = flags;
        }
    }
}
