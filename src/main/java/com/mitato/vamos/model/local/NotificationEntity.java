/*
 * Stores notification strings in the app database so that each distinct string runs its action
 * only once.
 */
package com.mitato.vamos.model.local;

import android.content.Context;

import com.mitato.vamos.repository.NotificationRepo;
import com.mitato.vamos.tool.AppDatabase;

/**
 * Used to just don't post the same notification
 */
public class NotificationEntity {
  public Integer id;

  public String notification;

  public static NotificationEntity getInstance(String notification) {
    NotificationEntity entity = new NotificationEntity();
    entity.notification = notification;
    return entity;
  }

  /**
   * Synchronized on the class, so two threads cannot both find no row and both run. The method
   * looks the string up, inserts it, and then runs the runnable, so a repeated string is skipped.
   * The database calls run on the calling thread.
   */
  public static synchronized void runIfUnique(Context context, String notification, Runnable runnable) {
    NotificationRepo notificationRepo = AppDatabase.getInstance(context).notificationRepo();
    if (notificationRepo.findByNotification(notification) == null) {
      notificationRepo.insert(getInstance(notification));
      runnable.run();
    }
  }

  @Override
  public String toString() {
    return "NotificationEntity{" +
           "id=" + id +
           ", notification='" + notification + '\'' +
           '}';
  }
}
