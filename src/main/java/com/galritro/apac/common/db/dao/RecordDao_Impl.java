/*
 * Queues outgoing records in the `records` table and tracks which have been sent. Records are
 * inserted in batches inside a transaction, findOutstanding reads those whose sent_at is still
 * NULL, success stamps sent_at for one id, and cleanup deletes sent rows older than 14 days. Among
 * these methods, only success moves a record out of the outstanding set, and cleanup deletes it
 * only after that. Writes follow the begin, mark-successful, end-in-finally transaction pattern,
 * with shared statements released after each use.
 */
package com.galritro.apac.common.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galritro.apac.common.db.model.Record;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RecordDao_Impl implements RecordDao {
  private final RoomDatabase __db;

  /**
   * Inserts Record objects with ABORT conflict handling; both add overloads share it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRecord;

  private final SharedSQLiteStatement __preparedStmtOfCleanup;

  private final SharedSQLiteStatement __preparedStmtOfSuccess;

  public RecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecord = new EntityInsertionAdapter<Record>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, so when id is an INTEGER PRIMARY KEY SQLite
        // assigns a fresh rowid; any other id is inserted as given. OR ABORT makes a conflicting
        // row throw instead of overwriting.
        return "INSERT OR ABORT INTO `records`(`id`,`company_id`,`user_id`,`exchange`,`routing_key`,`created_at`,`sent_at`,`event_at`,`expires_at`,`priority`,`mime_type`,`content`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCompanyId());
        stmt.bindLong(3, value.getUserId());
        if (value.getExchange() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getExchange());
        }
        if (value.getRoutingKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getRoutingKey());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCreatedAt());
        }
        if (value.getSentAt() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSentAt());
        }
        if (value.getEventAt() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getEventAt());
        }
        if (value.getExpiresAt() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getExpiresAt());
        }
        stmt.bindLong(10, value.getPriority());
        if (value.getMimeType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMimeType());
        }
        if (value.getContent() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindBlob(12, value.getContent());
        }
      }
    };
    this.__preparedStmtOfCleanup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows already stamped by success qualify. datetime(sent_at) yields NULL for text it
        // cannot parse, the comparison is then not true, and the row is kept. Example: a row sent
        // 14 days and 1 hour ago is deleted, while one sent 13 days and 23 hours ago is kept.
        final String _query = "DELETE FROM records WHERE sent_at IS NOT NULL AND datetime(sent_at) < datetime('now','-14 days')";
        return _query;
      }
    };
    this.__preparedStmtOfSuccess = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes the device's local wall-clock time as text in the form YYYY-MM-DD HH:MM:SS; once
        // it is set, findOutstanding no longer returns the row.
        final String _query = "UPDATE records SET sent_at = datetime('now','localtime') WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long[] add(final Record... records) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfRecord.insertAndReturnIdsArray(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] add(final List<Record> records) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfRecord.insertAndReturnIdsArray(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int cleanup() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleanup.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfCleanup.release(_stmt);
    }
  }

  @Override
  public void success(final long id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSuccess.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSuccess.release(_stmt);
    }
  }

  @Override
  public List<Record> findOutstanding() {
    final String _sql = "SELECT * FROM records WHERE sent_at IS NULL ORDER BY priority, created_at";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCompanyId = _cursor.getColumnIndexOrThrow("company_id");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
      final int _cursorIndexOfExchange = _cursor.getColumnIndexOrThrow("exchange");
      final int _cursorIndexOfRoutingKey = _cursor.getColumnIndexOrThrow("routing_key");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfSentAt = _cursor.getColumnIndexOrThrow("sent_at");
      final int _cursorIndexOfEventAt = _cursor.getColumnIndexOrThrow("event_at");
      final int _cursorIndexOfExpiresAt = _cursor.getColumnIndexOrThrow("expires_at");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfMimeType = _cursor.getColumnIndexOrThrow("mime_type");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      // An empty list, not null, when nothing is outstanding.
      final List<Record> _result = new ArrayList<Record>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Record _item;
        // Each row is built with the no-argument constructor and filled field by field through
        // setters, content bytes included.
        _item = new Record();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpCompanyId;
        _tmpCompanyId = _cursor.getLong(_cursorIndexOfCompanyId);
        _item.setCompanyId(_tmpCompanyId);
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpExchange;
        _tmpExchange = _cursor.getString(_cursorIndexOfExchange);
        _item.setExchange(_tmpExchange);
        final String _tmpRoutingKey;
        _tmpRoutingKey = _cursor.getString(_cursorIndexOfRoutingKey);
        _item.setRoutingKey(_tmpRoutingKey);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.setCreatedAt(_tmpCreatedAt);
        final String _tmpSentAt;
        _tmpSentAt = _cursor.getString(_cursorIndexOfSentAt);
        _item.setSentAt(_tmpSentAt);
        final String _tmpEventAt;
        _tmpEventAt = _cursor.getString(_cursorIndexOfEventAt);
        _item.setEventAt(_tmpEventAt);
        final String _tmpExpiresAt;
        _tmpExpiresAt = _cursor.getString(_cursorIndexOfExpiresAt);
        _item.setExpiresAt(_tmpExpiresAt);
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _item.setPriority(_tmpPriority);
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        _item.setMimeType(_tmpMimeType);
        final byte[] _tmpContent;
        _tmpContent = _cursor.getBlob(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
