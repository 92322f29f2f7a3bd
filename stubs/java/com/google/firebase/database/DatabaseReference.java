/*
 * Stand-in for com.google.firebase.database.DatabaseReference (firebase-database, not served by
 * the registry; its server cannot be reached from here). Writes go to the stand-in
 * FirebaseDatabase's memory.
 */
package com.google.firebase.database;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A path in the database.
 */
public class DatabaseReference {
    private static final AtomicLong PUSH_COUNT = new AtomicLong();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(final FirebaseDatabase database, final String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(final String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /**
     * A child under a new key; keys sort in the order they were made.
     */
    public DatabaseReference push() {
        return child(String.format(Locale.ROOT, "%019d", PUSH_COUNT.incrementAndGet()));
    }

    public void setValue(final Object value) {
        // A null value throws NullPointerException here, since ConcurrentHashMap takes no nulls;
        // the library deletes the path instead.
        database.values.put(path, value);
    }
}
