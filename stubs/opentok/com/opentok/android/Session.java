package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.otwebrtc.ContextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the video SDK's session: only the members this app calls. The video server's
 * part runs in this process: sessions built with the same session id see each other's streams,
 * and the operator (the stand-in server, tests) adds the expert's streams with
 * publishStandInStream. Listeners are called on the main thread, as the SDK calls them.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    /** Kept only: an in-process session never loses its connection. */
    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    public static class Builder {

        public static class IceServer {
            public final String url;
            public final String user;
            public final String credential;

            public IceServer(String url, String user, String credential) {
                this.url = url;
                this.user = user;
                this.credential = credential;
            }
        }

        public enum IncludeServers { All, Custom }

        public enum TransportPolicy { All, Relay }

        private final String sessionId;
        private List<IceServer> iceServers = Collections.emptyList();
        private IncludeServers includeServers = IncludeServers.All;
        private TransportPolicy transportPolicy = TransportPolicy.All;

        public Builder(Context context, String apiKey, String sessionId) {
            ContextUtils.initialize(context);
            this.sessionId = sessionId;
        }

        public Builder setCustomIceServers(List<IceServer> servers, IncludeServers include) {
            iceServers = servers;
            includeServers = include;
            return this;
        }

        public Builder setIceRouting(TransportPolicy policy) {
            transportPolicy = policy;
            return this;
        }

        public Session build() {
            return new Session(this);
        }
    }

    // The video server's part: connected sessions and published streams by session id.
    private static final Map<String, List<Session>> SESSIONS = new HashMap<>();
    private static final Map<String, List<Stream>> STREAMS = new HashMap<>();

    private final String sessionId;
    private final List<Builder.IceServer> iceServers;
    private final Builder.IncludeServers includeServers;
    private final Builder.TransportPolicy transportPolicy;
    private final List<PublisherKit> published = new ArrayList<>();
    private SessionListener listener;
    private ReconnectionListener reconnectionListener;
    private volatile boolean connected;

    private Session(Builder builder) {
        sessionId = builder.sessionId;
        iceServers = builder.iceServers;
        includeServers = builder.includeServers;
        transportPolicy = builder.transportPolicy;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The ICE settings the session was built with (nothing to route in-process; kept to be read). */
    public List<Builder.IceServer> getIceServers() {
        return iceServers;
    }

    public Builder.IncludeServers getIncludeServers() {
        return includeServers;
    }

    public Builder.TransportPolicy getTransportPolicy() {
        return transportPolicy;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void setReconnectionListener(ReconnectionListener listener) {
        reconnectionListener = listener;
    }

    /** Calls onConnected, then onStreamReceived for each stream already in the session. */
    public void connect(String token) {
        if (token == null || token.isEmpty()) {
            error("Invalid token");
            return;
        }
        List<Stream> present;
        synchronized (SESSIONS) {
            if (connected) return;
            connected = true;
            sessionsIn(sessionId).add(this);
            present = new ArrayList<>(streamsIn(sessionId));
        }
        if (AudioDeviceManager.device != null) AudioDeviceManager.device.startRenderer();
        runOnMain(() -> {
            if (connected && listener != null) listener.onConnected(this);
        });
        for (Stream stream : present) report(stream, true);
    }

    /** Unpublishes this session's publishers, leaves the session and calls onDisconnected. */
    public void disconnect() {
        if (!connected) return;
        for (PublisherKit publisher : new ArrayList<>(published)) unpublish(publisher);
        synchronized (SESSIONS) {
            sessionsIn(sessionId).remove(this);
            connected = false;
        }
        if (AudioDeviceManager.device != null) AudioDeviceManager.device.stopRenderer();
        runOnMain(() -> {
            if (listener != null) listener.onDisconnected(this);
        });
    }

    /**
     * Initialises the publisher's capturer now; then, on the main thread, starts its capture unless
     * the app already did, shows the stream to the other sessions and calls onStreamCreated. A
     * capturer that fails is reported to the publisher's onError.
     */
    public void publish(PublisherKit publisher) {
        if (!connected) {
            publisher.error("Session is not connected");
            return;
        }
        if (publisher.session != null) return;
        BaseVideoCapturer capturer = publisher.getCapturer();
        try {
            capturer.init();
        } catch (RuntimeException e) {
            publisher.error("Capturer failed to start: " + e.getMessage());
            return;
        }
        Stream stream = new Stream(publisher.name,
                publisher.getPublisherVideoType() == PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen
                        ? Stream.StreamVideoType.StreamVideoTypeScreen : Stream.StreamVideoType.StreamVideoTypeCamera,
                true, true, this, publisher);
        publisher.session = this;
        publisher.stream = stream;
        published.add(publisher);
        if (AudioDeviceManager.device != null) AudioDeviceManager.device.startCapturer();
        runOnMain(() -> {
            if (publisher.stream != stream) return;
            if (!capturer.isCaptureStarted() && capturer.startCapture() < 0) {
                publisher.error("Capturer failed to start");
            }
            add(sessionId, stream);
            if (publisher.listener != null) publisher.listener.onStreamCreated(publisher, stream);
        });
    }

    /** Stops the capture, drops the stream from the other sessions and calls onStreamDestroyed. */
    public void unpublish(PublisherKit publisher) {
        Stream stream = publisher.stream;
        if (publisher.session != this || stream == null) return;
        publisher.session = null;
        publisher.stream = null;
        published.remove(publisher);
        publisher.getCapturer().stopCapture();
        if (AudioDeviceManager.device != null) AudioDeviceManager.device.stopCapturer();
        if (!drop(sessionId, stream)) return;
        runOnMain(() -> {
            if (publisher.listener != null) publisher.listener.onStreamDestroyed(publisher, stream);
        });
    }

    /** Calls onError when this session is not connected or the stream is not (or no longer) in it. */
    public void subscribe(SubscriberKit subscriber) {
        synchronized (SESSIONS) {
            if (connected && streamsIn(sessionId).contains(subscriber.stream)) return;
        }
        error("Stream not found in session: " + subscriber.stream.getName());
    }

    /**
     * The operator's entry point (the stand-in server and tests play the expert with it): publishes
     * a stream named streamName in sessionId, as a remote participant would, and reports it to the
     * connected sessions. SHARESCREENSTREAMING is a screen stream, any other name a camera stream;
     * SHARESCREENSTREAMING and SHARECAMSTREAMING carry video only, the rest (the expert's voice,
     * GUESTAUDIO...) audio only.
     */
    public static void publishStandInStream(String sessionId, String streamName) {
        boolean screen = streamName.equals("SHARESCREENSTREAMING");
        boolean share = screen || streamName.equals("SHARECAMSTREAMING");
        add(sessionId, new Stream(streamName,
                screen ? Stream.StreamVideoType.StreamVideoTypeScreen : Stream.StreamVideoType.StreamVideoTypeCamera,
                !share, share, null, null));
    }

    /** The operator's entry point: drops the stand-in stream named streamName; false when none is there. */
    public static boolean dropStandInStream(String sessionId, String streamName) {
        Stream found = null;
        synchronized (SESSIONS) {
            for (Stream stream : streamsIn(sessionId)) {
                if (stream.publisher == null && stream.getName().equals(streamName)) found = stream;
            }
        }
        return found != null && drop(sessionId, found);
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void add(String sessionId, Stream stream) {
        List<Session> sessions;
        synchronized (SESSIONS) {
            streamsIn(sessionId).add(stream);
            sessions = new ArrayList<>(sessionsIn(sessionId));
        }
        for (Session session : sessions) {
            if (session != stream.owner) session.report(stream, true);
        }
    }

    private static boolean drop(String sessionId, Stream stream) {
        List<Session> sessions;
        synchronized (SESSIONS) {
            if (!streamsIn(sessionId).remove(stream)) return false;
            sessions = new ArrayList<>(sessionsIn(sessionId));
        }
        for (Session session : sessions) {
            if (session != stream.owner) session.report(stream, false);
        }
        return true;
    }

    private static List<Session> sessionsIn(String sessionId) {
        return SESSIONS.computeIfAbsent(sessionId, id -> new ArrayList<>());
    }

    private static List<Stream> streamsIn(String sessionId) {
        return STREAMS.computeIfAbsent(sessionId, id -> new ArrayList<>());
    }

    private void report(Stream stream, boolean received) {
        runOnMain(() -> {
            if (!connected || listener == null) return;
            if (received) listener.onStreamReceived(this, stream);
            else listener.onStreamDropped(this, stream);
        });
    }

    private void error(String message) {
        OpentokError error = new OpentokError(message);
        runOnMain(() -> {
            if (listener != null) listener.onError(this, error);
        });
    }
}
