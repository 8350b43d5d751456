/*
 * Implements BQItemDao against a RoomDatabase, using three SQL helpers built once in the
 * constructor: an insert-or-replace adapter, a delete-by-id adapter and a shared update statement.
 * Each write runs inside its own transaction and is marked successful only after the statement
 * finishes, so a thrown exception ends the transaction without committing. Each read returns
 * LiveData built by the invalidation tracker, which reruns a cursor-mapping callable whenever
 * bqItem changes and fills a BQItem through its setters. insertOne defers its work until
 * subscription, while the other writes run at once on the calling thread.
 */
package com.brarovex.speaker.trevolo.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BQItemDao_Impl implements BQItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BQItem> __insertionAdapterOfBQItem;

  private final EntityDeletionOrUpdateAdapter<BQItem> __deletionAdapterOfBQItem;

  // Pooled statement: acquire hands out a compiled copy and release returns it, so each call must
  // release what it acquired.
  private final SharedSQLiteStatement __preparedStmtOfUpdateBqItemWhereIsApply;

  public BQItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBQItem = new EntityInsertionAdapter<BQItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh row id; e.g. a new
        // BQItem with id 0 becomes a new row, while id 5 is written as 5 and, under OR REPLACE,
        // overwrites a conflicting row.
        return "INSERT OR REPLACE INTO `bqItem` (`id`,`type`,`isApply`,`table`,`name`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BQItem value) {
        // Bind positions 1 to 5 follow the column order in createQuery; reordering one without the
        // other puts values in the wrong columns.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        final int _tmp;
        // SQLite has no boolean type, so isApply is stored as 1 or 0; the readers below map any
        // nonzero value back to true.
        _tmp = value.isApply() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        // Null strings need bindNull, so a missing table or name is stored as SQL NULL.
        if (value.getTable() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTable());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
      }
    };
    this.__deletionAdapterOfBQItem = new EntityDeletionOrUpdateAdapter<BQItem>(__db) {
      @Override
      public String createQuery() {
        // Only the id selects the row to delete; the other fields of the passed BQItem are
        // ignored.
        return "DELETE FROM `bqItem` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BQItem value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfUpdateBqItemWhereIsApply = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update bqItem set isApply = 0 where type= ? and  isApply = 1";
        return _query;
      }
    };
  }

  @Override
  public Single<Long> insertOne(final BQItem bqItem) {
    return Single.fromCallable(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // Runs when the Single is subscribed, on the subscriber's thread, and each new
        // subscription inserts again.
        __db.beginTransaction();
        try {
          final long _result = __insertionAdapterOfBQItem.insertAndReturnId(bqItem);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Long insertSynchronizedOne(final BQItem bqItem) {
    __db.assertNotSuspendingTransaction();
    // Blocks the caller until the insert commits; if insertAndReturnId throws, endTransaction in
    // finally closes the transaction without marking it successful.
    __db.beginTransaction();
    try {
      Long _result = __insertionAdapterOfBQItem.insertAndReturnId(bqItem);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBQItem(final BQItem bqItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE by id; an id that matches no row simply changes nothing.
      __deletionAdapterOfBQItem.handle(bqItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateBqItemWhereIsApply(final int bqType) {
    __db.assertNotSuspendingTransaction();
    // Bound before the transaction opens; release happens in finally after endTransaction, so the
    // statement goes back to the pool even when the update fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBqItemWhereIsApply.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, bqType);
    __db.beginTransaction();
    try {
      // Returns how many rows went from isApply 1 to 0, which is 0 when no row of that type was
      // applied.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBqItemWhereIsApply.release(_stmt);
    }
  }

  @Override
  public LiveData<List<BQItem>> loadBQItemByType(final int bqType) {
    final String _sql = "SELECT * FROM bqItem where type = ? ";
    // Bound once here and reused by every rerun of the callable below, so bqType stays fixed for
    // the life of this LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bqType);
    // Watches the bqItem table: after each committed write to it, the callable reruns on a
    // background executor and the fresh list is delivered to active observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"bqItem"}, false, new Callable<List<BQItem>>() {
      @Override
      public List<BQItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, so the order of SELECT * does not
          // matter; a missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfApply = CursorUtil.getColumnIndexOrThrow(_cursor, "isApply");
          final int _cursorIndexOfTable = CursorUtil.getColumnIndexOrThrow(_cursor, "table");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          // Sized to the row count; an empty result yields an empty list, not null.
          final List<BQItem> _result = new ArrayList<BQItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BQItem _item;
            _item = new BQItem();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _item.setType(_tmpType);
            final boolean _tmpApply;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfApply);
            _tmpApply = _tmp != 0;
            _item.setApply(_tmpApply);
            final String _tmpTable;
            if (_cursor.isNull(_cursorIndexOfTable)) {
              _tmpTable = null;
            } else {
              _tmpTable = _cursor.getString(_cursorIndexOfTable);
            }
            _item.setTable(_tmpTable);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound query goes back to Room's pool only when this callable is garbage-collected,
        // since every rerun needs it until then.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<BQItem> loadBQItemByTypeAndStatus(final int bqType) {
    final String _sql = "SELECT * FROM bqItem where isApply = 1 and type = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bqType);
    return __db.getInvalidationTracker().createLiveData(new String[]{"bqItem"}, false, new Callable<BQItem>() {
      @Override
      public BQItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfApply = CursorUtil.getColumnIndexOrThrow(_cursor, "isApply");
          final int _cursorIndexOfTable = CursorUtil.getColumnIndexOrThrow(_cursor, "table");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final BQItem _result;
          // Only the first matching row is mapped: if several rows of the type have isApply = 1
          // the rest are ignored, and no match delivers null.
          if(_cursor.moveToFirst()) {
            _result = new BQItem();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _result.setType(_tmpType);
            final boolean _tmpApply;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfApply);
            _tmpApply = _tmp != 0;
            _result.setApply(_tmpApply);
            final String _tmpTable;
            if (_cursor.isNull(_cursorIndexOfTable)) {
              _tmpTable = null;
            } else {
              _tmpTable = _cursor.getString(_cursorIndexOfTable);
            }
            _result.setTable(_tmpTable);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _result.setName(_tmpName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // No type converters are needed because every column maps to int, boolean or String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
