/*
 * Foreground service that streams the radio station passed in its start intent and shows a custom
 * notification with a stop button. Each start releases any current player, posts the notification,
 * then prepares a new MediaPlayer asynchronously, which starts playing once prepared. onCreate
 * registers two receivers that onDestroy removes: one stops the service on the stop action, the
 * other pauses and resumes playback on call-state broadcasts sent with the call action. The
 * mediaPlayer field is shared by the start path, the call receiver and teardown.
 */
package com.mitato.vamos.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.mitato.vamos.R;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.input.RadioDto;

import java.util.Objects;

public class RadioService extends Service {
    /**
     * Both actions are built from the class name, for example
     * "com.mitato.vamos.service.RadioService#stop", and getAction(0) reads that string back when
     * sending.
     */
    public static final IntentFilter stopIntentFilter = new IntentFilter(RadioService.class.getName() + "#stop");
    public static final IntentFilter incomingCall = new IntentFilter(RadioService.class.getName() + "#call");
    /**
     * Any broadcast matching the stop filter, with or without extras, removes the notification and
     * stops the service.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopForeground(true);
            stopSelf();
        }
    };
    private MediaPlayer mediaPlayer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry a Serializable "radioDto" extra; a missing one throws
        // NullPointerException before anything is shown.
        RadioDto radioDto = (RadioDto) Objects.requireNonNull(intent.getSerializableExtra("radioDto"));
        // Releasing the old player first means a second start switches station instead of playing
        // two streams at once.
        stopMediaPlayer();

        // The notification's stop button fires this broadcast, which broadcastReceiver turns into
        // stopSelf.
        PendingIntent endPending = PendingIntent.getBroadcast(RadioService.this, 0, new Intent(stopIntentFilter.getAction(0)), PendingIntent.FLAG_IMMUTABLE);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.radio_service_notification_item);
        remoteViews.setTextViewText(R.id.title, radioDto.name);
        remoteViews.setOnClickPendingIntent(R.id.stopAction, endPending);
        // On API 26 and above the "notify_001" channel id given here is replaced by setChannelId
        // below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notify_001")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContent(remoteViews);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC); //заблокированном экране
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setOnlyAlertOnce(true);

        builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .setGroup("My Group").setGroupSummary(false)
            .setDefaults(Notification.DEFAULT_ALL)
            .setSound(null);

        NotificationManager mNotificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and above the channel must exist before the notification is posted; it is
        // created with low importance and no sound on every start, and reusing the same id does
        // not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Your_channel_id", "Channel human readable title", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("Your_channel_id");
        }

        // The fixed id 1337 means each new start replaces the same notification instead of adding
        // one.
        startForeground(1337, builder.build());

        // The station's stream plays once prepared; one that can't be opened stops the service.
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(radioDto.thread);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            // prepareAsync returns at once, so only setup errors reach the catch; playback begins
            // later in the prepared listener.
            mediaPlayer.prepareAsync();
        } catch (Throwable throwable) {
            stopSelf();
        }

        // START_NOT_STICKY: if the system kills the service it is not recreated, so no restart
        // ever arrives without the "radioDto" extra.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // On API 33 and above the receivers are registered with RECEIVER_EXPORTED, so broadcasts
        // from outside the app can reach them; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiverIncomingCall, incomingCall, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(broadcastReceiverIncomingCall, incomingCall);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, stopIntentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, stopIntentFilter);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        MainTool.safety(() -> unregisterReceiver(broadcastReceiverIncomingCall));
        MainTool.safety(() -> unregisterReceiver(broadcastReceiver));
        // Both receivers are already unregistered, so this stop broadcast never reaches this
        // service's own receiver.
        sendBroadcast(new Intent(stopIntentFilter.getAction(0)));
        stopMediaPlayer();

        super.onDestroy();
    }

    /**
     * Returns early when no player exists and clears the field after release, so calling it again,
     * as onStartCommand and onDestroy both do, is harmless.
     */
    private synchronized void stopMediaPlayer() {
        try {
            if (mediaPlayer == null) {
                return;
            }
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            System.gc();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Acts only when a player exists and the state extra is present; ringing pauses, idle resumes,
     * and any other state, such as off-hook, leaves playback as it is.
     */
    private final BroadcastReceiver broadcastReceiverIncomingCall = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (state != null && mediaPlayer != null) {
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    mediaPlayer.pause();
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    mediaPlayer.start();
                }
            }
        }
    };
}
