/*
 * Stand-in for Firebase's instance id, which needs a Firebase project's keys and Google's servers.
 * It gives one random id, the same for every call in the process, as the instance id of an
 * installed app is.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * New each process; Firebase's id outlives restarts.
     */
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return id;
    }
}
