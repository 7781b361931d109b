package com.opentok.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Plain stand-in for the video SDK's publisher: only the members this app calls. Its view shows
 * the last frame its capturer provided.
 */
public class PublisherKit {

    public enum PublisherKitVideoType { PublisherKitVideoTypeCamera, PublisherKitVideoTypeScreen }

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    final String name;
    private final BaseVideoCapturer capturer;
    private final ImageView view;
    PublisherListener listener;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    private boolean audioFallbackEnabled = true;
    private PublisherKitVideoType videoType = PublisherKitVideoType.PublisherKitVideoTypeCamera;
    /** The session publishing it and its stream there; null while unpublished. */
    Session session;
    Stream stream;

    PublisherKit(Context context, String name, BaseVideoCapturer capturer) {
        this.name = name == null ? "" : name;
        this.capturer = capturer;
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The video fills whatever the app adds it to, as the SDK's renderer does.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        capturer.view = view;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public View getView() {
        return view;
    }

    /** STYLE_VIDEO_SCALE with STYLE_VIDEO_FILL crops the frame to fill the view; other values fit it. */
    public void setStyle(String key, String value) {
        if (BaseVideoRenderer.STYLE_VIDEO_SCALE.equals(key)) {
            view.setScaleType(BaseVideoRenderer.STYLE_VIDEO_FILL.equals(value)
                    ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        }
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public boolean getAudioFallbackEnabled() {
        return audioFallbackEnabled;
    }

    public void setAudioFallbackEnabled(boolean enabled) {
        audioFallbackEnabled = enabled;
    }

    public PublisherKitVideoType getPublisherVideoType() {
        return videoType;
    }

    public void setPublisherVideoType(PublisherKitVideoType type) {
        videoType = type;
    }

    /** Unpublishes it if needed and releases its view; the capturer is the app's to destroy. */
    public void destroy() {
        if (session != null) session.unpublish(this);
        if (capturer.view == view) capturer.view = null;
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    void error(String message) {
        OpentokError error = new OpentokError(message);
        Session.runOnMain(() -> {
            if (listener != null) listener.onError(this, error);
        });
    }
}
