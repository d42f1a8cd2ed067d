/*
 * Stores, removes and reads rows of the `notifications` SQLite table through Room. Each write
 * method begins a transaction, runs one statement, marks the transaction successful and ends it in
 * a finally block, so an exception thrown before the mark rolls the change back. The three DELETE
 * statements are acquired before use and released afterwards so they can be reused. Both read
 * methods run the same query and map each cursor row, newest created_at first, into a
 * NotificationEntity through its 13-argument constructor. getNotificationList returns a LiveData
 * that re-runs the query whenever Room reports the table changed, while getNotificationListSync
 * runs it once on the caller's thread.
 */
package com.galritro.apac.common.db.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galritro.apac.common.db.model.NotificationEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class NotificationDao_Impl implements NotificationDao {
  /**
   * The database behind every statement, transaction and query here; it also supplies the query
   * executor and invalidation tracker used by getNotificationList.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole NotificationEntity objects with REPLACE conflict handling; only insert uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfNotificationEntity;

  /**
   * Each SharedSQLiteStatement reuses one compiled statement while it is not in use, so every
   * acquire must be matched by a release after the transaction ends, as delete, clear and cleanup
   * do in their finally blocks.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  private final SharedSQLiteStatement __preparedStmtOfCleanup;

  public NotificationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationEntity = new EntityInsertionAdapter<NotificationEntity>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a new row that breaks a uniqueness constraint makes SQLite
        // delete the conflicting row and write this one, so inserting an entity whose key already
        // exists overwrites it instead of throwing.
        return "INSERT OR REPLACE INTO `notifications`(`id`,`child_id`,`package_name`,`title`,`header`,`message_body`,`created_at`,`type`,`auto_dismiss_type`,`positive_button_text`,`negative_button_text`,`neutral_button_text`,`additional_config`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getChildId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChildId());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPackageName());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getHeader() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getHeader());
        }
        if (value.getMessageBody() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMessageBody());
        }
        // created_at is bound as an integer with no null branch; cleanup compares it as
        // milliseconds since the Unix epoch and both list queries sort by it numerically.
        stmt.bindLong(7, value.getCreatedAt());
        if (value.getType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getType());
        }
        if (value.getAutoDismissType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAutoDismissType());
        }
        if (value.getPositiveButtonText() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPositiveButtonText());
        }
        if (value.getNegativeButtonText() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getNegativeButtonText());
        }
        if (value.getNeutralButtonText() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getNeutralButtonText());
        }
        if (value.getAdditionalConfig() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getAdditionalConfig());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM notifications WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM notifications";
        return _query;
      }
    };
    this.__preparedStmtOfCleanup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // strftime('%s','now','-30 days') gives the Unix time in seconds 30 days ago, and
        // multiplying by 1000 turns it into milliseconds to match created_at. Example: at now =
        // 1,700,000,000 s the cutoff is (1,700,000,000 − 2,592,000) × 1000 = 1,697,408,000,000,
        // and every row with a smaller created_at is deleted.
        final String _query = "DELETE FROM notifications WHERE created_at < strftime('%s','now','-30 days') * 1000";
        return _query;
      }
    };
  }

  @Override
  public long[] insert(final NotificationEntity... notifications) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfNotificationEntity.insertAndReturnIdsArray(notifications);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      // A null id binds SQL NULL, and `id = NULL` is never true in SQL, so the call then deletes
      // nothing.
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released only after endTransaction, so the statement returns for reuse once its work is
      // committed or rolled back.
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
  public LiveData<List<NotificationEntity>> getNotificationList() {
    final String _sql = "SELECT * FROM notifications ORDER BY created_at DESC";
    // Zero bind arguments because the query has no placeholders; this RoomSQLiteQuery is kept for
    // the life of the LiveData and reused by every recompute.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // ComputableLiveData runs compute on the database's query executor rather than the calling
    // thread and publishes each result to the LiveData's observers.
    return new ComputableLiveData<List<NotificationEntity>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<NotificationEntity> compute() {
        // The observer is created on the first compute only, so later recomputes do not register
        // duplicates.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("notifications") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any change to the notifications table marks the data stale, so compute runs again
              // and a fresh list is emitted.
              invalidate();
            }
          };
          // The tracker holds this observer weakly, so it stays registered only while the
          // _observer field of this ComputableLiveData keeps it reachable.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up once per query rather than per row;
          // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks one of the
          // 13 columns.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("child_id");
          final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("header");
          final int _cursorIndexOfMessageBody = _cursor.getColumnIndexOrThrow("message_body");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfAutoDismissType = _cursor.getColumnIndexOrThrow("auto_dismiss_type");
          final int _cursorIndexOfPositiveButtonText = _cursor.getColumnIndexOrThrow("positive_button_text");
          final int _cursorIndexOfNegativeButtonText = _cursor.getColumnIndexOrThrow("negative_button_text");
          final int _cursorIndexOfNeutralButtonText = _cursor.getColumnIndexOrThrow("neutral_button_text");
          final int _cursorIndexOfAdditionalConfig = _cursor.getColumnIndexOrThrow("additional_config");
          // Sized to the row count so the list never has to grow while filling; an empty table
          // yields an empty list, not null.
          final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final NotificationEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpChildId;
            _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpHeader;
            _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
            final String _tmpMessageBody;
            _tmpMessageBody = _cursor.getString(_cursorIndexOfMessageBody);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpAutoDismissType;
            _tmpAutoDismissType = _cursor.getString(_cursorIndexOfAutoDismissType);
            final String _tmpPositiveButtonText;
            _tmpPositiveButtonText = _cursor.getString(_cursorIndexOfPositiveButtonText);
            final String _tmpNegativeButtonText;
            _tmpNegativeButtonText = _cursor.getString(_cursorIndexOfNegativeButtonText);
            final String _tmpNeutralButtonText;
            _tmpNeutralButtonText = _cursor.getString(_cursorIndexOfNeutralButtonText);
            final String _tmpAdditionalConfig;
            _tmpAdditionalConfig = _cursor.getString(_cursorIndexOfAdditionalConfig);
            _item = new NotificationEntity(_tmpId,_tmpChildId,_tmpPackageName,_tmpTitle,_tmpHeader,_tmpMessageBody,_tmpCreatedAt,_tmpType,_tmpAutoDismissType,_tmpPositiveButtonText,_tmpNegativeButtonText,_tmpNeutralButtonText,_tmpAdditionalConfig);
            _result.add(_item);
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
    }.getLiveData();
  }

  @Override
  public List<NotificationEntity> getNotificationListSync() {
    final String _sql = "SELECT * FROM notifications ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("child_id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("header");
      final int _cursorIndexOfMessageBody = _cursor.getColumnIndexOrThrow("message_body");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfAutoDismissType = _cursor.getColumnIndexOrThrow("auto_dismiss_type");
      final int _cursorIndexOfPositiveButtonText = _cursor.getColumnIndexOrThrow("positive_button_text");
      final int _cursorIndexOfNegativeButtonText = _cursor.getColumnIndexOrThrow("negative_button_text");
      final int _cursorIndexOfNeutralButtonText = _cursor.getColumnIndexOrThrow("neutral_button_text");
      final int _cursorIndexOfAdditionalConfig = _cursor.getColumnIndexOrThrow("additional_config");
      final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NotificationEntity _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpHeader;
        _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
        final String _tmpMessageBody;
        _tmpMessageBody = _cursor.getString(_cursorIndexOfMessageBody);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpAutoDismissType;
        _tmpAutoDismissType = _cursor.getString(_cursorIndexOfAutoDismissType);
        final String _tmpPositiveButtonText;
        _tmpPositiveButtonText = _cursor.getString(_cursorIndexOfPositiveButtonText);
        final String _tmpNegativeButtonText;
        _tmpNegativeButtonText = _cursor.getString(_cursorIndexOfNegativeButtonText);
        final String _tmpNeutralButtonText;
        _tmpNeutralButtonText = _cursor.getString(_cursorIndexOfNeutralButtonText);
        final String _tmpAdditionalConfig;
        _tmpAdditionalConfig = _cursor.getString(_cursorIndexOfAdditionalConfig);
        _item = new NotificationEntity(_tmpId,_tmpChildId,_tmpPackageName,_tmpTitle,_tmpHeader,_tmpMessageBody,_tmpCreatedAt,_tmpType,_tmpAutoDismissType,_tmpPositiveButtonText,_tmpNegativeButtonText,_tmpNeutralButtonText,_tmpAdditionalConfig);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Releasing in the finally block, after the cursor is closed, returns the RoomSQLiteQuery to
      // Room even when reading a row throws.
      _statement.release();
    }
  }
}
