/*
 * Adapts a framework camera2 capture session to the compatibility CameraCaptureSession. The owning
 * device builds this object and hands mStateCallbackAndroid to the framework. The framework
 * session becomes reachable here only once that callback reports configuration success or failure,
 * and until then every request method throws IllegalStateException. Each request is unwrapped to
 * its framework form, and each caller callback is wrapped so that its events name this object
 * rather than the framework session. Framework CameraAccessExceptions are rethrown as the
 * compatibility type.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.tellatec.smartglass.support.camera2.CameraAccessException;
import com.tellatec.smartglass.support.camera2.CameraCaptureSession;
import com.tellatec.smartglass.support.camera2.CameraDevice;
import com.tellatec.smartglass.support.camera2.CaptureRequest;

/**
 * A framework capture session behind the compatibility API. Requests must have been built for a
 * phone camera; results and failures reach the caller wrapped, with the caller's request.
 */
final class CameraCaptureSessionImplAndroid extends CameraCaptureSession {
    private final CameraDevice mDevice;
    private final StateCallback mCallback;
    /**
     * Written on the callback's handler thread and read from whichever thread issues requests,
     * hence volatile. It stays null until onConfigured or onConfigureFailed runs.
     */
    private volatile android.hardware.camera2.CameraCaptureSession mSession;

