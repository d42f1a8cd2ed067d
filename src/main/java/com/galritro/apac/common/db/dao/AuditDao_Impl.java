/*
 * Stores and reads audit rows with Room's helpers. add inserts one or many Audit objects through
 * one shared insertion adapter and returns their row ids. cleanup empties the table, and
 * getAuditsForUser maps every row of one user back to Audit objects. A write commits only once
 * setTransactionSuccessful is reached, so an exception leaves the table as it was. Prepared
 * statements and queries come from Room's pools and go back in finally blocks.
 */
package com.galritro.apac.common.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galritro.apac.common.db.model.Audit;

import java.util.ArrayList;
import java.util.List;

/**
 * Written by hand in the form of the generated RecordDao_Impl, against the audits table that
 * CommonDatabase_Impl creates. Each write runs in a single transaction.
 */
@SuppressWarnings("unchecked")
public final class AuditDao_Impl implements AuditDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by both add methods.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAudit;

  /**
   * One compiled DELETE shared between calls; acquire hands it out and release takes it back.
   */
  private final SharedSQLiteStatement __preparedStmtOfCleanup;

  public AuditDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudit = new EntityInsertionAdapter<Audit>(__db) {
      @Override
      public String createQuery() {
        // ABORT makes a constraint clash fail the statement, and inside the add transaction that
        // leaves the whole batch uncommitted. nullif turns an id of 0 into NULL, so for an integer
        // primary key SQLite chooses the id of a new Audit.
        return "INSERT OR ABORT INTO `audits`(`id`,`event_at`,`entity_id`,`entity_type`,`company_id`,`user_id`,`category`,`action`,`comment`,`params_pre`,`params_post`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Audit value) {
        // Bind indexes 1 to 12 follow the column list in the INSERT.
        stmt.bindLong(1, value.getId());
        // A null text field is bound as NULL explicitly rather than passed to bindString.
        if (value.getEventAt() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEventAt());
        }
        // Numeric fields are bound directly, so their columns always get a value.
        stmt.bindLong(3, value.getEntityId());
        if (value.getEntityType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEntityType());
        }
        stmt.bindLong(5, value.getCompanyId());
        stmt.bindLong(6, value.getUserId());
        if (value.getCategory() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCategory());
        }
        if (value.getAction() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAction());
        }
        if (value.getComment() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getComment());
        }
        if (value.getParamsPre() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getParamsPre());
        }
        if (value.getParamsPost() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getParamsPost());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCreatedAt());
        }
      }
    };
    this.__preparedStmtOfCleanup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM audits";
        return _query;
      }
    };
  }

  @Override
  public long[] add(final Audit... audits) {
    // Without setTransactionSuccessful, endTransaction rolls back, so if any insert throws, none
    // of the batch is kept.
    __db.beginTransaction();
    try {
      // One id per Audit, in the order the Audits were given.
      long[] _result = __insertionAdapterOfAudit.insertAndReturnIdsArray(audits);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] add(final List<Audit> audits) {
    __db.beginTransaction();
    try {
      // An empty list inserts nothing and returns an empty array.
      long[] _result = __insertionAdapterOfAudit.insertAndReturnIdsArray(audits);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int cleanup() {
    // The statement is acquired before the transaction begins and released only after it ends, in
    // the finally block.
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleanup.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows, 0 when the table was already empty.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfCleanup.release(_stmt);
    }
  }

  @Override
  public List<Audit> getAuditsForUser(final long userId) {
    final String _sql = "SELECT * FROM audits WHERE user_id = ?";
    // Taken from Room's query pool with room for one argument and released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // Runs outside a transaction and reads each row once.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name once, before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventAt = _cursor.getColumnIndexOrThrow("event_at");
      final int _cursorIndexOfEntityId = _cursor.getColumnIndexOrThrow("entity_id");
      final int _cursorIndexOfEntityType = _cursor.getColumnIndexOrThrow("entity_type");
      final int _cursorIndexOfCompanyId = _cursor.getColumnIndexOrThrow("company_id");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
      final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("category");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfComment = _cursor.getColumnIndexOrThrow("comment");
      final int _cursorIndexOfParamsPre = _cursor.getColumnIndexOrThrow("params_pre");
      final int _cursorIndexOfParamsPost = _cursor.getColumnIndexOrThrow("params_post");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      // Sized by the row count; with no rows for the user the list is empty, never null.
      final List<Audit> _result = new ArrayList<Audit>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Audit _item;
        _item = new Audit();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        // getString gives null for a NULL column, so nullable text fields come back as null.
        _item.setEventAt(_cursor.getString(_cursorIndexOfEventAt));
        _item.setEntityId(_cursor.getLong(_cursorIndexOfEntityId));
        _item.setEntityType(_cursor.getString(_cursorIndexOfEntityType));
        _item.setCompanyId(_cursor.getLong(_cursorIndexOfCompanyId));
        _item.setUserId(_cursor.getLong(_cursorIndexOfUserId));
        _item.setCategory(_cursor.getString(_cursorIndexOfCategory));
        _item.setAction(_cursor.getString(_cursorIndexOfAction));
        _item.setComment(_cursor.getString(_cursorIndexOfComment));
        _item.setParamsPre(_cursor.getString(_cursorIndexOfParamsPre));
        _item.setParamsPost(_cursor.getString(_cursorIndexOfParamsPost));
        _item.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }
}
