/*
 * Implements the location DAO over a RoomDatabase. insert binds a SearchLocation into an INSERT OR
 * REPLACE within a transaction. getLastLocationByLanguage runs a pooled query filtered by language
 * and returns the matching rows as an array with the newest id first. Both paths free their
 * resources in finally blocks.
 */
package com.mitato.vamos.repository;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mitato.vamos.model.input.SearchLocation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocationRepo_Impl implements LocationRepo {
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE; placeholder indexes follow the column list id,
  // language, latitude, longitude, text.
  private final EntityInsertionAdapter __insertionAdapterOfSearchLocation;

  public LocationRepo_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchLocation = new EntityInsertionAdapter<SearchLocation>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `location`(`id`,`language`,`latitude`,`longitude`,`text`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchLocation value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.language == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.language);
        }
        // Coordinates are bound as doubles, with NULL for a missing value.
        if (value.latitude == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.latitude);
        }
        if (value.longitude == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.longitude);
        }
        if (value.text == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.text);
        }
      }
    };
  }

  @Override
  public void insert(final SearchLocation searchLocation) {
    // The insert is committed only if it completes; otherwise endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSearchLocation.insert(searchLocation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SearchLocation[] getLastLocationByLanguage(final String language, final int limit) {
    final String _sql = "select * from `location` where `language` = ? order by `id` DESC limit ?;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null language binds NULL, which matches no row, so an empty array is returned.
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 2;
    // limit caps the array length. For example, limit 5 with 8 matching rows returns the 5 highest
    // ids.
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      // The array is sized from the cursor's row count and filled in order through _index.
      final SearchLocation[] _result = new SearchLocation[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final SearchLocation _item;
        _item = new SearchLocation();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getInt(_cursorIndexOfId);
        }
        _item.language = _cursor.getString(_cursorIndexOfLanguage);
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _item.latitude = null;
        } else {
          _item.latitude = _cursor.getFloat(_cursorIndexOfLatitude);
        }
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _item.longitude = null;
        } else {
          _item.longitude = _cursor.getFloat(_cursorIndexOfLongitude);
        }
        _item.text = _cursor.getString(_cursorIndexOfText);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on both normal return and exception.
      _cursor.close();
      _statement.release();
    }
  }
}
