package com.mitato.vamos;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitato.vamos.activity.Splash;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.tool.API;

import java.util.Map;

/**
 * The push side. A push carries the socket's frame as "id" and "payload" (handler, command, data),
 * plus an optional "title" and "body". It is shown once as a notification that opens the app, and
 * broadcast to a running Main, which dispatches it like a socket message.
 */
public class Firebase extends FirebaseMessagingService {

    public static final String ACTION_BROADCAST_RECEIVER = "com.mitato.vamos.Firebase#push";

    public static class Data extends com.mitato.vamos.tool.Data { }

    /**
     * Reads a push from the extras of a broadcast or of the intent a notification opened. Throws
     * when the intent carries no extras.
     */
    public static Data extractData(Intent intent) {
        // With no extras, getExtras() returns null and the next line throws.
        final Bundle extras = intent.getExtras();
        final Data data = new Data();
        data.id = extras.getString("id");
        data.payload = MainTool.Json.toObject(extras.getString("payload"), Data.Payload.class);
        return data;
    }

    /**
     * Hands this device's push token to the server and keeps it in the session once accepted.
     */
    public static void onRegistrationToken(Context context) {
        // The session keeps the token only after the server accepts it. When the upload fails, the
        // session's token stays as it was.
        final String token = FirebaseMessaging.getInstance().getToken();
        API.User.token(token, response -> Session.setToken(context, token),
                error -> Log.e("Firebase", Txt.des(error)));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // setPackage keeps the broadcast inside this app, so only its own receivers get the push.
        final Intent intent = new Intent(ACTION_BROADCAST_RECEIVER).setPackage(getPackageName());
        // Every data field becomes a string extra. That way one intent serves extractData, the
        // broadcast and the notification's open intent.
        for (Map.Entry<String, String> entry : message.getData().entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());
        final Data data = extractData(intent);
        // Only the notification goes through runIfUnique. The broadcast at the end is sent for
        // every push.
        data.runIfUnique(this, () -> MainTool.Notification.createFastNotification(this, () -> {
            // Splash gets all the push extras so it can dispatch the same data. NEW_TASK is needed
            // because a service, not an activity, starts it.
            final Intent open = new Intent(this, Splash.class).putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT means all push notifications share one
            // PendingIntent, whose extras the latest push replaces. The title falls back to the
            // app name; the body may be null.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(message.getData().getOrDefault("title", getString(R.string.app_name)))
                    .setContentText(message.getData().get("body"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // From Android 8 on, the "push" channel must exist for the builder's channel id.
            // Creating it again with the same id does not add a second one.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("push", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            return builder;
        }));
        // If no Main is registered for this action, nothing receives it and only the notification
        // remains.
        sendBroadcast(intent);
    }
}
