// Stand-in for the outside video SDK type of this name: the device's own video track, made
// from a capturer. Release disables it and drops its renderers; it stays disabled afterwards.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {

    private final VideoCapturer videoCapturer;
    private volatile boolean released;

    private LocalVideoTrack(boolean enabled, VideoCapturer videoCapturer) {
        super(enabled);
        this.videoCapturer = videoCapturer;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        if (videoCapturer == null) {
            throw new IllegalArgumentException("videoCapturer must not be null");
        }
        // Always a track here; the video SDK gives null when the track cannot be made.
        return new LocalVideoTrack(enabled, videoCapturer);
    }

    /**
     * Has no effect after release.
     */
    public void enable(boolean enable) {
        if (!released) {
            enabled = enable;
        }
    }

    public synchronized void release() {
        released = true;
        enabled = false;
        renderers.clear();
    }
}
