// Plain stand-in for the headset vendor's service app: only the service actions the bundled SDK sends.
package com.tellatec.smartglass.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.media.ImageReader;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.internal.TypedBundle;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.Endpoint;
import com.tellatec.smartglass.core.internal.protocol.RemoteEndpoint;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;
import com.tellatec.smartglass.core.internal.protocol.UnknownDescriptorException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One headset with a main camera ("headset0.0") and a zoom camera ("headset0.1"), attached from the
 * start; its camera ids can't clash with a phone's ("0", "1", ...) where both share one id list. onBind
 * returns the service endpoint; registered clients get its events. Capture sessions run on one
 * background thread, one request every FRAME_MS, drawing a moving pattern into the request's
 * output surfaces where the host allows it. The host detaches and re-attaches the headset with
 * detachHeadset and attachHeadset. The headset is in HUD mode, has an accelerometer and a
 * gyroscope and a display (each opening gets a new ImageReader surface); a pocket unit is there
 * from the start. The host plays the user with touch, speak, sensorValue, battery and barcode
 * (a code before the cameras, found by captures that ask for its format), and reads the
 * requests the app sent with request.
 */
public class TellatecService extends Service {
    private static final String HEADSET_ID = "headset0";
    private static final String HEADSET_SERIAL = "TS-0000001";
    private static final String[] CAMERA_IDS = {HEADSET_ID + ".0", HEADSET_ID + ".1"};
    private static final long FRAME_MS = 100;
    private static final String POCKET_ID = "pocket0";
    private static final String POCKET_SERIAL = "PU-0000001";
    private static final int DISPLAY_WIDTH = 640;
    private static final int DISPLAY_HEIGHT = 360;
    private static final int DISPLAY_DENSITY = 160;
    /** A sensor's id is its index here. */
    private static final List<Integer> SENSOR_TYPES = List.of(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE);
    private static final Point[] SIZES = {new Point(1920, 1080), new Point(1280, 720), new Point(640, 480), new Point(320, 240)};
    private static final CaptureRequest.Key<?>[] REQUEST_KEYS = {CaptureRequest.CONTROL_CAPTURE_INTENT,
            CaptureRequest.FORMAT, CaptureRequest.SCALER_ZOOM, CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_TRIGGER};
    private static final CaptureResult.Key<?>[] RESULT_KEYS = {CaptureResult.SENSOR_TIMESTAMP, CaptureResult.CONTROL_AF_STATE};

    private final Endpoint<ServiceAction> mEndpoint = new Endpoint<ServiceAction>(ServiceAction.class) {
        @Override
        protected Bag onExecute(ServiceAction action, Bag request) {
            return execute(action, request);
        }
    };
    private final Map<IBinder, RemoteEndpoint<ClientEvent>> mClients = new HashMap<>();
    private final Map<IBinder, OpenCamera> mCameras = new HashMap<>();
    private final Map<IBinder, Session> mSessions = new HashMap<>();
    private final Map<IBinder, OpenDisplay> mDisplays = new HashMap<>();
    private final Map<IBinder, Voice> mVoices = new HashMap<>();
    private final Map<RemoteEndpoint<ClientEvent>, Integer> mTouchClients = new HashMap<>();
    /** Each client's rates by sensor id; 0 is off. */
    private final Map<RemoteEndpoint<ClientEvent>, int[]> mSensorRates = new HashMap<>();
    private final Map<ServiceAction, Bag> mRequests = new EnumMap<>(ServiceAction.class);
    private float mBatteryLevel = 0.8f;
    private Bag mBarcode;
    private boolean mAttached = true;
    private int mTorchMode;
    private int mLaserMode;
    private int mNextSequenceId;
    private Thread mFrameThread;

    @Override
    public IBinder onBind(Intent intent) {
        return mEndpoint;
    }

    /**
     * Unplugs the headset: its cameras, sessions, displays and registrations end without events,
     * torch and laser go off, and every client gets HEADSET_DISCONNECTED.
     */
    public synchronized void detachHeadset() {
        if (!mAttached)
            return;
        mAttached = false;
        mCameras.clear();
        mSessions.clear();
        mDisplays.clear();
        mVoices.clear();
        mTouchClients.clear();
        mSensorRates.clear();
        mTorchMode = 0;
        mLaserMode = 0;
        for (RemoteEndpoint<ClientEvent> client : mClients.values()) {
            client.send(ClientEvent.GLOBAL_STATE_CHANGED, globalState());
            client.send(ClientEvent.HEADSET_DISCONNECTED, new Bag().put(Bag.Key.HEADSET_ID, HEADSET_ID));
        }
    }

