package com.google.firebase.messaging;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's token source (not served, and its server can't be
 * reached here): gives this install one random push token for the life of the process.
 */
public final class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public String getToken() {
        // Returns the token itself; the library returns a Task.
        return token;
    }
}
