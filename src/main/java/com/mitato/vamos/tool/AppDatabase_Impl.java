/*
 * Implements the Room database behind AppDatabase. It defines four tables (messages, location,
 * data and notifications) and checks an existing file's schema against that layout when it opens.
 * It also hands out one repository object per table kind. createOpenHelper wires a RoomOpenHelper
 * delegate (create, drop, open and validate hooks) into the configured SQLite helper factory, and
 * createInvalidationTracker names the same four tables so observers hear of their changes. The
 * repository getters use the database instance as their shared lock, and each one creates its
 * repository at most once.
 */
package com.mitato.vamos.tool;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.mitato.vamos.repository.ChatMessageRepo;
import com.mitato.vamos.repository.ChatMessageRepo_Impl;
import com.mitato.vamos.repository.DataIdRepo;
import com.mitato.vamos.repository.DataIdRepo_Impl;
import com.mitato.vamos.repository.LocationRepo;
import com.mitato.vamos.repository.LocationRepo_Impl;
import com.mitato.vamos.repository.NotificationRepo;
import com.mitato.vamos.repository.NotificationRepo_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each repository field is volatile so that the unlocked null check in its getter sees a fully
  // built object when another thread published it inside the synchronized block.
  private volatile ChatMessageRepo _chatMessageRepo;

  private volatile LocationRepo _locationRepo;

  private volatile DataIdRepo _dataIdRepo;

  private volatile NotificationRepo _notificationRepo;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 goes to the delegate. The two hash strings after the delegate are what
    // RoomOpenHelper compares with the value stored in room_master_table when it opens an existing
    // file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is nullable, and each table keys on a nullable INTEGER id, which SQLite
        // treats as a rowid alias, so an insert with a null id gets a value assigned.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER, `from` INTEGER, `to` INTEGER, `read` INTEGER, `type` TEXT, `value` TEXT, `created` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`id` INTEGER, `language` TEXT, `latitude` REAL, `longitude` REAL, `text` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `data` (`id` INTEGER, `type` TEXT, `item` INTEGER, `data` TEXT, `created` INTEGER, PRIMARY KEY(`id`))");
        // The unique index on (type, item) lets the data table hold at most one row per pair, so a
        // second insert with the same pair violates the constraint.
        _db.execSQL("CREATE UNIQUE INDEX `index_data_type_item` ON `data` (`type`, `item`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER, `notification` TEXT, PRIMARY KEY(`id`))");
        // room_master_table keeps a single row under the fixed id 42 that stores the identity
        // hash, and INSERT OR REPLACE keeps it at one row when this runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"22a0594a5920e7f2326a53994ded25dd\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four entity tables are dropped; room_master_table stays in place, and
        // createAllTables overwrites its row with INSERT OR REPLACE.
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
        _db.execSQL("DROP TABLE IF EXISTS `location`");
        _db.execSQL("DROP TABLE IF EXISTS `data`");
        _db.execSQL("DROP TABLE IF EXISTS `notifications`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Creation is forwarded to each callback registered on the builder, in registration order;
        // mCallbacks is null when none were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so that the invalidation tracker and the user callbacks that
        // follow both see the open connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // For each table this rebuilds the expected shape and compares it with what TableInfo.read
        // finds; the first mismatch throws, naming the entity class and printing both layouts. The
        // trailing 1 on id is its primary-key position, and 0 marks every other column.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(7);
        _columnsMessages.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsMessages.put("from", new TableInfo.Column("from", "INTEGER", false, 0));
        _columnsMessages.put("to", new TableInfo.Column("to", "INTEGER", false, 0));
        _columnsMessages.put("read", new TableInfo.Column("read", "INTEGER", false, 0));
        _columnsMessages.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsMessages.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsMessages.put("created", new TableInfo.Column("created", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.read(_db, "messages");
        if (!_infoMessages.equals(_existingMessages)) {
          throw new IllegalStateException("Migration didn't properly handle messages(com.mitato.vamos.model.input.chat.ChatMessage).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(5);
        _columnsLocation.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsLocation.put("language", new TableInfo.Column("language", "TEXT", false, 0));
        _columnsLocation.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0));
        _columnsLocation.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0));
        _columnsLocation.put("text", new TableInfo.Column("text", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(_db, "location");
        if (!_infoLocation.equals(_existingLocation)) {
          throw new IllegalStateException("Migration didn't properly handle location(com.mitato.vamos.model.input.SearchLocation).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        final HashMap<String, TableInfo.Column> _columnsData = new HashMap<String, TableInfo.Column>(5);
        _columnsData.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsData.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsData.put("item", new TableInfo.Column("item", "INTEGER", false, 0));
        _columnsData.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        _columnsData.put("created", new TableInfo.Column("created", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesData = new HashSet<TableInfo.Index>(1);
        // The data table's check also demands the unique two-column index with type before item,
        // so a migrated file lacking that index fails here.
        _indicesData.add(new TableInfo.Index("index_data_type_item", true, Arrays.asList("type","item")));
        final TableInfo _infoData = new TableInfo("data", _columnsData, _foreignKeysData, _indicesData);
        final TableInfo _existingData = TableInfo.read(_db, "data");
        if (!_infoData.equals(_existingData)) {
          throw new IllegalStateException("Migration didn't properly handle data(com.mitato.vamos.model.DataId).\n"
                  + " Expected:\n" + _infoData + "\n"
                  + " Found:\n" + _existingData);
        }
        final HashMap<String, TableInfo.Column> _columnsNotifications = new HashMap<String, TableInfo.Column>(2);
        _columnsNotifications.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsNotifications.put("notification", new TableInfo.Column("notification", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotifications = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotifications = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotifications = new TableInfo("notifications", _columnsNotifications, _foreignKeysNotifications, _indicesNotifications);
        final TableInfo _existingNotifications = TableInfo.read(_db, "notifications");
        if (!_infoNotifications.equals(_existingNotifications)) {
          throw new IllegalStateException("Migration didn't properly handle notifications(com.mitato.vamos.model.local.NotificationEntity).\n"
                  + " Expected:\n" + _infoNotifications + "\n"
                  + " Found:\n" + _existingNotifications);
        }
      }
    }, "22a0594a5920e7f2326a53994ded25dd", "70bcd2d920f361f782457dd2c10b7406");
    // The file name comes from the configuration, which is the "VAMOS_1" given to the builder, and
    // the callback above receives the create, upgrade and open events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the tables created above, because a table left off this list would
    // not notify observers when it changes.
    return new InvalidationTracker(this, "messages","location","data","notifications");
  }

  @Override
  public void clearAllTables() {
    // This throws on the main thread, even though the builder allows main-thread queries; the two
    // checks are separate.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so either every table is emptied or, if one fails,
      // none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `data`");
      _db.execSQL("DELETE FROM `notifications`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint runs after the transaction ends, and VACUUM follows only when no
      // outer transaction is still open, since SQLite refuses VACUUM inside one; together they
      // shrink the file after the deletes.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public NotificationRepo notificationRepo() {
    // This is double-checked lazy creation: once the field is set, the fast path returns without
    // locking, and otherwise the check repeats under the database's lock so racing callers get the
    // same instance. The other three getters follow the same pattern.
    if (_notificationRepo != null) {
      return _notificationRepo;
    } else {
      synchronized(this) {
        if(_notificationRepo == null) {
          _notificationRepo = new NotificationRepo_Impl(this);
        }
        return _notificationRepo;
      }
    }
  }

  @Override
  public ChatMessageRepo chatMessageRepo() {
    if (_chatMessageRepo != null) {
      return _chatMessageRepo;
    } else {
      synchronized(this) {
        if(_chatMessageRepo == null) {
          _chatMessageRepo = new ChatMessageRepo_Impl(this);
        }
        return _chatMessageRepo;
      }
    }
  }

  @Override
  public LocationRepo locationRepo() {
    if (_locationRepo != null) {
      return _locationRepo;
    } else {
      synchronized(this) {
        if(_locationRepo == null) {
          _locationRepo = new LocationRepo_Impl(this);
        }
        return _locationRepo;
      }
    }
  }

  @Override
  public DataIdRepo dataIdRepo() {
    if (_dataIdRepo != null) {
      return _dataIdRepo;
    } else {
      synchronized(this) {
        if(_dataIdRepo == null) {
          _dataIdRepo = new DataIdRepo_Impl(this);
        }
        return _dataIdRepo;
      }
    }
  }
}
