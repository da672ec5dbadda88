// Stand-in for the outside video SDK type of this name: Video.connect plays the room server
// in-process. Rooms are kept in a static map by room name; each further connect to the same name
// is another participant, identified by its access token. Listeners are called on the main
// thread.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Video {

    static final Object LOCK = new Object();

    // Connected rooms by room name, in the order they joined. Guarded by LOCK.
    private static final Map<String, List<Room>> ROOMS = new HashMap<String, List<Room>>();

    private Video() {
    }

    /**
     * Returns the room at once in state CONNECTING; the join happens later on the main thread.
     * An empty access token or room name ends in onConnectFailure. Otherwise the newcomer's
     * listener gets onConnected with the sides already there in getParticipants(), and each of
     * those gets onParticipantConnected with the newcomer's identity and video tracks. A room
     * disconnected before the join never joins. The listener may be null.
     */
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener listener) {
        // The context argument is ignored in this stub and nothing goes over the network, unlike
        // Twilio's Video.connect, which reaches its cloud room service.
        final Room room = new Room(connectOptions.roomName, connectOptions.accessToken,
                connectOptions.videoTracks, listener);
        postToMain(new Runnable() {
            @Override
            public void run() {
                join(room);
            }
        });
        return room;
    }

    private static void join(Room room) {
        Map<Room, Participant> told = new LinkedHashMap<Room, Participant>();
        synchronized (LOCK) {
            if (room.state != RoomState.CONNECTING) {
                return;
            }
            if (TextUtils.isEmpty(room.name) || TextUtils.isEmpty(room.identity)) {
                room.state = RoomState.DISCONNECTED;
            } else {
                List<Room> present = ROOMS.get(room.name);
                if (present == null) {
                    present = new ArrayList<Room>();
                    ROOMS.put(room.name, present);
                }
                for (Room other : present) {
                    Participant newcomer = new Participant(room.identity, room.videoTracks);
                    other.participants.put(room, newcomer);
                    room.participants.put(other, new Participant(other.identity, other.videoTracks));
                    told.put(other, newcomer);
                }
                present.add(room);
                room.state = RoomState.CONNECTED;
            }
        }
        if (room.state == RoomState.DISCONNECTED) {
            if (room.listener != null) {
                room.listener.onConnectFailure(room,
                        new TwilioException("Access token and room name are required"));
            }
            return;
        }
        if (room.listener != null) {
            room.listener.onConnected(room);
        }
        for (Map.Entry<Room, Participant> entry : told.entrySet()) {
            if (entry.getKey().listener != null) {
                entry.getKey().listener.onParticipantConnected(entry.getKey(), entry.getValue());
            }
        }
    }

    static void leave(final Room room) {
        final Map<Room, Participant> told = new LinkedHashMap<Room, Participant>();
        synchronized (LOCK) {
            if (room.state == RoomState.DISCONNECTED) {
                return;
            }
            room.state = RoomState.DISCONNECTED;
            List<Room> present = ROOMS.get(room.name);
            if (present != null) {
                present.remove(room);
                if (present.isEmpty()) {
                    ROOMS.remove(room.name);
                }
            }
            for (Room other : room.participants.keySet()) {
                Participant leaving = other.participants.remove(room);
                if (leaving != null) {
                    told.put(other, leaving);
                }
            }
            room.participants.clear();
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Room, Participant> entry : told.entrySet()) {
                    if (entry.getKey().listener != null) {
                        entry.getKey().listener.onParticipantDisconnected(entry.getKey(), entry.getValue());
                    }
                }
                if (room.listener != null) {
                    room.listener.onDisconnected(room, null);
                }
            }
        });
    }

    /**
     * Adds the track to what the room shares, or removes it, and tells each other side's
     * participant listener later on the main thread. Returns false when nothing changes.
     */
    static boolean changeVideoTrack(Room room, final VideoTrack videoTrack, final boolean add) {
        final List<Participant> told = new ArrayList<Participant>();
        synchronized (LOCK) {
            if (room.videoTracks.contains(videoTrack) == add) {
                return false;
            }
            if (add) {
                room.videoTracks.add(videoTrack);
            } else {
                room.videoTracks.remove(videoTrack);
            }
            for (Room other : room.participants.keySet()) {
                Participant seen = other.participants.get(room);
                if (seen != null) {
                    if (add) {
                        seen.videoTracks.add(videoTrack);
                    } else {
                        seen.videoTracks.remove(videoTrack);
                    }
                    told.add(seen);
                }
            }
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (Participant participant : told) {
                    Participant.Listener listener = participant.listener;
                    if (listener != null && add) {
                        listener.onVideoTrackAdded(participant, videoTrack);
                    } else if (listener != null) {
                        listener.onVideoTrackRemoved(participant, videoTrack);
                    }
                }
            }
        });
        return true;
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
