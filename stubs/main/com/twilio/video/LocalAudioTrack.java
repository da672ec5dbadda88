// Stand-in for the outside video SDK type of this name: the device's own audio track. Once
// released it stays disabled.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack extends AudioTrack {

    private volatile boolean released;

    private LocalAudioTrack(boolean enabled) {
        super(enabled);
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        // Always a track here; the video SDK gives null when the track cannot be made.
        return new LocalAudioTrack(enabled);
    }

    /**
     * Has no effect after release.
     */
    public void enable(boolean enable) {
        if (!released) {
            enabled = enable;
        }
    }

    public void release() {
        released = true;
        enabled = false;
    }
}
