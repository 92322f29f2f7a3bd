package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service base class: the messaging library is not served
 * and its push service can't be reached here. A push is handed in by calling
 * {@link #onMessageReceived(RemoteMessage)}, as the library would when one arrives.
 */
public abstract class FirebaseMessagingService extends Service {

    /**
     * Abstract here, so every subclass must override it; the library gives it an empty default.
     */
    public abstract void onMessageReceived(RemoteMessage message);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
