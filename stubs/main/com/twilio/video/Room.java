// Stand-in for the outside video SDK type of this name: one side's connection to a room kept by
// the in-process room server in Video. It knows the other participants present.
package com.twilio.video;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Room {

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException e);

        void onDisconnected(Room room, TwilioException e);

        void onParticipantConnected(Room room, Participant participant);

        void onParticipantDisconnected(Room room, Participant participant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    final String name;
    final String identity;
    // What this side shares, changed through its LocalParticipant. Guarded by Video.LOCK.
    final List<VideoTrack> videoTracks;
    final Listener listener;
    volatile RoomState state = RoomState.CONNECTING;
    // The other rooms' sides present here, each as the Participant handed to this room's
    // listener. Guarded by Video.LOCK.
    final Map<Room, Participant> participants = new LinkedHashMap<Room, Participant>();
    final LocalParticipant localParticipant = new LocalParticipant(this);

    Room(String name, String identity, List<? extends VideoTrack> videoTracks, Listener listener) {
        this.name = name;
        this.identity = identity;
        this.videoTracks = new ArrayList<VideoTrack>(videoTracks);
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public RoomState getState() {
        return state;
    }

    /**
     * This side's own party, or null while the room is not connected.
     */
    public LocalParticipant getLocalParticipant() {
        return state == RoomState.CONNECTED ? localParticipant : null;
    }

    /**
     * A copy of the participants present, in the order they arrived.
     */
    public List<Participant> getParticipants() {
        synchronized (Video.LOCK) {
            return new ArrayList<Participant>(participants.values());
        }
    }

    /**
     * Leaves the room at once (getState() is DISCONNECTED on return). The others' listeners get
     * onParticipantDisconnected and this room's listener gets onDisconnected later on the main
     * thread. A second call does nothing.
     */
    public void disconnect() {
        Video.leave(this);
    }
}
