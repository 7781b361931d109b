package com.opentok.android;

/** Plain stand-in for the video SDK's error: only the members this app calls. */
public class OpentokError {

    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
