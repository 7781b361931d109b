/*
 * Client-side proxy for one headset camera: it sends camera, device and capture-session operations
 * to the headset service as ServiceAction requests with Bag arguments, and routes the ClientEvents
 * that come back to the right object by token. CameraImpl maps device tokens to CameraDeviceImpl,
 * each device maps session tokens to CaptureSessionImpl, and each session maps sequence IDs to
 * CaptureCallbackWrapper. Each layer's execute adds its own key and hands the Bag up a layer,
 * ending at HeadsetImpl.execute. Every listener callback is posted to the caller's Handler rather
 * than run inline, and a disconnect cascades down from devices to sessions to pending capture
 * sequences.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.camera.CaptureFailure;
import com.tellatec.smartglass.core.camera.CaptureListener;
import com.tellatec.smartglass.core.camera.CaptureListener2;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.camera.CaptureSession;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The constructor rejects an args Bag without CAMERA_ID by throwing NullPointerException, so every
 * instance carries a non-null ID, and the characteristics are parsed from that same Bag.
 */
class CameraImpl {
    private final HeadsetImpl mHeadset;
    private final String mId;
    private final CameraCharacteristicsImpl mCharacteristics;

    /**
     * Not final because disconnect() swaps in a fresh map; reads and writes take this object's
     * lock, and keys are only the non-null tokens returned by CAMERA_OPEN.
     */
    private Map<IBinder, CameraDeviceImpl> mDevices;

    CameraImpl(HeadsetImpl headset, Bag args) {
        String id = args.get(Bag.Key.CAMERA_ID);
        Objects.requireNonNull(id, "Missing camera ID");

        mHeadset = headset;
        mId = id;
        mCharacteristics = new CameraCharacteristicsImpl(args);
        mDevices = new HashMap<>();
    }

    /**
     * Adds CAMERA_ID to the caller's Bag, changing it in place, so the headset can tell which
     * camera a device or session request is for.
     */
    private Bag execute(ServiceAction action, Bag args) {
        args.put(Bag.Key.CAMERA_ID, getId());
        return mHeadset.execute(action, args);
    }

    String getId() {
        return mId;
    }

    CameraCharacteristics getCharacteristics() {
        return mCharacteristics;
    }

    /**
     * The map is swapped under the lock and the devices are disconnected outside it, so their
     * callbacks are posted without holding the camera lock; events that arrive later find no
     * device and are dropped.
     */
    void disconnect() {
        final Map<IBinder, CameraDeviceImpl> devices;
        synchronized (this) {
            devices = mDevices;
            mDevices = new HashMap<>();
        }

        for (CameraDeviceImpl device : devices.values())
            device.disconnect();
    }

    /**
     * The whole call, remote request included, holds the camera lock, so registration cannot
     * interleave with another open or a disconnect swap. The device is built first so that every
     * failure is still reported through its listener: a missing token or any other error gives
     * onError(ERROR_CAMERA_SERVICE) then onClosed, and ERROR_DISCONNECTED gives onDisconnected
     * then onClosed. A successful reply only registers the device; onOpened comes later with the
     * CAMERA_OPENED event.
     */
    synchronized void open(CameraDevice.Listener listener, Handler handler) {
        final CameraDeviceImpl device = new CameraDeviceImpl(listener, handler);

        final Bag reply = execute(ServiceAction.CAMERA_OPEN, new Bag());
        switch (reply.getError()) {
            case Bag.ERROR_NONE:
                final IBinder token = reply.get(Bag.Key.CAMERA_TOKEN);
                if (token == null) {
                    Log.e("TellatecApi", "Missing camera token in reply");
                    device.fireError(CameraDevice.Listener.ERROR_CAMERA_SERVICE);
                    device.fireClosed();
                } else {
                    // The token is stored before the map insert so the device can send requests,
                    // and events for it can be routed, as soon as it is reachable.
                    device.mToken = token;
                    mDevices.put(token, device);
                }
                break;
            case Bag.ERROR_DISCONNECTED:
                device.fireDisconnected();
                device.fireClosed();
                break;
            default:
                device.fireError(CameraDevice.Listener.ERROR_CAMERA_SERVICE);
                device.fireClosed();
                break;
        }
    }

