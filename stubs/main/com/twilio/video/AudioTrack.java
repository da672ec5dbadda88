// Stand-in for the outside video SDK type of this name: an audio track that is either enabled
// or not. No sound flows in the stand-in.
package com.twilio.video;

public class AudioTrack {

    volatile boolean enabled;

    AudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
