package com.tellatec.smartglass.core.camera;

import android.os.Handler;

import java.util.Collections;
import java.util.List;

/**
 * A configured set of output surfaces of a {@link CameraDevice} that capture requests are
 * submitted to.
 */
public abstract class CaptureSession {
    /**
     * Session state callbacks, posted to the handler given to CameraDevice.createCaptureSession.
     */
    public interface Listener {
        void onConfigured(CaptureSession session);

        void onConfigureFailed(CaptureSession session, int reason);

        void onClosed(CaptureSession session);

        void onActive(CaptureSession session);

        void onCaptureQueueEmpty(CaptureSession session);

        void onReady(CaptureSession session);
    }

    /**
     * Close the session.
     */
    public abstract void close();

    /**
     * Discard all pending and repeating captures.
     */
    public abstract void abortCaptures();

    /**
     * Submit requests to be captured once, in order.
     *
     * @param listener capture callbacks, or null for none
     * @param handler  handler for the callbacks, or null for the calling thread
     * @return sequence id, or -1 on failure
     */
    public abstract int captureBurst(List<CaptureRequest> requests, CaptureListener listener, Handler handler);

    /**
     * Submit requests to be captured repeatedly, replacing any earlier repeating requests.
     *
     * @return sequence id, or -1 on failure
     */
    public abstract int setRepeatingBurst(List<CaptureRequest> requests, CaptureListener listener, Handler handler);

    /**
     * Stop the repeating requests.
     */
    public abstract void stopRepeating();

    /**
     * Submit one request to be captured once.
     *
     * @return sequence id, or -1 on failure
     */
    public int capture(CaptureRequest request, CaptureListener listener, Handler handler) {
        return captureBurst(Collections.singletonList(request), listener, handler);
    }

    /**
     * Submit one request to be captured repeatedly.
     *
     * @return sequence id, or -1 on failure
     */
    public int setRepeatingRequest(CaptureRequest request, CaptureListener listener, Handler handler) {
        return setRepeatingBurst(Collections.singletonList(request), listener, handler);
    }
}