    /**
     * The lookup runs under the lock, but dispatch runs outside it so listener posting and session
     * work never hold the camera lock. A missing or unknown token finds no device, and the event
     * is ignored.
     */
    void handleEvent(ClientEvent event, Bag args) {
        final IBinder token = args.get(Bag.Key.CAMERA_TOKEN);
        final CameraDeviceImpl device;
        synchronized (this) {
            device = mDevices.get(token);
        }
        if (device != null)
            device.handleEvent(event, args);
    }

    /**
     * mToken stays null until open succeeds and is cleared again on close or disconnect; while it
     * is null, execute answers locally with ERROR_SESSION_CLOSED and nothing reaches the headset.
     * mClosing is set by close() and blocks new requests, new sessions and the forwarding of
     * session events.
     */
    private class CameraDeviceImpl extends CameraDevice {
        private final Listener mListener;
        private final Handler mHandler;
        private volatile IBinder mToken;
        private Map<IBinder, CaptureSessionImpl> mSessions;
        private volatile boolean mClosing;

        private CameraDeviceImpl(Listener listener, Handler handler) {
            mListener = listener;
            mHandler = handler;
            mToken = null;
            mSessions = new HashMap<>();
            mClosing = false;
        }

        private Bag execute(ServiceAction action, Bag args) {
            // The volatile token is read once into a local, so a concurrent clear between the null
            // check and the put cannot send a null token.
            IBinder token = mToken;
            if (token == null)
                return new Bag(Bag.ERROR_SESSION_CLOSED, "Camera closed");
            args.put(Bag.Key.CAMERA_TOKEN, token);
            return CameraImpl.this.execute(action, args);
        }

        /**
         * onDisconnected is skipped when close() was already called; sessions are then aborted and
         * closed before the device's onClosed is posted, and clearing the token last makes later
         * calls fail locally.
         */
        private void disconnect() {
            if (!mClosing)
                fireDisconnected();
            disconnectSessions();
            fireClosed();
            mToken = null;
        }

        /** Sessions are swapped out under the lock and aborted and closed outside it. */
        private void disconnectSessions() {
            final Map<IBinder, CaptureSessionImpl> sessions;
            synchronized (this) {
                sessions = mSessions;
                mSessions = new HashMap<>();
            }
            // Each session posts onCaptureSequenceAborted for every registered sequence and then
            // its own onClosed.
            for (CaptureSessionImpl session : sessions.values())
                session.disconnect();
        }

        private void handleEvent(ClientEvent event, Bag args) {
            switch (event) {
                case CAMERA_OPENED:
                    fireOpened();
                    break;
                case CAMERA_CLOSED:
                    // Session events are dropped once close() has been called, so sessions still
                    // open are aborted and closed here, as on disconnect, before the device.
                    disconnectSessions();
                    fireClosed();
                    synchronized (CameraImpl.this) {
                        // This map belongs to the camera and is guarded by the camera lock, not
                        // the device lock held elsewhere in this class.
                        mDevices.remove(mToken);
                    }
                    // Cleared only after the removal above, which looks the device up by this
                    // token; clearing it first would remove nothing.
                    mToken = null;
                    break;
                case CAMERA_DISCONNECTED:
                    fireDisconnected();
                    break;
                case CAMERA_ERROR:
                    // -1 is passed to onError when the event carries no CAMERA_ERROR code.
                    fireError(args.get(Bag.Key.CAMERA_ERROR, -1));
                    break;
                // Every other event is treated as a session event and routed by
                // CAMERA_SESSION_TOKEN.
                default:
                    final IBinder sessionToken = args.get(Bag.Key.CAMERA_SESSION_TOKEN);
                    final CaptureSessionImpl session;
                    synchronized (this) {
                        session = mSessions.get(sessionToken);
                    }
                    // Once close() has been called, session events are dropped even for sessions
                    // still in the map.
                    if (session != null && !mClosing)
                        session.handleEvent(event, args);
            }
        }

