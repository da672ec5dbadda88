// Stand-in for the outside video SDK type of this name: another party in a room, with the
// identity and video tracks it connected with.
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
    private final List<VideoTrack> videoTracks;
    private volatile Listener listener;

    Participant(String identity, List<? extends VideoTrack> videoTracks) {
        this.identity = identity;
        this.videoTracks = Collections.unmodifiableList(new ArrayList<VideoTrack>(videoTracks));
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * The tracks are shared with the connecting side, so a renderer added here shows up on the
     * track it published.
     */
    public List<VideoTrack> getVideoTracks() {
        return videoTracks;
    }

    /**
     * The in-process room server keeps each participant's tracks fixed, so the listener is
     * stored but never called.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