    public synchronized void attachHeadset() {
        if (mAttached)
            return;
        mAttached = true;
        for (RemoteEndpoint<ClientEvent> client : mClients.values()) {
            client.send(ClientEvent.GLOBAL_STATE_CHANGED, globalState());
            client.send(ClientEvent.HEADSET_CONNECTED, headsetInfo());
        }
    }

    /** A gesture on the touchpad at (x, y), sent to every client registered for touch. */
    public synchronized void touch(int gesture, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        for (RemoteEndpoint<ClientEvent> client : mTouchClients.keySet())
            client.send(ClientEvent.TOUCH, new Bag().put(Bag.Key.HEADSET_ID, HEADSET_ID)
                    .put(Bag.Key.TOUCH_GESTURE, gesture).put(Bag.Key.TOUCH_MOTION, motion));
    }

    /** The touchpad flags of the clients registered for touch, together. */
    public synchronized int touchpadFlags() {
        int flags = 0;
        for (int clientFlags : mTouchClients.values())
            flags |= clientFlags;
        return flags;
    }

    /** The user says a phrase; every registration holding it as a command hears its index. Returns whether one did. */
    public synchronized boolean speak(String phrase) {
        boolean heard = false;
        for (Map.Entry<IBinder, Voice> voice : mVoices.entrySet()) {
            int index = voice.getValue().commands().indexOf(phrase);
            if (index < 0)
                continue;
            voice.getValue().client().send(ClientEvent.VOICE, new Bag().put(Bag.Key.HEADSET_ID, HEADSET_ID)
                    .put(Bag.Key.VOICE_TOKEN, voice.getKey()).put(Bag.Key.VOICE_INDEX, index));
            heard = true;
        }
        return heard;
    }

    /** A reading of the headset's sensor of this type, sent to the clients that set it up with a rate. */
    public synchronized void sensorValue(int type, float... values) {
        int sensor = SENSOR_TYPES.indexOf(type);
        Bag data = new Bag().put(Bag.Key.HEADSET_ID, HEADSET_ID).put(Bag.Key.SENSOR_ID, sensor);
        for (float value : values)
            data.append(Bag.Key.SENSOR_VALUE, value);
        for (Map.Entry<RemoteEndpoint<ClientEvent>, int[]> rates : mSensorRates.entrySet()) {
            if (sensor >= 0 && rates.getValue()[sensor] > 0)
                rates.getKey().send(ClientEvent.SENSOR_DATA, data);
        }
    }

    /** The pocket unit's battery level, 0 to 1. */
    public synchronized void battery(float level) {
        mBatteryLevel = level;
        for (RemoteEndpoint<ClientEvent> client : mClients.values())
            client.send(ClientEvent.BATTERY_CHANGED, new Bag().put(Bag.Key.POCKET_ID, POCKET_ID).put(Bag.Key.BATTERY_LEVEL, level));
    }

    /** Holds a code of this format before the cameras, seen at these corners; a null format takes it away. */
    public synchronized void barcode(String format, String value, Point... corners) {
        mBarcode = format == null ? null : new Bag().put(Bag.Key.CAMERA_BARCODE_FORMAT, format)
                .put(Bag.Key.CAMERA_BARCODE_VALUE, value).put(Bag.Key.CAMERA_BARCODE_DATA, value.getBytes(StandardCharsets.UTF_8))
                .extend(Bag.Key.CAMERA_BARCODE_POINT, List.of(corners));
    }

    /** The last request of this action (INTERACTION_CONFIGURE, TORCH_SET, CAMERA_CAPTURE...), or null. */
    public synchronized Bag request(ServiceAction action) {
        return mRequests.get(action);
    }

