// Stand-in for the outside video SDK type of this name: this side's own party in a connected
// room. The video tracks added or removed here are what the other sides see of it.
package com.twilio.video;

public class LocalParticipant {

    private final Room room;

    LocalParticipant(Room room) {
        this.room = room;
    }

    /**
     * Shares the track with the room; the other sides hear of it through onVideoTrackAdded.
     * Returns false if the track is shared already.
     */
    public boolean addVideoTrack(LocalVideoTrack videoTrack) {
        return Video.changeVideoTrack(room, videoTrack, true);
    }

    /**
     * Stops sharing the track; the other sides hear of it through onVideoTrackRemoved. Returns
     * false if the track was not shared.
     */
    public boolean removeVideoTrack(LocalVideoTrack videoTrack) {
        return Video.changeVideoTrack(room, videoTrack, false);
    }
}
