package com.mitato.vamos.tool;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.mitato.vamos.repository.ChatMessageRepo;
import com.mitato.vamos.repository.DataIdRepo;
import com.mitato.vamos.repository.LocationRepo;
import com.mitato.vamos.repository.NotificationRepo;

public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase appDatabase;

    /**
     * Lazily builds one shared database named "VAMOS_1". The check is synchronized, so two threads
     * racing on first call share one instance. Main-thread queries are allowed.
     */
    public static synchronized AppDatabase getInstance (Context context) {
        if (appDatabase == null)
            appDatabase = Room.databaseBuilder(context, AppDatabase.class, "VAMOS_1").allowMainThreadQueries().build();
        return appDatabase;
    }

    public abstract ChatMessageRepo chatMessageRepo ();
    public abstract LocationRepo locationRepo ();
    public abstract DataIdRepo dataIdRepo ();
    public abstract NotificationRepo notificationRepo ();

}
