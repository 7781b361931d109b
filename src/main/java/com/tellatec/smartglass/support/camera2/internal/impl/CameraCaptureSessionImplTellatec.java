/*
 * Adapts a core SDK capture session to the compatibility CameraCaptureSession. The device creates
 * this object and hands mListenerTellatec to the core. The core session is recorded only on
 * onConfigured, and until then request methods throw IllegalStateException. Requests are unwrapped
 * to core requests, caller callbacks are wrapped so events name this object, and a negative
 * sequence id from the core becomes a CameraAccessException.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.os.Handler;
import android.view.Surface;

import com.tellatec.smartglass.core.camera.CaptureListener;
import com.tellatec.smartglass.core.camera.CaptureSession;
import com.tellatec.smartglass.support.camera2.CameraAccessException;
import com.tellatec.smartglass.support.camera2.CameraCaptureSession;
import com.tellatec.smartglass.support.camera2.CameraDevice;
import com.tellatec.smartglass.support.camera2.CaptureRequest;

/**
 * A core SDK capture session behind the compatibility API. Requests must have been built for a
 * headset camera; results and failures reach the caller wrapped, with the caller's request.
 */
final class CameraCaptureSessionImplTellatec extends CameraCaptureSession {
    private final CameraDevice mDevice;
    private final StateCallback mCallback;
    /**
     * Volatile because the listener sets it on the core's callback thread while requests may come
     * from another.
     */
    private volatile CaptureSession mSession;

    /**
     * Passed to the core; it records the core session before forwarding each event.
     */
    final CaptureSession.Listener mListenerTellatec = new CaptureSession.Listener() {
        @Override
        public void onConfigured(CaptureSession session) {
            // Only success records the session. After a failed configuration it stays null, so
            // requests throw IllegalStateException and close() does nothing.
            mSession = session;
            mCallback.onConfigured(CameraCaptureSessionImplTellatec.this);
        }

        @Override
        public void onConfigureFailed(CaptureSession session, int reason) {
            // The core's failure reason is dropped, because the compatibility callback takes only
            // the session.
            mCallback.onConfigureFailed(CameraCaptureSessionImplTellatec.this);
        }

        @Override
        public void onClosed(CaptureSession session) {
            mCallback.onClosed(CameraCaptureSessionImplTellatec.this);
        }

        @Override
        public void onActive(CaptureSession session) {
            mCallback.onActive(CameraCaptureSessionImplTellatec.this);
        }

        // Has no compatibility counterpart and is not forwarded.
        @Override
        public void onCaptureQueueEmpty(CaptureSession session) {
        }

        @Override
        public void onReady(CaptureSession session) {
            mCallback.onReady(CameraCaptureSessionImplTellatec.this);
        }
    };

    CameraCaptureSessionImplTellatec(CameraDevice device, StateCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("'callback' may not be 'null'.");
        mDevice = device;
        mCallback = callback;
    }

    private CaptureSession session() {
        if (mSession == null)
            throw new IllegalStateException("Session is not configured.");
        return mSession;
    }

    /**
     * A request built for the phone side, or null, fails with IllegalArgumentException.
     */
    private static com.tellatec.smartglass.core.camera.CaptureRequest toTellatec(CaptureRequest request) {
        if (!(request instanceof CaptureRequestImplTellatec))
            throw new IllegalArgumentException("Request was not built for a Tellatec camera.");
        return ((CaptureRequestImplTellatec) request).getRequest();
    }

    /**
     * A null callback stays null. Otherwise events name this wrapper as the session and pass the
     * core request through fromTellatec, with results wrapped in CaptureResultImplTellatec and
     * failures in CaptureFailureImpl.
     */
    private CaptureListener wrap(final CaptureCallback callback) {
        if (callback == null)
            return null;
        return new CaptureListener() {
            @Override
            public void onCaptureStarted(CaptureSession session, com.tellatec.smartglass.core.camera.CaptureRequest request,
                                         long timestamp, long frameNumber) {
                callback.onCaptureStarted(CameraCaptureSessionImplTellatec.this,
                        CaptureRequestImplTellatec.fromTellatec(request), timestamp, frameNumber);
            }

            @Override
            public void onCaptureCompleted(CaptureSession session, com.tellatec.smartglass.core.camera.CaptureRequest request,
                                           com.tellatec.smartglass.core.camera.CaptureResult result) {
                callback.onCaptureCompleted(CameraCaptureSessionImplTellatec.this,
                        CaptureRequestImplTellatec.fromTellatec(request), new CaptureResultImplTellatec(result));
            }

            @Override
            public void onCaptureFailed(CaptureSession session, com.tellatec.smartglass.core.camera.CaptureRequest request,
                                        com.tellatec.smartglass.core.camera.CaptureFailure failure) {
                callback.onCaptureFailed(CameraCaptureSessionImplTellatec.this,
                        CaptureRequestImplTellatec.fromTellatec(request), new CaptureFailureImpl(failure));
            }

            @Override
            public void onCaptureSequenceCompleted(CaptureSession session, int sequenceId, long frameNumber) {
                callback.onCaptureSequenceCompleted(CameraCaptureSessionImplTellatec.this, sequenceId, frameNumber);
            }

            @Override
            public void onCaptureSequenceAborted(CaptureSession session, int sequenceId) {
                callback.onCaptureSequenceAborted(CameraCaptureSessionImplTellatec.this, sequenceId);
            }

            // Dropped, so a caller sees nothing when an output buffer is lost.
            @Override
            public void onCaptureBufferLost(CaptureSession session, com.tellatec.smartglass.core.camera.CaptureRequest request,
                                            Surface target, long frameNumber) {
            }
        };
    }

    /**
     * Turns the core's negative sequence id into an exception with CAMERA_ERROR. Example: -1
     * throws, while 0 or 7 is returned unchanged.
     */
    private static int checked(int sequenceId) throws CameraAccessException {
        if (sequenceId < 0)
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "Tellatec camera refused the request.");
        return sequenceId;
    }

    @Override
    public CameraDevice getDevice() {
        return mDevice;
    }

    @Override
    public int capture(CaptureRequest request, CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        // The handler is passed as given, even when null; the phone side resolves it first.
        // session(), toTellatec and wrap run in that order, so an unconfigured session is reported
        // before a wrong request.
        return checked(session().capture(toTellatec(request), wrap(callback), handler));
    }

    @Override
    public int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        // Same order and sequence-id check as capture.
        return checked(session().setRepeatingRequest(toTellatec(request), wrap(callback), handler));
    }

    @Override
    public void stopRepeating() {
        // Declares no CameraAccessException; the only failure raised here is IllegalStateException
        // on an unconfigured session.
        session().stopRepeating();
    }

    @Override
    public void abortCaptures() {
        session().abortCaptures();
    }

    @Override
    public void close() {
        // A session that never configured, including one that failed, is left alone.
        if (mSession != null)
            mSession.close();
    }
}
