// Stand-in for the outside SDK class of this name: it hands out an instance id that is a random
// UUID made on first use and kept for the rest of the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never empty: the same UUID string is returned on every call.
     */
    public synchronized String getToken() {
        // Never null here, unlike Firebase, which gives null until a token has been fetched.
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
