// Stand-in for the outside video SDK type of this name: a video track keeping the list of
// renderers it is shown on. Every add is recorded, so adding the same renderer twice lists it
// twice; a remove takes out one entry.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {

    volatile boolean enabled;
    final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

    VideoTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void addRenderer(VideoRenderer videoRenderer) {
        renderers.add(videoRenderer);
    }

    public synchronized void removeRenderer(VideoRenderer videoRenderer) {
        renderers.remove(videoRenderer);
    }

    /**
     * A copy of the renderers the track is shown on, in the order they were added.
     */
    public synchronized List<VideoRenderer> getRenderers() {
        return new ArrayList<VideoRenderer>(renderers);
    }
}
