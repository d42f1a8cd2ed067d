/*
 * Stores and reads the header rows of records through Room. Both add overloads bind through
 * bindHeader and return one row id per header in input order, but the varargs form uses an ABORT
 * insert and the list form uses REPLACE. cleanup runs a shared DELETE statement, acquiring it
 * before its transaction and releasing it after. getHeaders maps every row for one record id into
 * a new Header list.
 */
package com.galritro.apac.common.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galritro.apac.common.db.model.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * Written by hand in the form of the generated RecordDao_Impl, against the headers table that
 * CommonDatabase_Impl creates. Each write runs in a single transaction.
 */
@SuppressWarnings("unchecked")
public final class HeaderDao_Impl implements HeaderDao {
  /**
   * Every statement and transaction in this class runs against this one database.
   */
  private final RoomDatabase __db;

  /**
   * Used only by the varargs add.
   */
  private final EntityInsertionAdapter __insertionAdapterOfHeader;

  /**
   * Used only by the list add.
   */
  private final EntityInsertionAdapter __insertionAdapterOfHeader_1;

  /**
   * A SharedSQLiteStatement is compiled once and reused, so cleanup must release each instance it
   * acquires.
   */
  private final SharedSQLiteStatement __preparedStmtOfCleanup;

  public HeaderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHeader = new EntityInsertionAdapter<Header>(__db) {
      @Override
      public String createQuery() {
        // The varargs add keeps ABORT, so a duplicate id throws and rolls back the batch.
        return "INSERT OR ABORT INTO `headers`(`id`,`record_id`,`key`,`value`,`created_at`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Header value) {
        // Both adapters share this binder, so the two INSERT column lists must stay in the same
        // order.
        bindHeader(stmt, value);
      }
    };
    this.__insertionAdapterOfHeader_1 = new EntityInsertionAdapter<Header>(__db) {
      @Override
      public String createQuery() {
        // The list add replaces a row with the same id.
        return "INSERT OR REPLACE INTO `headers`(`id`,`record_id`,`key`,`value`,`created_at`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Header value) {
        bindHeader(stmt, value);
      }
    };
    this.__preparedStmtOfCleanup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes the headers whose record is gone. CommonDatabase.cleanup runs the records
        // cleanup first, so the headers of the records it removed go here, while outstanding
        // records keep theirs.
        final String _query = "DELETE FROM headers WHERE record_id NOT IN (SELECT id FROM records)";
        return _query;
      }
    };
  }

  /**
   * Bind indexes 1 to 5 follow the column list of both INSERTs.
   */
  private static void bindHeader(SupportSQLiteStatement stmt, Header value) {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new id, while an id of 12 is
    // kept as 12.
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getRecordId());
    // A null field is bound as SQL NULL instead of being passed to bindString.
    if (value.getKey() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getKey());
    }
    if (value.getValue() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getValue());
    }
    if (value.getCreatedAt() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getCreatedAt());
    }
  }

  @Override
  public long[] add(final Header... headers) {
    // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
    // every row of the call.
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfHeader.insertAndReturnIdsArray(headers);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] add(final List<Header> messages) {
    __db.beginTransaction();
    try {
      // A header with id 0 gets a new row, and one whose id already exists has that row deleted
      // and written again.
      long[] _result = __insertionAdapterOfHeader_1.insertAndReturnIdsArray(messages);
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
      // Gives the count of removed headers, which is 0 when every header still has a record.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the statement goes back even when the delete throws.
      __preparedStmtOfCleanup.release(_stmt);
    }
  }

  @Override
  public List<Header> getHeaders(final long recordId) {
    // There is no ORDER BY, so the list follows whatever order SQLite returns.
    final String _sql = "SELECT * FROM headers WHERE record_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, recordId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are looked up by name once, and a missing column throws before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("record_id");
      final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      // No matching rows gives an empty list, never null.
      final List<Header> _result = new ArrayList<Header>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Header _item;
        _item = new Header();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        final String _tmpKey;
        // getString gives null for a NULL column, which the nullable String properties of Header
        // accept.
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _item.setKey(_tmpKey);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        _item.setValue(_tmpValue);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.setCreatedAt(_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