    private synchronized Bag execute(ServiceAction action, Bag req) {
        mRequests.put(action, req);
        IBinder clientBinder = req.get(Bag.Key.CLIENT);
        RemoteEndpoint<ClientEvent> client = mClients.get(clientBinder);
        switch (action) {
            case REGISTER:
                return register(clientBinder);
            case UNREGISTER:
                if (client != null)
                    forget(client);
                mClients.remove(clientBinder);
                return null;
            case INTERACTION_CONFIGURE:
            case INTERACTION_FOCUS:
            case INTERACTION_ENTER:
                // They name the app's views, not a headset.
                return null;
        }
        if (client == null)
            return new Bag(Bag.ERROR_GENERIC, "Not registered");
        if (!mAttached || !HEADSET_ID.equals(req.get(Bag.Key.HEADSET_ID)))
            return new Bag(Bag.ERROR_DISCONNECTED, "Headset not connected");
        switch (action) {
            case TORCH_SET:
                mTorchMode = req.get(Bag.Key.TORCH_MODE, 0);
                return null;
            case LASER_SET:
                mLaserMode = req.get(Bag.Key.LASER_MODE, 0);
                return null;
            case DISPLAY_OPEN:
                return openDisplay(client);
            case DISPLAY_CLOSE: {
                IBinder displayToken = req.get(Bag.Key.DISPLAY_TOKEN);
                OpenDisplay display = mDisplays.get(displayToken);
                if (display == null || display.client() != client)
                    return new Bag(Bag.ERROR_GENERIC, "Display not open");
                mDisplays.remove(displayToken);
                client.send(ClientEvent.DISPLAY_CLOSED, displayEvent(displayToken).put(Bag.Key.DISPLAY_CLOSE_REASON, 0));
                return null;
            }
            case VOICE_REGISTER: {
                // A registration that already has a token keeps it, with the new commands.
                IBinder voiceToken = req.get(Bag.Key.VOICE_TOKEN);
                if (voiceToken == null)
                    voiceToken = new Binder();
                mVoices.put(voiceToken, new Voice(client, req.getAll(Bag.Key.VOICE_TEXT)));
                return new Bag().put(Bag.Key.VOICE_TOKEN, voiceToken);
            }
            case VOICE_UNREGISTER:
                mVoices.remove(req.<IBinder>get(Bag.Key.VOICE_TOKEN));
                return null;
            case TOUCH_REGISTER:
                mTouchClients.put(client, req.get(Bag.Key.TOUCHPAD_FLAGS, 0));
                return null;
            case TOUCH_UNREGISTER:
                mTouchClients.remove(client);
                return null;
            case SENSOR_SETUP: {
                int sensor = req.get(Bag.Key.SENSOR_ID, -1);
                if (sensor < 0 || sensor >= SENSOR_TYPES.size())
                    return new Bag(Bag.ERROR_GENERIC, "Unknown sensor: " + sensor);
                mSensorRates.computeIfAbsent(client, c -> new int[SENSOR_TYPES.size()])[sensor] = req.get(Bag.Key.SENSOR_RATE, 0);
                return null;
            }
            case CAMERA_OPEN:
                return openCamera(client, req.get(Bag.Key.CAMERA_ID));
            case VOICE_CONFIGURE:
                return null;
        }
        OpenCamera camera = mCameras.get(req.<IBinder>get(Bag.Key.CAMERA_TOKEN));
        if (camera == null || camera.client != client)
            return new Bag(Bag.ERROR_GENERIC, "Camera not open");
        switch (action) {
            case CAMERA_CLOSE:
                closeCamera(camera);
                return null;
            case CAMERA_CREATE_REQUEST:
                return new Bag().put(Bag.Key.CAMERA_REQUEST_BUNDLE,
                        requestDefaults(camera, req.get(Bag.Key.CAMERA_TEMPLATE_TYPE, CameraDevice.TEMPLATE_PREVIEW)));
            case CAMERA_CREATE_SESSION:
                Session created = new Session(camera, req.getAll(Bag.Key.CAMERA_OUTPUT));
                mSessions.put(created.token, created);
                startFrames();
                client.send(ClientEvent.CAMERA_SESSION_CREATED, created.event());
                return new Bag().put(Bag.Key.CAMERA_SESSION_TOKEN, created.token);
        }
        Session session = mSessions.get(req.<IBinder>get(Bag.Key.CAMERA_SESSION_TOKEN));
        if (session == null || session.camera != camera)
            return new Bag(Bag.ERROR_SESSION_CLOSED, "Capture session closed");
        switch (action) {
            case CAMERA_CLOSE_SESSION:
                session.endAll(ClientEvent.CAMERA_SEQUENCE_COMPLETED);
                mSessions.remove(session.token);
                client.send(ClientEvent.CAMERA_SESSION_CLOSED, session.event());
                return null;
            case CAMERA_CAPTURE: {
                Burst burst = new Burst(req);
                session.pending.add(burst);
                return new Bag().put(Bag.Key.CAMERA_SEQUENCE_ID, burst.sequenceId);
            }
            case CAMERA_SET_REPEATING_CAPTURE: {
                // No requests means stopRepeating.
                session.endRepeating(ClientEvent.CAMERA_SEQUENCE_COMPLETED);
                if (!req.contains(Bag.Key.CAMERA_REQUEST))
                    return null;
                session.repeating = new Burst(req);
                return new Bag().put(Bag.Key.CAMERA_SEQUENCE_ID, session.repeating.sequenceId);
            }
            case CAMERA_ABORT_CAPTURES:
                session.endAll(ClientEvent.CAMERA_SEQUENCE_ABORTED);
                return null;
        }
        return new Bag(Bag.ERROR_FUTURE_API, "Unsupported action: " + action);
    }

