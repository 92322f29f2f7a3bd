/*
 * Room data access contract for the `notifications` table: an insert that overwrites a conflicting
 * row, and a lookup by the `notification` column's exact string value.
 */
package com.mitato.vamos.repository;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.mitato.vamos.model.local.NotificationEntity;

@Dao
public interface NotificationRepo {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(NotificationEntity notificationEntity);

    @Query("SELECT * FROM `notifications`\n" +
            "    WHERE `notification` = :notification")
    NotificationEntity findByNotification(String notification);
}
