// Stand-in for the outside video SDK type of this name: which ICE candidates a connection may
// use. The in-process room server only records it.
package com.twilio.video;

public enum IceTransportPolicy {
    ALL,
    RELAY
}
