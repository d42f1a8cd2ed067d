/*
 * Writes log rows into the logs table and empties it. Both add overloads go through one ABORT
 * insertion adapter, each inside its own transaction, and return one row id per log in input
 * order. cleanup reuses a shared DELETE statement, acquired before its transaction and released
 * after.
 */
package com.galritro.apac.common.db.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galritro.apac.common.db.model.Log;

import java.util.List;

/**
 * Written by hand in the form of the generated RecordDao_Impl, against the logs table that
 * CommonDatabase_Impl creates. LogDao is an abstract class, so this extends it and its info and
 * error helpers insert through add.
 */
@SuppressWarnings("unchecked")
public final class LogDao_Impl extends LogDao {
  /**
   * The database that the adapter, the statement and each transaction use.
   */
  private final RoomDatabase __db;

  /**
   * Shared by both add overloads, so the list form also aborts on a duplicate id.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLog;

  private final SharedSQLiteStatement __preparedStmtOfCleanup;

  public LogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLog = new EntityInsertionAdapter<Log>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL through nullif, so SQLite assigns one, and a nonzero id already
        // in the table aborts the insert.
        return "INSERT OR ABORT INTO `logs`(`id`,`event_at`,`module`,`level`,`file`,`line`,`message`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Log value) {
        stmt.bindLong(1, value.getId());
        if (value.getEventAt() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEventAt());
        }
        if (value.getModule() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getModule());
        }
        if (value.getLevel() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLevel());
        }
        if (value.getFile() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFile());
        }
        // line is the one nullable INTEGER column.
        if (value.getLine() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getLine());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMessage());
        }
      }
    };
    this.__preparedStmtOfCleanup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every log row is deleted, not only old ones.
        final String _query = "DELETE FROM logs";
        return _query;
      }
    };
  }

  @Override
  public long[] add(final Log... logs) {
    __db.beginTransaction();
    try {
      // An aborted insert throws before setTransactionSuccessful, so endTransaction rolls back all
      // logs of the call.
      long[] _result = __insertionAdapterOfLog.insertAndReturnIdsArray(logs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] add(final List<Log> logs) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfLog.insertAndReturnIdsArray(logs);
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
      // Returns how many log rows were deleted, which is 0 on an empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, whether or not the delete threw.
      __preparedStmtOfCleanup.release(_stmt);
    }
  }
}
