/*
 * Room-style data access for a `notifications` table with an `id` and a `notification` text
 * column. insert writes one entity through an INSERT OR REPLACE statement inside a transaction,
 * and findByNotification returns the first row whose text matches exactly. The insertion adapter
 * is built once in the constructor and reused for every insert, and both methods work through the
 * same RoomDatabase passed in.
 */
package com.mitato.vamos.repository;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mitato.vamos.model.local.NotificationEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationRepo_Impl implements NotificationRepo {
    private final RoomDatabase db;

    private final EntityInsertionAdapter insertionAdapterOfNotificationEntity;

    public NotificationRepo_Impl(RoomDatabase _db) {
        this.db = _db;
        insertionAdapterOfNotificationEntity = new EntityInsertionAdapter<com.mitato.vamos.model.local.NotificationEntity>(_db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `notifications`(`id`,`notification`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, com.mitato.vamos.model.local.NotificationEntity value) {
                // Parameters are 1-based and follow the column order in the INSERT text, so index
                // 1 is `id` and index 2 is `notification`; nulls need bindNull because bindLong
                // and bindString take values.
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.id);
                }

                if (value.notification == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.notification);
                }
            }
        };
    }

    @Override
    public void insert(NotificationEntity notificationEntity) {
        // The insert commits only if setTransactionSuccessful is reached; if the adapter throws,
        // endTransaction in the finally block rolls the write back.
        db.beginTransaction();
        try {
            insertionAdapterOfNotificationEntity.insert(notificationEntity);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public NotificationEntity findByNotification(String notification) {
        final String _sql = "select * from `notifications` where `notification` = ?;";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null argument binds SQL NULL, and `notification = NULL` matches no row, so a null
        // search always returns null.
        if (notification == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, notification);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfNotification = _cursor.getColumnIndexOrThrow("notification");
            com.mitato.vamos.model.local.NotificationEntity _result = null;
            // Only the first matching row is read; with no match the method returns null rather
            // than an empty entity.
            if(_cursor.moveToFirst()) {
                _result = new com.mitato.vamos.model.local.NotificationEntity();
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _result.id = null;
                } else {
                    _result.id = _cursor.getInt(_cursorIndexOfId);
                }
                _result.notification = _cursor.getString(_cursorIndexOfNotification);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even when reading a column
            // throws.
            _cursor.close();
            _statement.release();
        }
    }
}