    private Bag register(IBinder clientBinder) {
        RemoteEndpoint<ClientEvent> client;
        try {
            client = new RemoteEndpoint<>(clientBinder, ClientEvent.class);
        } catch (UnknownDescriptorException | RuntimeException e) {
            return new Bag(Bag.ERROR_GENERIC, "Bad client: " + e);
        }
        mClients.put(clientBinder, client);
        client.send(ClientEvent.REGISTERED, globalState());
        client.send(ClientEvent.POCKET_CONNECTED, new Bag().put(Bag.Key.POCKET_ID, POCKET_ID)
                .put(Bag.Key.POCKET_SERIAL, POCKET_SERIAL).put(Bag.Key.BATTERY_LEVEL, mBatteryLevel));
        if (mAttached)
            client.send(ClientEvent.HEADSET_CONNECTED, headsetInfo());
        return null;
    }

    /** Drops a leaving client's cameras, sessions, displays and registrations without events. */
    private void forget(RemoteEndpoint<ClientEvent> client) {
        mSessions.values().removeIf(s -> s.camera.client == client);
        mCameras.values().removeIf(c -> c.client == client);
        mDisplays.values().removeIf(d -> d.client() == client);
        mVoices.values().removeIf(v -> v.client() == client);
        mTouchClients.remove(client);
        mSensorRates.remove(client);
    }

    private Bag globalState() {
        return new Bag().put(Bag.Key.GLOBAL_STATE, mAttached
                ? TellatecBinding.GLOBAL_STATE_HEADSET_CONNECTED : TellatecBinding.GLOBAL_STATE_POCKET_CONNECTED);
    }

    private static Bag headsetInfo() {
        Bag headset = new Bag().put(Bag.Key.HEADSET_ID, HEADSET_ID).put(Bag.Key.HEADSET_SERIAL, HEADSET_SERIAL)
                .put(Bag.Key.INTERACTION_MODE, Headset.INTERACTION_MODE_HUD);
        for (int i = 0; i < SENSOR_TYPES.size(); i++)
            headset.append(Bag.Key.SENSOR_INFO, new Bag().put(Bag.Key.SENSOR_ID, i).put(Bag.Key.SENSOR_TYPE, SENSOR_TYPES.get(i)));
        for (int i = 0; i < CAMERA_IDS.length; i++)
            headset.append(Bag.Key.CAMERA_INFO, cameraInfo(i));
        return headset;
    }

