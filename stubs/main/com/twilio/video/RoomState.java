// Stand-in for the outside video SDK type of this name: the states a Room moves through.
package com.twilio.video;

public enum RoomState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
