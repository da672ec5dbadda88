// Stand-in for the outside video SDK type of this name: what Video.connect needs to join a room.
// The in-process room server uses the access token as the participant's identity.
package com.twilio.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectOptions {

    final String accessToken;
    final String roomName;
    final List<LocalAudioTrack> audioTracks;
    final List<LocalVideoTrack> videoTracks;
    final IceOptions iceOptions;

    private ConnectOptions(Builder builder) {
        this.accessToken = builder.accessToken;
        this.roomName = builder.roomName;
        this.audioTracks = Collections.unmodifiableList(new ArrayList<LocalAudioTrack>(builder.audioTracks));
        this.videoTracks = Collections.unmodifiableList(new ArrayList<LocalVideoTrack>(builder.videoTracks));
        this.iceOptions = builder.iceOptions;
    }

    public static class Builder {

        private final String accessToken;
        private String roomName;
        private List<LocalAudioTrack> audioTracks = Collections.emptyList();
        private List<LocalVideoTrack> videoTracks = Collections.emptyList();
        private IceOptions iceOptions;

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            this.audioTracks = audioTracks == null ? Collections.<LocalAudioTrack>emptyList() : audioTracks;
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            this.videoTracks = videoTracks == null ? Collections.<LocalVideoTrack>emptyList() : videoTracks;
            return this;
        }

        public Builder iceOptions(IceOptions iceOptions) {
            this.iceOptions = iceOptions;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
