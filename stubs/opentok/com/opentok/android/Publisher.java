package com.opentok.android;

import android.content.Context;

import org.otwebrtc.ContextUtils;

/** Plain stand-in for the video SDK's camera publisher: only the members this app calls. */
public class Publisher extends PublisherKit {

    public enum CameraCaptureResolution { LOW, MEDIUM, HIGH }

    public enum CameraCaptureFrameRate { FPS_7, FPS_15 }

    public static class Builder {
        private final Context context;
        private BaseVideoCapturer capturer;
        private String name;

        public Builder(Context context) {
            this.context = context;
            ContextUtils.initialize(context);
        }

        /** Required here: this stand-in has no camera of its own. */
        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** A custom capturer chooses its own size, so this only keeps the chain. */
        public Builder resolution(CameraCaptureResolution resolution) {
            return this;
        }

        /** A custom capturer chooses its own rate, so this only keeps the chain. */
        public Builder frameRate(CameraCaptureFrameRate frameRate) {
            return this;
        }

        public Publisher build() {
            if (capturer == null) throw new IllegalStateException("The stand-in publisher needs a capturer");
            return new Publisher(context, name, capturer);
        }
    }

    private Publisher(Context context, String name, BaseVideoCapturer capturer) {
        super(context, name, capturer);
    }

    /** The view already shows every frame the capturer provides, so there is nothing more to start. */
    public void startPreview() {
    }
}
