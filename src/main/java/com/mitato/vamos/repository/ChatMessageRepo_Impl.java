/*
 * Implements the chat message DAO on a RoomDatabase by binding SQL parameters and mapping cursor
 * rows to ChatMessage objects. Writes run inside a database transaction that is marked successful
 * only after the statement returns, and the transaction is always ended in a finally block. Reads
 * use a pooled RoomSQLiteQuery and close the cursor and release the query when done. The update
 * and delete keep SharedSQLiteStatement fields so one compiled statement is reused across calls,
 * which requires each acquire to be paired with a release.
 */
package com.mitato.vamos.repository;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mitato.vamos.model.input.chat.ChatMessage;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatMessageRepo_Impl implements ChatMessageRepo {
  // Database used for every transaction and query in this class.
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE statement shared by insert and insertAll.
  private final EntityInsertionAdapter __insertionAdapterOfChatMessage;

  // Reusable compiled UPDATE for readMessage, taken with acquire and handed back with release on
  // each call.
  private final SharedSQLiteStatement __preparedStmtOfReadMessage;

  // Reusable compiled DELETE for removeAllMessagesForUser, handled the same way as the read
  // statement.
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllMessagesForUser;

  public ChatMessageRepo_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatMessage = new EntityInsertionAdapter<ChatMessage>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder indexes used by bind, from 1 for id through
        // 7 for created.
        return "INSERT OR REPLACE INTO `messages`(`id`,`from`,`to`,`read`,`type`,`value`,`created`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
        // Each nullable field is bound as SQL NULL instead of being unboxed, since unboxing a null
        // would throw before the insert runs.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.from == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.from);
        }
        if (value.to == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.to);
        }
        if (value.read == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.read);
        }
        if (value.type == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.type);
        }
        if (value.value == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.value);
        }
        if (value.created == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.created);
        }
      }
    };
    this.__preparedStmtOfReadMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE `messages`\n"
                + "SET `read` = ?\n"
                + "WHERE `id` = ?;";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllMessagesForUser = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `messages` WHERE `from` = ? OR `to` = ?;";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ChatMessage chatMessage) {
    long _result;
    __db.beginTransaction();
    try {
      // Returns the row id SQLite reports for the new row. With REPLACE, a row with a conflicting
      // key is removed and the new one takes its place.
      _result = __insertionAdapterOfChatMessage.insertAndReturnId(chatMessage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
    return _result;
  }

  @Override
  public long[] insertAll(final List<ChatMessage> list) {
    long[] _result;
    __db.beginTransaction();
    try {
      // One transaction covers the whole list, so if any insert throws, none of the rows are
      // committed. The ids come back in the list's order.
      _result = __insertionAdapterOfChatMessage.insertAndReturnIdsArray(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
    return _result;
  }

  @Override
  public int readMessage(final int id, final int readId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfReadMessage.acquire();
    int _argIndex = 1;
    // Placeholders are bound in SQL order, not parameter order. readId fills the SET value at
    // index 1 and id fills the WHERE at index 2; swapping them would update the wrong row.
    _stmt.bindLong(_argIndex, readId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // The transaction is committed only if this update returns without throwing.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Releasing in finally hands the shared statement back even when the update fails, so later
      // calls can reuse it.
      __preparedStmtOfReadMessage.release(_stmt);
    }
  }

  @Override
  public int removeAllMessagesForUser(final int userId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllMessagesForUser.acquire();
    int _argIndex = 1;
    // The same userId fills both placeholders, so messages the user sent and messages the user
    // received are both deleted.
    _stmt.bindLong(_argIndex, userId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, userId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAllMessagesForUser.release(_stmt);
    }
  }

  @Override
  public List<ChatMessage> findAll(final int me) {
    final String _sql = "SELECT * FROM `messages` WHERE `from` = ? or `to` = ?;";
    // Acquires a pooled query sized for two arguments, which must be released in the finally block
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, me);
    _argIndex = 2;
    _statement.bindLong(_argIndex, me);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow raises an exception if the result lacks an expected column instead
      // of reading a wrong index.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
      final int _cursorIndexOfTo = _cursor.getColumnIndexOrThrow("to");
      final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("read");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final int _cursorIndexOfCreated = _cursor.getColumnIndexOrThrow("created");
      // The list is presized to the cursor's row count.
      final List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatMessage _item;
        _item = new ChatMessage();
        // Numeric columns are tested with isNull first because getInt would turn NULL into 0. A
        // null `read` is what getUnreadCountChain counts as unread.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getInt(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfFrom)) {
          _item.from = null;
        } else {
          _item.from = _cursor.getInt(_cursorIndexOfFrom);
        }
        if (_cursor.isNull(_cursorIndexOfTo)) {
          _item.to = null;
        } else {
          _item.to = _cursor.getInt(_cursorIndexOfTo);
        }
        if (_cursor.isNull(_cursorIndexOfRead)) {
          _item.read = null;
        } else {
          _item.read = _cursor.getInt(_cursorIndexOfRead);
        }
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.value = _cursor.getString(_cursorIndexOfValue);
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _item.created = null;
        } else {
          _item.created = _cursor.getInt(_cursorIndexOfCreated);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally happens on both normal return and
      // exception.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ChatMessage> findChain(final int me, final int to, final int earlyId,
      final int limit) {
    final String _sql = "SELECT *\n"
            + "FROM `messages`\n"
            + "WHERE `id` < ?\n"
            + "AND ((`from` = ? AND `to` = ?) OR\n"
            + "     (`from` = ? AND `to` = ?)) ORDER BY `id` DESC LIMIT ?;";
    // Six arguments are bound: earlyId, me and to for outgoing messages, to and me for incoming
    // ones, then limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    // earlyId is an exclusive upper bound. For example, earlyId 100 with limit 20 returns up to 20
    // messages with ids of 99 or less, newest first.
    _statement.bindLong(_argIndex, earlyId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, me);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    _argIndex = 4;
    // Indexes 4 and 5 reverse the pair so that the other direction of the same conversation also
    // matches.
    _statement.bindLong(_argIndex, to);
    _argIndex = 5;
    _statement.bindLong(_argIndex, me);
    _argIndex = 6;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
      final int _cursorIndexOfTo = _cursor.getColumnIndexOrThrow("to");
      final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("read");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final int _cursorIndexOfCreated = _cursor.getColumnIndexOrThrow("created");
      // Rows arrive in descending id order, so the list starts with the newest message of the
      // page.
      final List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatMessage _item;
        _item = new ChatMessage();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getInt(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfFrom)) {
          _item.from = null;
        } else {
          _item.from = _cursor.getInt(_cursorIndexOfFrom);
        }
        if (_cursor.isNull(_cursorIndexOfTo)) {
          _item.to = null;
        } else {
          _item.to = _cursor.getInt(_cursorIndexOfTo);
        }
        if (_cursor.isNull(_cursorIndexOfRead)) {
          _item.read = null;
        } else {
          _item.read = _cursor.getInt(_cursorIndexOfRead);
        }
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.value = _cursor.getString(_cursorIndexOfValue);
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _item.created = null;
        } else {
          _item.created = _cursor.getInt(_cursorIndexOfCreated);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getUnreadCountChain(final int from, final int to) {
    final String _sql = "SELECT COUNT(`id`)\n"
            + "FROM `messages`\n"
            + "WHERE `from` = ?\n"
            + "AND `to` = ?\n"
            + "AND `read` IS NULL;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, from);
    _argIndex = 2;
    _statement.bindLong(_argIndex, to);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT yields one row even when nothing matches, so the 0 branch only covers an empty
      // cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ChatMessage> findDialogs(final int me, final int[] excluded, final int limit) {
    // The SQL is assembled at call time because each NOT IN list needs one placeholder per
    // excluded id.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT *");
    _stringBuilder.append("\n");
    _stringBuilder.append("FROM `messages`");
    _stringBuilder.append("\n");
    _stringBuilder.append("WHERE `id` IN (");
    _stringBuilder.append("\n");
    _stringBuilder.append("  SELECT MAX(`id`)");
    _stringBuilder.append("\n");
    _stringBuilder.append("  FROM  `messages`");
    _stringBuilder.append("\n");
    _stringBuilder.append("  WHERE `from` NOT IN (");
    // Each NOT IN list gets excluded.length placeholders; a null array throws at this line.
    final int _inputSize = excluded.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("  AND   `to`   NOT IN (");
    final int _inputSize_1 = excluded.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("  AND ((`from` = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND `to` != ");
    _stringBuilder.append("?");
    _stringBuilder.append(") OR");
    _stringBuilder.append("\n");
    _stringBuilder.append("       (`to`   = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND `from` != ");
    _stringBuilder.append("?");
    _stringBuilder.append("))");
    _stringBuilder.append("\n");
    // Grouping on the sum of the two ids gives one group per partner, because the WHERE clause
    // pins one side to me.
    _stringBuilder.append("  GROUP BY (`from` + `to`)");
    _stringBuilder.append("\n");
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("ORDER BY `id` DESC");
    _stringBuilder.append("\n");
    _stringBuilder.append("limit ");
    _stringBuilder.append("?");
    _stringBuilder.append(";");
    final String _sql = _stringBuilder.toString();
    // For example, with excluded = {3, 8}, argCount = 5 + 2 + 2 = 9. Indexes 1–2 and 3–4 hold the
    // two excluded lists, 5–8 hold me, and 9 holds limit.
    final int _argCount = 5 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // The first pass fills the `from` NOT IN list starting at index 1.
    for (int _item : excluded) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // The second pass starts right after the first list so that the `to` NOT IN list gets the same
    // ids.
    _argIndex = 1 + _inputSize;
    for (int _item_1 : excluded) {
      _statement.bindLong(_argIndex, _item_1);
      _argIndex ++;
    }
    _argIndex = 1 + _inputSize + _inputSize_1;
    // All four comparisons in the OR clause take me, in the indexes that follow both lists.
    _statement.bindLong(_argIndex, me);
    _argIndex = 2 + _inputSize + _inputSize_1;
    _statement.bindLong(_argIndex, me);
    _argIndex = 3 + _inputSize + _inputSize_1;
    _statement.bindLong(_argIndex, me);
    _argIndex = 4 + _inputSize + _inputSize_1;
    _statement.bindLong(_argIndex, me);
    _argIndex = 5 + _inputSize + _inputSize_1;
    // limit is bound last, matching the final placeholder.
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
      final int _cursorIndexOfTo = _cursor.getColumnIndexOrThrow("to");
      final int _cursorIndexOfRead = _cursor.getColumnIndexOrThrow("read");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final int _cursorIndexOfCreated = _cursor.getColumnIndexOrThrow("created");
      // Rows are ordered by id descending, so the conversation with the most recent message comes
      // first.
      final List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatMessage _item_2;
        _item_2 = new ChatMessage();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item_2.id = null;
        } else {
          _item_2.id = _cursor.getInt(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfFrom)) {
          _item_2.from = null;
        } else {
          _item_2.from = _cursor.getInt(_cursorIndexOfFrom);
        }
        if (_cursor.isNull(_cursorIndexOfTo)) {
          _item_2.to = null;
        } else {
          _item_2.to = _cursor.getInt(_cursorIndexOfTo);
        }
        if (_cursor.isNull(_cursorIndexOfRead)) {
          _item_2.read = null;
        } else {
          _item_2.read = _cursor.getInt(_cursorIndexOfRead);
        }
        _item_2.type = _cursor.getString(_cursorIndexOfType);
        _item_2.value = _cursor.getString(_cursorIndexOfValue);
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _item_2.created = null;
        } else {
          _item_2.created = _cursor.getInt(_cursorIndexOfCreated);
        }
        _result.add(_item_2);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
