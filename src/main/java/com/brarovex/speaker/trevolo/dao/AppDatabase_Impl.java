/*
 * Supplies Room at runtime with everything for the single table bqItem. That covers the open
 * helper that creates, drops, opens and validates the schema, the invalidation tracker watching
 * that table, table clearing, and the lazily made DAO. RoomOpenHelper uses IDENTITY_HASH and
 * onValidateSchema to decide whether an existing file matches this schema.
 */
package com.brarovex.speaker.trevolo.dao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hand-written in the shape Room 2.3's annotation processor generates; Room.databaseBuilder finds
 * it by the name AppDatabase + "_Impl". The bqItem table matches BQItemDao_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into room_master_table by createAllTables. An existing file whose stored hash differs
  // from this value makes the open fail.
  private static final String IDENTITY_HASH = "3c9e1f0a7b2d4e6c8a5f1b3d7e9c2a40";

  // Built on first request; volatile so the unlocked read in getBQItemDao sees a finished object.
  private volatile BQItemDao _bQItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `table` is quoted with backticks because TABLE is an SQL keyword. Only table and name
        // lack NOT NULL, so they are the columns that may hold null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bqItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `isApply` INTEGER NOT NULL, `table` TEXT, `name` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps one hash row even if createAllTables runs again after bqItem was
        // dropped.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Called when Room falls back to recreating the schema. After bqItem is dropped, every
        // registered callback gets onDestructiveMigration with the same handle.
        _db.execSQL("DROP TABLE IF EXISTS `bqItem`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker initialised before user callbacks run, so
        // an onOpen callback can already query and be tracked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before a migration; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape of bqItem: id is the only primary-key column (position 1), and id, type
        // and isApply are NOT NULL. table and name may be null, and there are no foreign keys or
        // indices.
        final HashMap<String, TableInfo.Column> _columnsBqItem = new HashMap<String, TableInfo.Column>(5);
        _columnsBqItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBqItem.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBqItem.put("isApply", new TableInfo.Column("isApply", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBqItem.put("table", new TableInfo.Column("table", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBqItem.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBqItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBqItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBqItem = new TableInfo("bqItem", _columnsBqItem, _foreignKeysBqItem, _indicesBqItem);
        // Reads what the file really holds. Any difference, such as a missing column or changed
        // nullability, yields an invalid result carrying both descriptions, and Room then refuses
        // to open the database.
        final TableInfo _existingBqItem = TableInfo.read(_db, "bqItem");
        if (! _infoBqItem.equals(_existingBqItem)) {
          return new RoomOpenHelper.ValidationResult(false, "bqItem(com.brarovex.speaker.trevolo.dao.BQItem).\n"
                  + " Expected:\n" + _infoBqItem + "\n"
                  + " Found:\n" + _existingBqItem);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only bqItem is observed; with no shadow tables or views, its changes alone invalidate
    // observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "bqItem");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the delete, checkpoint and VACUUM block on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `bqItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the changes back into the main
      // file. VACUUM runs only outside any enclosing transaction, since SQLite does not allow it
      // inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converter classes BQItemDao_Impl reports, so Room can check that they
    // were supplied to the builder.
    _typeConvertersMap.put(BQItemDao.class, BQItemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public BQItemDao getBQItemDao() {
    // The first caller builds one BQItemDao_Impl under this object's lock, and every later call
    // returns that same DAO.
    if (_bQItemDao != null) {
      return _bQItemDao;
    } else {
      synchronized(this) {
        if(_bQItemDao == null) {
          _bQItemDao = new BQItemDao_Impl(this);
        }
        return _bQItemDao;
      }
    }
  }
}
