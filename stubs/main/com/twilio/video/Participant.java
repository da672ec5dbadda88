// Stand-in for the outside video SDK type of this name: another party in a room, with the
// identity and the video tracks it shares.
package com.twilio.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Participant {

    public interface Listener {
        void onAudioTrackAdded(Participant participant, AudioTrack audioTrack);

        void onAudioTrackRemoved(Participant participant, AudioTrack audioTrack);

        void onAudioTrackEnabled(Participant participant, AudioTrack audioTrack);

        void onAudioTrackDisabled(Participant participant, AudioTrack audioTrack);

        void onVideoTrackAdded(Participant participant, VideoTrack videoTrack);

        void onVideoTrackRemoved(Participant participant, VideoTrack videoTrack);

        void onVideoTrackEnabled(Participant participant, VideoTrack videoTrack);

        void onVideoTrackDisabled(Participant participant, VideoTrack videoTrack);
    }

    private final String identity;
    // Guarded by Video.LOCK.
    final List<VideoTrack> videoTracks;
    volatile Listener listener;

    Participant(String identity, List<? extends VideoTrack> videoTracks) {
        this.identity = identity;
        this.videoTracks = new ArrayList<VideoTrack>(videoTracks);
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * A copy of the tracks shared now. The tracks are shared with the connecting side, so a
     * renderer added here shows up on the track it published.
     */
    public List<VideoTrack> getVideoTracks() {
        synchronized (Video.LOCK) {
            return Collections.unmodifiableList(new ArrayList<VideoTrack>(videoTracks));
        }
    }

    /**
     * The listener hears, on the main thread, of the video tracks the other side adds or
     * removes through its LocalParticipant.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
