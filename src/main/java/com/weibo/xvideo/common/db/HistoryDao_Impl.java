/*
 * Keeps a history of statuses in the status_history table through Room, one row per lid with its
 * update_time and status JSON text. Writes go through one insertion adapter and three shared
 * delete statements built once in the constructor and reused. Each write runs in its own
 * transaction, and each shared statement is acquired before it and released after it. Reads order
 * rows by update_time descending, so index 0 is always the newest entry, and overflow trims the
 * table down to a chosen number of newest rows.
 */
package com.weibo.xvideo.common.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.weibo.xvideo.data.entity.StatusHistory;

import java.util.ArrayList;
import java.util.List;

public final class HistoryDao_Impl implements HistoryDao {
  /**
   * Database that every statement and query here runs against; its transaction calls wrap each of
   * the four write methods.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StatusHistory> __insertionAdapterOfStatusHistory;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  /**
   * Trims the table to the newest rows; see the query below for the rule.
   */
  private final SharedSQLiteStatement __preparedStmtOfOverflow;

  public HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStatusHistory = new EntityInsertionAdapter<StatusHistory>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites a row that breaks a uniqueness constraint of the table instead of
        // failing the insert. The column order here must match bind indexes 1 to 3 below.
        return "INSERT OR REPLACE INTO `status_history`(`lid`,`update_time`,`status`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StatusHistory value) {
        stmt.bindLong(1, value.getLid());
        stmt.bindLong(2, value.getUpdateTime());
        // A null status JSON is stored as SQL NULL, so anything reading the status column must
        // accept null.
        if (value.getStatusJson() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStatusJson());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM status_history WHERE lid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM status_history";
        return _query;
      }
    };
    this.__preparedStmtOfOverflow = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The inner select ranks all rows newest first and skips the first ? of them. Its LIMIT of
        // the full row count only makes OFFSET legal, so every row past the offset is deleted.
        // With 10 rows and overflow(3), the 7 oldest rows go and the 3 newest stay; a count at or
        // above the row count deletes nothing.
        final String _query = "delete from status_history where lid in (select lid from status_history order by update_time desc limit (select count(*) from status_history) offset ?)";
        return _query;
      }
    };
  }

  @Override
  public long insert(final StatusHistory history) {
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the SQLite row id of the written row.
      long _result = __insertionAdapterOfStatusHistory.insertAndReturnId(history);
      // Without this mark, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long lid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, lid);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released only after the transaction ends, even when the update throws, so the shared
      // statement is free for the next call.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void clear() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public void overflow(final int count) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfOverflow.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // count is the number of newest rows to keep, bound as the OFFSET of the trimming query.
      _stmt.bindLong(_argIndex, count);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfOverflow.release(_stmt);
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM status_history";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always yields one row, but an empty cursor still falls back to 0.
      if (_cursor.moveToFirst()) {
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
  public List<StatusHistory> queryAll() {
    final String _sql = "SELECT * FROM status_history ORDER BY update_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLid = _cursor.getColumnIndexOrThrow("lid");
      final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("update_time");
      final int _cursorIndexOfStatusJson = _cursor.getColumnIndexOrThrow("status");
      // Sized to the row count up front; rows arrive newest first and the list keeps that order.
      final List<StatusHistory> _result = new ArrayList<StatusHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StatusHistory _item;
        _item = new StatusHistory();
        final long _tmpLid;
        _tmpLid = _cursor.getLong(_cursorIndexOfLid);
        _item.setLid(_tmpLid);
        final long _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _item.setUpdateTime(_tmpUpdateTime);
        final String _tmpStatusJson;
        // Null when the row was inserted with a null status JSON.
        _tmpStatusJson = _cursor.getString(_cursorIndexOfStatusJson);
        _item.setStatusJson(_tmpStatusJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StatusHistory> queryPage(final int offset, final int limit) {
    final String _sql = "SELECT * FROM status_history ORDER BY update_time DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Bound in SQL order, LIMIT first and OFFSET second, which is the reverse of the parameter
    // order. queryPage(20, 10) returns the 21st to 30th newest rows, and fewer or none past the
    // end of the table.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLid = _cursor.getColumnIndexOrThrow("lid");
      final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("update_time");
      final int _cursorIndexOfStatusJson = _cursor.getColumnIndexOrThrow("status");
      final List<StatusHistory> _result = new ArrayList<StatusHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StatusHistory _item;
        _item = new StatusHistory();
        final long _tmpLid;
        _tmpLid = _cursor.getLong(_cursorIndexOfLid);
        _item.setLid(_tmpLid);
        final long _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _item.setUpdateTime(_tmpUpdateTime);
        final String _tmpStatusJson;
        _tmpStatusJson = _cursor.getString(_cursorIndexOfStatusJson);
        _item.setStatusJson(_tmpStatusJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