    /**
     * Passed to the framework; it records the framework session before forwarding each event.
     */
    final android.hardware.camera2.CameraCaptureSession.StateCallback mStateCallbackAndroid =
            new android.hardware.camera2.CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull android.hardware.camera2.CameraCaptureSession session) {
                    // The framework session does not exist when this wrapper is built, so it can
                    // only be captured here; without this, session() would always throw.
                    mSession = session;
                    mCallback.onConfigured(CameraCaptureSessionImplAndroid.this);
                }

                @Override
                public void onConfigureFailed(@NonNull android.hardware.camera2.CameraCaptureSession session) {
                    // Recorded even on failure, so close() can still release the framework session
                    // and request methods reach the framework instead of throwing.
                    mSession = session;
                    mCallback.onConfigureFailed(CameraCaptureSessionImplAndroid.this);
                }

                @Override
                public void onReady(@NonNull android.hardware.camera2.CameraCaptureSession session) {
                    mCallback.onReady(CameraCaptureSessionImplAndroid.this);
                }

                @Override
                public void onActive(@NonNull android.hardware.camera2.CameraCaptureSession session) {
                    mCallback.onActive(CameraCaptureSessionImplAndroid.this);
                }

                @Override
                public void onClosed(@NonNull android.hardware.camera2.CameraCaptureSession session) {
                    mCallback.onClosed(CameraCaptureSessionImplAndroid.this);
                }
            };

    /**
     * A null callback is rejected at once because every state event is forwarded to it without a
     * check; the device is stored as given.
     */
    CameraCaptureSessionImplAndroid(CameraDevice device, StateCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("'callback' may not be 'null'.");
        mDevice = device;
        mCallback = callback;
    }

    /**
     * Guards every request method: calling capture, setRepeatingRequest, stopRepeating or
     * abortCaptures before the first configure event throws IllegalStateException.
     */
    private android.hardware.camera2.CameraCaptureSession session() {
        if (mSession == null)
            throw new IllegalStateException("Session is not configured.");
        return mSession;
    }

    /**
     * Only a CaptureRequestImplAndroid carries a framework request; a headset request or null
     * fails with IllegalArgumentException, since instanceof is false for null.
     */
    private static android.hardware.camera2.CaptureRequest toAndroid(CaptureRequest request) {
        if (!(request instanceof CaptureRequestImplAndroid))
            throw new IllegalArgumentException("Request was not built for an Android camera.");
        return ((CaptureRequestImplAndroid) request).getRequest();
    }

    /**
     * A null callback stays null, so the framework gets no listener. Otherwise each forwarded
     * event names this wrapper as the session and passes the framework request through
     * CaptureRequestImplAndroid.fromAndroid, with results and failures wrapped in
     * CaptureResultImplAndroid and CaptureFailureImpl. onCaptureProgressed and onCaptureBufferLost
     * are not overridden, so those events go nowhere.
     */
    private android.hardware.camera2.CameraCaptureSession.CaptureCallback wrap(final CaptureCallback callback) {
        if (callback == null)
            return null;
        return new android.hardware.camera2.CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(@NonNull android.hardware.camera2.CameraCaptureSession session,
                                         @NonNull android.hardware.camera2.CaptureRequest request,
                                         long timestamp, long frameNumber) {
                callback.onCaptureStarted(CameraCaptureSessionImplAndroid.this,
                        CaptureRequestImplAndroid.fromAndroid(request), timestamp, frameNumber);
            }

            @Override
            public void onCaptureCompleted(@NonNull android.hardware.camera2.CameraCaptureSession session,
                                           @NonNull android.hardware.camera2.CaptureRequest request,
                                           @NonNull TotalCaptureResult result) {
                callback.onCaptureCompleted(CameraCaptureSessionImplAndroid.this,
                        CaptureRequestImplAndroid.fromAndroid(request), new CaptureResultImplAndroid(result));
            }

            @Override
            public void onCaptureFailed(@NonNull android.hardware.camera2.CameraCaptureSession session,
                                        @NonNull android.hardware.camera2.CaptureRequest request,
                                        @NonNull android.hardware.camera2.CaptureFailure failure) {
                callback.onCaptureFailed(CameraCaptureSessionImplAndroid.this,
                        CaptureRequestImplAndroid.fromAndroid(request), new CaptureFailureImpl(failure));
            }

            @Override
            public void onCaptureSequenceCompleted(@NonNull android.hardware.camera2.CameraCaptureSession session,
                                                   int sequenceId, long frameNumber) {
                callback.onCaptureSequenceCompleted(CameraCaptureSessionImplAndroid.this, sequenceId, frameNumber);
            }

            @Override
            public void onCaptureSequenceAborted(@NonNull android.hardware.camera2.CameraCaptureSession session,
                                                 int sequenceId) {
                callback.onCaptureSequenceAborted(CameraCaptureSessionImplAndroid.this, sequenceId);
            }
        };
    }

    @Override
    public CameraDevice getDevice() {
        return mDevice;
    }

    @Override
    public int capture(CaptureRequest request, CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        try {
            // Arguments run left to right, so an unconfigured session throws before the request
            // type is checked. The handler goes through handlerOrCurrent only when there is a
            // callback; with none it is passed as given, possibly null. Example: callback set,
            // handler null, on a thread with no Looper gives IllegalArgumentException.
            return session().capture(toAndroid(request), wrap(callback),
                    callback == null ? handler : CameraDeviceImplAndroid.handlerOrCurrent(handler));
        } catch (android.hardware.camera2.CameraAccessException e) {
            // Callers catch one exception type whichever camera backs the session.
            throw new CameraAccessException(e);
        }
    }

    @Override
    public int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        try {
            // Same handler rule and exception order as capture; the framework's sequence id is
            // returned unchanged.
            return session().setRepeatingRequest(toAndroid(request), wrap(callback),
                    callback == null ? handler : CameraDeviceImplAndroid.handlerOrCurrent(handler));
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new CameraAccessException(e);
        }
    }

    @Override
    public void stopRepeating() throws CameraAccessException {
        try {
            // Needs a configured session like the request methods; framework errors are wrapped
            // the same way.
            session().stopRepeating();
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new CameraAccessException(e);
        }
    }

    @Override
    public void abortCaptures() throws CameraAccessException {
        try {
            session().abortCaptures();
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new CameraAccessException(e);
        }
    }

    @Override
    public void close() {
        // Before any configure event there is nothing to release, so close() is then a no-op
        // rather than an error.
        if (mSession != null)
            mSession.close();
    }
}
