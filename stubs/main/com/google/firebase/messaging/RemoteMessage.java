// Stand-in for the outside SDK class of this name: a push message holding its data map. An app's
// push service builds one from the received data and hands it to the library.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * The map is copied; a null map gives an empty message.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    /**
     * Read-only view of the message data.
     */
    public Map<String, String> getData() {
        return data;
    }
}