        /**
         * Each fire method posts one Runnable to the caller's Handler, so listener calls run on
         * that Handler's thread in the order they were posted.
         */
        private void fireOpened() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onOpened(CameraDeviceImpl.this);
                }
            });
        }

        private void fireClosed() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onClosed(CameraDeviceImpl.this);
                }
            });
        }

        private void fireDisconnected() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDisconnected(CameraDeviceImpl.this);
                }
            });
        }

        private void fireError(final int error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onError(CameraDeviceImpl.this, error);
                }
            });
        }

        @Override
        public String getId() {
            return CameraImpl.this.mId;
        }

        /**
         * mClosing is set before the request goes out so that events arriving while the close is
         * in flight stop reaching sessions. The token stays until the CAMERA_CLOSED event clears
         * it, and the reply is ignored.
         */
        @Override
        public void close() {
            mClosing = true;
            execute(ServiceAction.CAMERA_CLOSE, new Bag());
        }

        /**
         * Fails fast with IllegalStateException after close(); otherwise the template type is sent
         * and the builder is initialised from whatever Bag comes back.
         */
        @Override
        public CaptureRequest.Builder createCaptureRequest(int templateType) {
            if (mClosing)
                throw new IllegalStateException("Camera device is closing");
            final Bag args = new Bag();
            args.put(Bag.Key.CAMERA_TEMPLATE_TYPE, templateType);
            final Bag reply = execute(ServiceAction.CAMERA_CREATE_REQUEST, args);
            return new CameraCaptureRequest.Builder(reply);
        }

        /**
         * Synchronized on the device, the same lock that guards mSessions, so registration cannot
         * interleave with event lookups or disconnectSessions. A null handler is replaced by new
         * Handler(), bound to the calling thread's Looper. An error reply or a missing token posts
         * onConfigureFailed(0) and then onClosed; on success onConfigured waits for the
         * CAMERA_SESSION_CREATED event.
         */
        @Override
        public synchronized void createCaptureSession(List<Surface> outputs, CaptureSession.Listener listener,
                                                      Handler handler) {
            if (mClosing)
                throw new IllegalStateException("Camera device is closing");

            if (handler == null)
                handler = new Handler();
            final CaptureSessionImpl session = new CaptureSessionImpl(outputs, listener, handler);
            final Bag args = new Bag();
            // The session's own copy of the outputs is sent, so the output indexes in later events
            // refer to positions in mOutputs.
            args.extend(Bag.Key.CAMERA_OUTPUT, session.mOutputs);
            final Bag reply = execute(ServiceAction.CAMERA_CREATE_SESSION, args);
            if (reply.isError()) {
                session.fireConfigureFailed(0);
                session.fireClosed();
            } else {
                final IBinder token = reply.get(Bag.Key.CAMERA_SESSION_TOKEN);
                if (token == null) {
                    Log.e("TellatecApi", "Missing camera session token in reply");
                    session.fireConfigureFailed(0);
                    session.fireClosed();
                } else {
                    session.mSessionToken = token;
                    mSessions.put(token, session);
                }
            }
        }

        /**
         * mOutputs is a copy, so later changes to the caller's list cannot shift output indexes.
         * mCaptureCallbacks maps sequence IDs to callbacks under this session's lock, and
         * mLastSeenRepeatingSequenceId is -1 until an event for a repeating sequence arrives.
         */
        private class CaptureSessionImpl extends CaptureSession {
            private final ArrayList<Surface> mOutputs;
            private final Listener mListener;
            private final Handler mHandler;
            private volatile IBinder mSessionToken;
            private final SparseArray<CaptureCallbackWrapper> mCaptureCallbacks;
            private int mLastSeenRepeatingSequenceId;

            private CaptureSessionImpl(List<Surface> outputs, Listener listener, Handler handler) {
                mOutputs = new ArrayList<>(outputs);
                mListener = listener;
                mHandler = handler;
                mSessionToken = null;
                mCaptureCallbacks = new SparseArray<>();
                mLastSeenRepeatingSequenceId = -1;
            }

            /**
             * Every registered sequence, repeating ones included, is reported as aborted under the
             * session lock (only posting happens there), then onClosed is posted and the token is
             * cleared so later calls fail locally.
             */
            private void disconnect() {
                synchronized (this) {
                    for (int i = 0; i < mCaptureCallbacks.size(); i++)
                        mCaptureCallbacks.valueAt(i).fireCaptureSequenceAborted(mCaptureCallbacks.keyAt(i));
                }
                fireClosed();
                mSessionToken = null;
            }

            /**
             * Requests climb the chain session to device to camera to headset, each level adding
             * its own key: session token, camera token, then camera ID.
             */
            private Bag execute(ServiceAction action, Bag args) {
                IBinder token = mSessionToken;
                if (token == null)
                    return new Bag(Bag.ERROR_SESSION_CLOSED, "Capture session closed");
                args.put(Bag.Key.CAMERA_SESSION_TOKEN, token);
                return CameraDeviceImpl.this.execute(action, args);
            }

            private void handleEvent(ClientEvent event, Bag args) {
                CaptureCallbackWrapper callback;
                switch (event) {
                    case CAMERA_SESSION_CREATED:
                        fireConfigured();
                        break;
                    case CAMERA_SESSION_ERROR:
                        // With no code in the event, 0 is reported; the missing break lets a
                        // failed configuration also run the close steps below.
                        fireConfigureFailed(args.get(Bag.Key.CAMERA_SESSION_ERROR, 0));
                        // a failed configuration also closes the session
                    case CAMERA_SESSION_CLOSED:
                        fireClosed();
                        synchronized (CameraDeviceImpl.this) {
                            // Removal from the device map uses the device lock and must happen
                            // before the token is cleared, because it looks the session up by that
                            // token.
                            mSessions.remove(mSessionToken);
                        }
                        mSessionToken = null;
                        break;
                    case CAMERA_SESSION_ACTIVE:
                        fireActive();
                        break;
                    case CAMERA_SESSION_QUEUE_EMPTY:
                        fireCaptureQueueEmpty();
                        break;
                    case CAMERA_SESSION_READY:
                        fireReady();
                        break;
                    // Any other event counts as a capture event and must name its sequence;
                    // without CAMERA_SEQUENCE_ID it is ignored.
                    default:
                        if (!args.contains(Bag.Key.CAMERA_SEQUENCE_ID))
                            break;
                        int seqId = args.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
                        synchronized (this) {
                            callback = mCaptureCallbacks.get(seqId);
                            // a newer repeating sequence replaces the previous one
                            if (callback != null && callback.isRepeating()) {
                                if (mLastSeenRepeatingSequenceId != seqId) {
                                    mCaptureCallbacks.remove(mLastSeenRepeatingSequenceId);
                                    mLastSeenRepeatingSequenceId = seqId;
                                }
                            }
                        }
                        // The callback runs outside the lock; only sequences that are not
                        // repeating are removed when their handleEvent reports that the sequence
                        // ended.
                        if (callback != null && callback.handleEvent(event, args) && !callback.isRepeating())
                            synchronized (this) {
                                mCaptureCallbacks.remove(seqId);
                            }
                }
            }

            private void fireConfigured() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConfigured(CaptureSessionImpl.this);
                    }
                });
            }

            private void fireConfigureFailed(final int error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConfigureFailed(CaptureSessionImpl.this, error);
                    }
                });
            }

            private void fireClosed() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onClosed(CaptureSessionImpl.this);
                    }
                });
            }

            private void fireActive() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onActive(CaptureSessionImpl.this);
                    }
                });
            }

            private void fireCaptureQueueEmpty() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onCaptureQueueEmpty(CaptureSessionImpl.this);
                    }
                });
            }

            private void fireReady() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onReady(CaptureSessionImpl.this);
                    }
                });
            }

            /**
             * The token stays until the CAMERA_SESSION_CLOSED event clears it, and the reply is
             * ignored.
             */
            @Override
            public void close() {
                execute(ServiceAction.CAMERA_CLOSE_SESSION, new Bag());
            }

            @Override
            public void abortCaptures() {
                execute(ServiceAction.CAMERA_ABORT_CAPTURES, new Bag());
            }

            /**
             * The session lock is held across the remote call and the registration; handleEvent
             * needs the same lock to look a callback up, so an event for the new sequence that
             * arrives on another thread waits until its callback is in the array. Each request
             * must be a CameraCaptureRequest and is encoded against mOutputs. Returns the reply's
             * sequence ID, or -1 when it has none, and registers a callback only when the reply
             * succeeds with a non-negative ID and a listener was given.
             */
            @Override
            public synchronized int captureBurst(List<CaptureRequest> requests, CaptureListener listener, Handler handler) {
                Bag args = new Bag();
                for (CaptureRequest request : requests)
                    args.append(Bag.Key.CAMERA_REQUEST, ((CameraCaptureRequest) request).getBag(mOutputs));
                if (listener != null)
                    args.put(Bag.Key.CAMERA_NEED_CALLBACK, true);

                Bag reply = execute(ServiceAction.CAMERA_CAPTURE, args);
                int seqId = reply.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
                if (!reply.isError() && seqId >= 0 && listener != null) {
                    if (handler == null)
                        handler = new Handler();
                    CaptureCallbackWrapper callback = new CaptureCallbackWrapper(listener, handler,
                            new ArrayList<>(requests), false);
                    mCaptureCallbacks.put(seqId, callback);
                }
                return seqId;
            }

            /**
             * Works like captureBurst but marks the callback repeating, so it stays registered
             * after its sequence ends until a newer repeating sequence replaces it in handleEvent.
             */
            @Override
            public synchronized int setRepeatingBurst(List<CaptureRequest> requests, CaptureListener listener, Handler handler) {
                Bag args = new Bag();
                for (CaptureRequest request : requests)
                    args.append(Bag.Key.CAMERA_REQUEST, ((CameraCaptureRequest) request).getBag(mOutputs));
                if (listener != null)
                    args.put(Bag.Key.CAMERA_NEED_CALLBACK, true);

                Bag reply = execute(ServiceAction.CAMERA_SET_REPEATING_CAPTURE, args);
                int seqId = reply.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
                if (!reply.isError() && seqId >= 0 && listener != null) {
                    if (handler == null)
                        handler = new Handler();
                    CaptureCallbackWrapper callback = new CaptureCallbackWrapper(listener, handler,
                            new ArrayList<>(requests), true);
                    mCaptureCallbacks.put(seqId, callback);
                }
                return seqId;
            }

            @Override
            public void stopRepeating() {
                // Stopping sends the same action with no CAMERA_REQUEST entries.
                execute(ServiceAction.CAMERA_SET_REPEATING_CAPTURE, new Bag());
            }

            /**
             * Holds one sequence's listener, Handler and request list, and turns raw capture
             * events into typed listener calls.
             */
            private class CaptureCallbackWrapper {
                private final CaptureListener mCallback;
                private final Handler mHandler;
                private final List<CaptureRequest> mRequests;
                private final boolean mRepeating;

                private CaptureCallbackWrapper(CaptureListener callback, Handler handler,
                                               List<CaptureRequest> requests, boolean repeating) {
                    mCallback = callback;
                    mHandler = handler;
                    mRequests = requests;
                    mRepeating = repeating;
                }

                private boolean isRepeating() {
                    return mRepeating;
                }

                private void fireCaptureBufferLost(final CaptureRequest request,
                                                   final Surface target, final long frameNumber) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCaptureBufferLost(CaptureSessionImpl.this, request,
                                    target, frameNumber);
                        }
                    });
                }

                private void fireCaptureCompleted(final CaptureRequest request,
                                                  final CaptureResult result) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCaptureCompleted(CaptureSessionImpl.this, request, result);
                        }
                    });
                }

                private void fireCaptureFailed(final CaptureRequest request,
                                               final CaptureFailure failure) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCaptureFailed(CaptureSessionImpl.this, request, failure);
                        }
                    });
                }

                private void firePostprocessCompleted(final CaptureRequest request,
                                                      final CaptureResult result) {
                    // Delivered only when the listener also implements CaptureListener2; otherwise
                    // the event is ignored.
                    if (!(mCallback instanceof CaptureListener2))
                        return;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((CaptureListener2) mCallback).onPostProcessCompleted(CaptureSessionImpl.this, request, result);
                        }
                    });
                }

                private void fireCaptureSequenceCompleted(final int sequenceId, final long finalFrameNumber) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCaptureSequenceCompleted(CaptureSessionImpl.this, sequenceId, finalFrameNumber);
                        }
                    });
                }

                private void fireCaptureSequenceAborted(final int sequenceId) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCaptureSequenceAborted(CaptureSessionImpl.this, sequenceId);
                        }
                    });
                }

                private void fireCaptureStarted(final CaptureRequest request, final long timestamp,
                                                final long frameNumber) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCaptureStarted(CaptureSessionImpl.this, request, timestamp, frameNumber);
                        }
                    });
                }

                /** Returns true when the event ends the capture sequence. */
                private boolean handleEvent(ClientEvent event, Bag args) {
                    final CaptureRequest request;
                    final int seqId = args.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
                    switch (event) {
                        case CAMERA_CAPTURE_STARTED:
                            request = mRequests.get(args.get(Bag.Key.CAMERA_REQUEST_ID, -1));
                            fireCaptureStarted(request, args.get(Bag.Key.CAMERA_TIMESTAMP, 0L),
                                    args.get(Bag.Key.CAMERA_FRAME_NUMBER, -1L));
                            break;
                        case CAMERA_CAPTURE_BUFFER_LOST:
                            request = mRequests.get(args.get(Bag.Key.CAMERA_REQUEST_ID, -1));
                            fireCaptureBufferLost(request,
                                    mOutputs.get(args.get(Bag.Key.CAMERA_OUTPUT_ID, -1)),
                                    args.get(Bag.Key.CAMERA_FRAME_NUMBER, -1L));
                            break;
                        case CAMERA_CAPTURE_COMPLETED:
                            request = mRequests.get(args.get(Bag.Key.CAMERA_REQUEST_ID, -1));
                            // A negative status means success: -1 produces a CameraCaptureResult
                            // and onCaptureCompleted. Zero or above is a failure reason, so 2
                            // produces a CaptureFailureImpl with reason 2, and a missing status
                            // defaults to 0, which is also a failure.
                            int reason = args.get(Bag.Key.CAMERA_RESULT_STATUS, 0);
                            if (reason < 0)
                                fireCaptureCompleted(request, new CameraCaptureResult(request, args));
                            else
                                fireCaptureFailed(request, new CaptureFailureImpl(request, args));
                            break;
                        case CAMERA_CAPTURE_POSTPROCESS_COMPLETED:
                            request = mRequests.get(args.get(Bag.Key.CAMERA_REQUEST_ID, -1));
                            firePostprocessCompleted(request, new CameraCaptureResult(request, args));
                            break;
                        // Only sequence completion and abort return true, which lets the session
                        // drop a callback that is not repeating.
                        case CAMERA_SEQUENCE_COMPLETED:
                            fireCaptureSequenceCompleted(seqId, args.get(Bag.Key.CAMERA_FRAME_NUMBER, -1L));
                            return true;
                        case CAMERA_SEQUENCE_ABORTED:
                            fireCaptureSequenceAborted(seqId);
                            return true;
                    }
                    // Any other event, including ones this switch does not name, is ignored and
                    // leaves the sequence registered.
                    return false;
                }
            }
        }
    }

    /**
     * Copies the failure details from the event Bag when it is built. Missing keys default to
     * reason 0, sequence -1, frame -1 and dropped true, so wasImageCaptured() returns false when
     * the headset does not say.
     */
    private static final class CaptureFailureImpl extends CaptureFailure {
        private final CaptureRequest mRequest;
        private final int mReason;
        private final int mSequenceId;
        private final long mFrameNumber;
        private final boolean mDropped;

        private CaptureFailureImpl(CaptureRequest request, Bag args) {
            mRequest = request;
            mReason = args.get(Bag.Key.CAMERA_RESULT_STATUS, 0);
            mSequenceId = args.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
            mFrameNumber = args.get(Bag.Key.CAMERA_FRAME_NUMBER, -1L);
            mDropped = args.get(Bag.Key.CAMERA_FRAME_DROPPED, true);
        }

        @Override
        public CaptureRequest getRequest() {
            return mRequest;
        }

        @Override
        public int getReason() {
            return mReason;
        }

        @Override
        public int getSequenceId() {
            return mSequenceId;
        }

        @Override
        public long getFrameNumber() {
            return mFrameNumber;
        }

        @Override
        public boolean wasImageCaptured() {
            return !mDropped;
        }

        @Override
        public String toString() {
            return "CaptureFailure(seqId=" + mSequenceId + " frame=" + mFrameNumber +
                    " reason=" + mReason + " dropped=" + mDropped + " req=" + mRequest + ')';
        }
    }
}
