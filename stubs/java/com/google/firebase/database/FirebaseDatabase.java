/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database, not served by
 * the registry; its server cannot be reached from here). Keeps what is written in memory.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The database: each written value kept under its path, for the life of the process.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    final Map<String, Object> values = new ConcurrentHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(final String path) {
        return new DatabaseReference(this, path);
    }
}