    /** Camera 0 is the fixed-focus main camera, camera 1 the zoom camera with (laser-assisted) auto-focus. */
    private static Bag cameraInfo(int index) {
        boolean zoom = index == 1;
        TypedBundle characteristics = new TypedBundle();
        characteristics.put(CameraCharacteristics.TYPES,
                new int[]{zoom ? CameraCharacteristics.TYPE_ZOOM : CameraCharacteristics.TYPE_WIDE_ANGLE});
        characteristics.put(CameraCharacteristics.SCALER_MAX_ZOOM, 4f);
        characteristics.put(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, zoom
                ? new int[]{CaptureRequest.CONTROL_AF_MODE_OFF, CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_LASER_ASSISTED}
                : new int[]{CaptureRequest.CONTROL_AF_MODE_OFF});
        Bag info = new Bag().put(Bag.Key.CAMERA_ID, CAMERA_IDS[index])
                .put(Bag.Key.CAMERA_CHARACTERISTICS, characteristics.getBundle())
                .put(Bag.Key.CAMERA_DEFAULT_FORMAT, CaptureRequest.FORMAT_YUY2);
        for (int format : new int[]{CaptureRequest.FORMAT_JPEG, CaptureRequest.FORMAT_YUY2}) {
            for (Point size : SIZES) {
                info.append(Bag.Key.CAMERA_STREAM_INFO, new Bag().put(Bag.Key.CAMERA_STREAM_FORMAT, format)
                        .put(Bag.Key.CAMERA_STREAM_SIZE, new Point(size))
                        .put(Bag.Key.CAMERA_STREAM_MAX_RATE, FRAME_MS * 1000000L));
            }
        }
        for (CaptureRequest.Key<?> key : REQUEST_KEYS)
            info.append(Bag.Key.CAMERA_REQUEST_KEY, key.getName());
        for (CaptureResult.Key<?> key : RESULT_KEYS)
            info.append(Bag.Key.CAMERA_RESULT_KEY, key.getName());
        return info;
    }

    /** The display shows what the client renders into a new surface; an ImageReader takes the frames. */
    private Bag openDisplay(RemoteEndpoint<ClientEvent> client) {
        OpenDisplay display = new OpenDisplay(client,
                ImageReader.newInstance(DISPLAY_WIDTH, DISPLAY_HEIGHT, PixelFormat.RGBA_8888, 2));
        IBinder token = new Binder();
        mDisplays.put(token, display);
        client.send(ClientEvent.DISPLAY_OPENED, displayEvent(token).put(Bag.Key.DISPLAY_SURFACE, display.reader().getSurface())
                .put(Bag.Key.DISPLAY_WIDTH, DISPLAY_WIDTH).put(Bag.Key.DISPLAY_HEIGHT, DISPLAY_HEIGHT)
                .put(Bag.Key.DISPLAY_DENSITY, DISPLAY_DENSITY));
        return new Bag().put(Bag.Key.DISPLAY_TOKEN, token);
    }

    private static Bag displayEvent(IBinder token) {
        return new Bag().put(Bag.Key.HEADSET_ID, HEADSET_ID).put(Bag.Key.DISPLAY_TOKEN, token);
    }

    /**
     * The host's code when the request asks for its format, or none; null when the request asks
     * for no barcodes.
     */
    private List<Bag> scan(TypedBundle settings) {
        String[] formats = settings.get(CaptureRequest.POSTPROCESS_BARCODE_FORMATS);
        if (formats == null)
            return null;
        List<Bag> found = new ArrayList<>();
        if (mBarcode != null && List.of(formats).contains(mBarcode.<String>get(Bag.Key.CAMERA_BARCODE_FORMAT)))
            found.add(mBarcode);
        return found;
    }

    private Bag openCamera(RemoteEndpoint<ClientEvent> client, String id) {
        int index = id == null ? -1 : List.of(CAMERA_IDS).indexOf(id);
        if (index < 0)
            return new Bag(Bag.ERROR_GENERIC, "Unknown camera: " + id);
        OpenCamera camera = new OpenCamera(client, index);
        mCameras.put(camera.token, camera);
        client.send(ClientEvent.CAMERA_OPENED, camera.event());
        return new Bag().put(Bag.Key.CAMERA_TOKEN, camera.token);
    }

    /** Its sessions end with it; the client drops their events once it closes the device. */
    private void closeCamera(OpenCamera camera) {
        mSessions.values().removeIf(s -> s.camera == camera);
        mCameras.remove(camera.token);
        camera.client.send(ClientEvent.CAMERA_CLOSED, camera.event());
    }

