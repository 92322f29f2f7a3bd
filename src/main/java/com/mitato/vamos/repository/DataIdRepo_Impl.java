/*
 * Implements the DataId DAO over a RoomDatabase. insert binds the five fields into an INSERT OR
 * REPLACE inside a transaction. getDataByTypeItem runs a pooled two-argument query and maps at
 * most one row back to a DataId, releasing the cursor and query in a finally block.
 */
package com.mitato.vamos.repository;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mitato.vamos.model.DataId;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DataIdRepo_Impl implements DataIdRepo {
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE; placeholder indexes follow the column list id, type,
  // item, data, created.
  private final EntityInsertionAdapter __insertionAdapterOfDataId;

  public DataIdRepo_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDataId = new EntityInsertionAdapter<DataId>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `data`(`id`,`type`,`item`,`data`,`created`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DataId value) {
        // Null fields are bound as SQL NULL rather than unboxed.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.type == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.type);
        }
        if (value.item == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.item);
        }
        if (value.data == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.data);
        }
        if (value.created == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.created);
        }
      }
    };
  }

  @Override
  public void insert(final DataId dataId) {
    // The insert is committed only if it returns normally; otherwise endTransaction in finally
    // rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDataId.insert(dataId);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DataId getDataByTypeItem(final String type, final int item) {
    final String _sql = "select * from `data` where `type` = ? and `item` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null type binds NULL, and `type` = NULL is never true in SQL, so the lookup then returns
    // null.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, item);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfItem = _cursor.getColumnIndexOrThrow("item");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfCreated = _cursor.getColumnIndexOrThrow("created");
      final DataId _result;
      // Only the first row is mapped. If several rows share the type and item, the query does not
      // fix which one comes first; with no rows the result is null.
      if(_cursor.moveToFirst()) {
        _result = new DataId();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getInt(_cursorIndexOfId);
        }
        _result.type = _cursor.getString(_cursorIndexOfType);
        if (_cursor.isNull(_cursorIndexOfItem)) {
          _result.item = null;
        } else {
          _result.item = _cursor.getInt(_cursorIndexOfItem);
        }
        _result.data = _cursor.getString(_cursorIndexOfData);
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _result.created = null;
        } else {
          _result.created = _cursor.getInt(_cursorIndexOfCreated);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
