package com.opentok.android;

/** Plain stand-in for the video SDK's stream: only the members this app calls. */
public class Stream {

    public enum StreamVideoType { StreamVideoTypeCamera, StreamVideoTypeScreen }

    private final String name;
    private final StreamVideoType videoType;
    private final boolean audio;
    private final boolean video;
    /** The session and publisher that published it; both null for an operator's stand-in stream. */
    final Session owner;
    final PublisherKit publisher;

    Stream(String name, StreamVideoType videoType, boolean audio, boolean video, Session owner, PublisherKit publisher) {
        this.name = name;
        this.videoType = videoType;
        this.audio = audio;
        this.video = video;
        this.owner = owner;
        this.publisher = publisher;
    }

    public String getName() {
        return name;
    }

    public StreamVideoType getStreamVideoType() {
        return videoType;
    }

    /** A published stream follows its publisher's flags, so a muted microphone shows here. */
    public boolean hasAudio() {
        return publisher != null ? publisher.getPublishAudio() : audio;
    }

    public boolean hasVideo() {
        return publisher != null ? publisher.getPublishVideo() : video;
    }
}