    private static android.os.Bundle requestDefaults(OpenCamera camera, int template) {
        TypedBundle request = new TypedBundle();
        request.put(CaptureRequest.CONTROL_CAPTURE_INTENT, template <= CameraDevice.TEMPLATE_RECORD
                ? template : CaptureRequest.CONTROL_CAPTURE_INTENT_CUSTOM);
        request.put(CaptureRequest.FORMAT, template == CameraDevice.TEMPLATE_STILL_CAPTURE
                ? CaptureRequest.FORMAT_JPEG : CaptureRequest.FORMAT_YUY2);
        request.put(CaptureRequest.SCALER_ZOOM, 1f);
        request.put(CaptureRequest.CONTROL_AF_MODE, camera.index == 1
                ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_OFF);
        return request.getBundle();
    }

    private void startFrames() {
        if (mFrameThread != null)
            return;
        mFrameThread = new Thread(this::runFrames, "TellatecService-frames");
        mFrameThread.setDaemon(true);
        mFrameThread.start();
    }

    /** Runs while any session exists; each tick captures one request per session that has work. */
    private void runFrames() {
        while (true) {
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (mSessions.isEmpty()) {
                    mFrameThread = null;
                    return;
                }
                for (Session session : mSessions.values())
                    session.tick();
            }
        }
    }

    private record OpenDisplay(RemoteEndpoint<ClientEvent> client, ImageReader reader) {
    }

    private record Voice(RemoteEndpoint<ClientEvent> client, List<String> commands) {
    }

    private final class OpenCamera {
        final RemoteEndpoint<ClientEvent> client;
        final int index;
        final IBinder token = new Binder();

        OpenCamera(RemoteEndpoint<ClientEvent> client, int index) {
            this.client = client;
            this.index = index;
        }

        Bag event() {
            return new Bag().put(Bag.Key.HEADSET_ID, HEADSET_ID).put(Bag.Key.CAMERA_ID, CAMERA_IDS[index])
                    .put(Bag.Key.CAMERA_TOKEN, token);
        }
    }

    /** The requests of one capture or repeating call, captured in order. */
    private final class Burst {
        final int sequenceId = mNextSequenceId++;
        final List<Bag> requests;
        final boolean callback;
        int next;
        long lastFrame = -1;

        Burst(Bag req) {
            requests = req.getAll(Bag.Key.CAMERA_REQUEST);
            callback = req.get(Bag.Key.CAMERA_NEED_CALLBACK, false);
        }
    }

    private final class Session {
        final OpenCamera camera;
        final List<Surface> outputs;
        final IBinder token = new Binder();
        final List<Burst> pending = new ArrayList<>();
        Burst repeating;
        long frameNumber;

        Session(OpenCamera camera, List<Surface> outputs) {
            this.camera = camera;
            this.outputs = new ArrayList<>(outputs);
        }

        Bag event() {
            return camera.event().put(Bag.Key.CAMERA_SESSION_TOKEN, token);
        }

        void endSequence(Burst burst, ClientEvent how) {
            if (burst.callback)
                camera.client.send(how, event().put(Bag.Key.CAMERA_SEQUENCE_ID, burst.sequenceId)
                        .put(Bag.Key.CAMERA_FRAME_NUMBER, burst.lastFrame));
        }

        void endRepeating(ClientEvent how) {
            if (repeating != null)
                endSequence(repeating, how);
            repeating = null;
        }

        /** Ends the repeating requests as given and aborts the captures not yet taken. */
        void endAll(ClientEvent repeatingEnd) {
            endRepeating(repeatingEnd);
            for (Burst burst : pending)
                endSequence(burst, ClientEvent.CAMERA_SEQUENCE_ABORTED);
            pending.clear();
        }

        /** One-shot captures go before the repeating requests. */
        void tick() {
            Burst burst = pending.isEmpty() ? repeating : pending.get(0);
            if (burst == null || burst.requests.isEmpty())
                return;
            capture(burst, burst.next);
            if (++burst.next < burst.requests.size())
                return;
            burst.next = 0;
            if (burst != repeating) {
                pending.remove(0);
                endSequence(burst, ClientEvent.CAMERA_SEQUENCE_COMPLETED);
            }
        }

        private void capture(Burst burst, int requestId) {
            Bag request = burst.requests.get(requestId);
            TypedBundle settings = new TypedBundle(request, Bag.Key.CAMERA_REQUEST_BUNDLE);
            long frame = frameNumber++;
            long timestamp = System.nanoTime();
            burst.lastFrame = frame;
            for (int output : request.<Integer>getAll(Bag.Key.CAMERA_OUTPUT_ID)) {
                if (output >= 0 && output < outputs.size())
                    draw(outputs.get(output), frame, settings.get(CaptureRequest.SCALER_ZOOM, 1f));
            }
            if (!burst.callback)
                return;
            camera.client.send(ClientEvent.CAMERA_CAPTURE_STARTED, event()
                    .put(Bag.Key.CAMERA_SEQUENCE_ID, burst.sequenceId).put(Bag.Key.CAMERA_REQUEST_ID, requestId)
                    .put(Bag.Key.CAMERA_FRAME_NUMBER, frame).put(Bag.Key.CAMERA_TIMESTAMP, timestamp));
            int afMode = settings.get(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            TypedBundle result = new TypedBundle();
            result.put(CaptureResult.SENSOR_TIMESTAMP, timestamp);
            result.put(CaptureResult.CONTROL_AF_STATE, afMode == CaptureRequest.CONTROL_AF_MODE_OFF
                    ? CaptureResult.CONTROL_AF_STATE_INACTIVE
                    : settings.get(CaptureRequest.CONTROL_AF_TRIGGER, 0) == CaptureRequest.CONTROL_AF_TRIGGER_START
                    ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
            // Barcodes come with the result, or after it in asynchronous post-processing.
            List<Bag> barcodes = scan(settings);
            boolean later = barcodes != null && settings.get(CaptureRequest.POSTPROCESS_MODE,
                    CaptureRequest.POSTPROCESS_MODE_IMMEDIATE) == CaptureRequest.POSTPROCESS_MODE_ASYNCHRONOUS;
            // A negative status is success.
            camera.client.send(ClientEvent.CAMERA_CAPTURE_COMPLETED, event()
                    .put(Bag.Key.CAMERA_SEQUENCE_ID, burst.sequenceId).put(Bag.Key.CAMERA_REQUEST_ID, requestId)
                    .put(Bag.Key.CAMERA_FRAME_NUMBER, frame).put(Bag.Key.CAMERA_RESULT_STATUS, -1)
                    .put(Bag.Key.CAMERA_FRAME_DROPPED, false).put(Bag.Key.CAMERA_RESULT_BUNDLE, result.getBundle())
                    .extend(Bag.Key.CAMERA_BARCODE, barcodes == null || later ? List.of() : barcodes));
            if (later)
                camera.client.send(ClientEvent.CAMERA_CAPTURE_POSTPROCESS_COMPLETED, event()
                        .put(Bag.Key.CAMERA_SEQUENCE_ID, burst.sequenceId).put(Bag.Key.CAMERA_REQUEST_ID, requestId)
                        .put(Bag.Key.CAMERA_FRAME_NUMBER, frame).extend(Bag.Key.CAMERA_BARCODE, barcodes));
        }

        /**
         * A square sliding across the camera's background, larger with zoom, lighter with the
         * torch on, with the laser dot in the middle. A hardware canvas, because under Robolectric's
         * native graphics only that one reaches an ImageReader's buffer (a software canvas is 0x0).
         * A surface the host cannot draw on is skipped.
         */
        private void draw(Surface surface, long frame, float zoom) {
            try {
                Canvas canvas = surface.lockHardwareCanvas();
                try {
                    int w = canvas.getWidth();
                    int h = canvas.getHeight();
                    canvas.drawColor(mTorchMode != 0 ? Color.LTGRAY : camera.index == 1 ? Color.DKGRAY : Color.BLUE);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    float size = Math.min(w, h) / 4f * zoom;
                    float x = (frame * 8f) % (w + size) - size;
                    canvas.drawRect(x, (h - size) / 2, x + size, (h + size) / 2, paint);
                    if (mLaserMode != 0) {
                        paint.setColor(Color.RED);
                        canvas.drawCircle(w / 2f, h / 2f, 6, paint);
                    }
                } finally {
                    surface.unlockCanvasAndPost(canvas);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }
}
