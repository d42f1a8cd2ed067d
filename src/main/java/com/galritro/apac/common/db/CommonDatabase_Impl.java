/*
 * Backs `CommonDatabase` with what Room needs: the open helper, the invalidation tracker, table
 * clearing and the DAO implementations. `createOpenHelper` wraps a `RoomOpenHelper` delegate for
 * schema version 4. Its `createAllTables` builds six tables plus `room_master_table` on a new
 * file, and `dropAllTables` removes the six. After migrations, `validateMigration` compares each
 * table read from disk with its expected `TableInfo` and throws `IllegalStateException` at the
 * first mismatch. Each DAO getter uses double-checked locking on this instance over a volatile
 * field, so every DAO is built at most once and then reused.
 */
package com.galritro.apac.common.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galritro.apac.common.db.dao.AuditDao;
import com.galritro.apac.common.db.dao.AuditDao_Impl;
import com.galritro.apac.common.db.dao.ConfigDao;
import com.galritro.apac.common.db.dao.ConfigDao_Impl;
import com.galritro.apac.common.db.dao.HeaderDao;
import com.galritro.apac.common.db.dao.HeaderDao_Impl;
import com.galritro.apac.common.db.dao.LogDao;
import com.galritro.apac.common.db.dao.LogDao_Impl;
import com.galritro.apac.common.db.dao.NotificationDao;
import com.galritro.apac.common.db.dao.NotificationDao_Impl;
import com.galritro.apac.common.db.dao.RecordDao;
import com.galritro.apac.common.db.dao.RecordDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CommonDatabase_Impl extends CommonDatabase {
  // Volatile, so the unlocked first read in each getter sees only a fully built DAO published by
  // another thread.
  private volatile RecordDao _recordDao;

  private volatile HeaderDao _headerDao;

  private volatile AuditDao _auditDao;

  private volatile LogDao _logDao;

  private volatile ConfigDao _configDao;

  private volatile NotificationDao _notificationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // `RoomOpenHelper` compares the first string passed after this delegate with the
    // `identity_hash` row inserted at the end of `createAllTables`. The two literals must stay
    // identical, or a freshly created file fails its own check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Builds the schema on a new file, while existing files take the migration path instead.
        // The types and NOT NULL flags here must match `validateMigration` exactly. Otherwise a
        // fresh install and an upgraded one would disagree, and only the upgraded one would fail.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `company_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `exchange` TEXT, `routing_key` TEXT, `created_at` TEXT, `sent_at` TEXT, `event_at` TEXT, `expires_at` TEXT, `priority` INTEGER NOT NULL, `mime_type` TEXT, `content` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `headers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `record_id` INTEGER NOT NULL, `key` TEXT, `value` TEXT, `created_at` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_at` TEXT, `entity_id` INTEGER NOT NULL, `entity_type` TEXT, `company_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `category` TEXT, `action` TEXT, `comment` TEXT, `params_pre` TEXT, `params_post` TEXT, `created_at` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_at` TEXT, `module` TEXT, `level` TEXT, `file` TEXT, `line` INTEGER, `message` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `configs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `company_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `environment` TEXT, `scope` TEXT, `key` TEXT, `value` TEXT, `source` TEXT, `created_at` TEXT, `updated_at` TEXT)");
        // Unique over the `(environment, scope, key)` triple, so a second plain insert with the
        // same three values fails. Under SQLite rules, rows holding NULL in any of these columns
        // never collide.
        _db.execSQL("CREATE UNIQUE INDEX `index_configs_environment_scope_key` ON `configs` (`environment`, `scope`, `key`)");
        // The only table keyed by a TEXT id that the caller supplies, with no autoincrement. Every
        // column is NOT NULL, and `created_at` here is INTEGER while the other tables store it as
        // TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` TEXT NOT NULL, `child_id` TEXT NOT NULL, `package_name` TEXT NOT NULL, `title` TEXT NOT NULL, `header` TEXT NOT NULL, `message_body` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `type` TEXT NOT NULL, `auto_dismiss_type` TEXT NOT NULL, `positive_button_text` TEXT NOT NULL, `negative_button_text` TEXT NOT NULL, `neutral_button_text` TEXT NOT NULL, `additional_config` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // One-row table that `RoomOpenHelper` reads on open, to check that the file matches this
        // schema before any DAO uses it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"64199dc8a25d068a92e70796b45e89b7\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the six entity tables and leaves `room_master_table` in place. The configs
        // unique index disappears along with its table.
        _db.execSQL("DROP TABLE IF EXISTS `records`");
        _db.execSQL("DROP TABLE IF EXISTS `headers`");
        _db.execSQL("DROP TABLE IF EXISTS `audits`");
        _db.execSQL("DROP TABLE IF EXISTS `logs`");
        _db.execSQL("DROP TABLE IF EXISTS `configs`");
        _db.execSQL("DROP TABLE IF EXISTS `notifications`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Null-checked because no callback list may have been supplied. Callbacks run in the order
        // they were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database must be stored and the tracker initialised before the user callbacks run. A
        // callback that queries through a DAO then finds a usable database with change tracking
        // already active.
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
        // Each block lists the expected columns as name, SQL type, NOT NULL flag and primary-key
        // position, where 1 marks the key column and 0 any other. The map capacity equals the
        // column count, 12 here. A missing column, an extra column, or a changed type or
        // nullability makes the `equals` check below fail.
        final HashMap<String, TableInfo.Column> _columnsRecords = new HashMap<String, TableInfo.Column>(12);
        _columnsRecords.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRecords.put("company_id", new TableInfo.Column("company_id", "INTEGER", true, 0));
        _columnsRecords.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsRecords.put("exchange", new TableInfo.Column("exchange", "TEXT", false, 0));
        _columnsRecords.put("routing_key", new TableInfo.Column("routing_key", "TEXT", false, 0));
        _columnsRecords.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0));
        _columnsRecords.put("sent_at", new TableInfo.Column("sent_at", "TEXT", false, 0));
        _columnsRecords.put("event_at", new TableInfo.Column("event_at", "TEXT", false, 0));
        _columnsRecords.put("expires_at", new TableInfo.Column("expires_at", "TEXT", false, 0));
        _columnsRecords.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0));
        _columnsRecords.put("mime_type", new TableInfo.Column("mime_type", "TEXT", false, 0));
        _columnsRecords.put("content", new TableInfo.Column("content", "BLOB", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecords = new TableInfo("records", _columnsRecords, _foreignKeysRecords, _indicesRecords);
        final TableInfo _existingRecords = TableInfo.read(_db, "records");
        if (! _infoRecords.equals(_existingRecords)) {
          // The message prints both the expected and the found structure, so the faulty migration
          // step can be read straight from the exception. Tables after this one are not checked
          // once it throws.
          throw new IllegalStateException("Migration didn't properly handle records(com.galritro.apac.common.db.model.Record).\n"
                  + " Expected:\n" + _infoRecords + "\n"
                  + " Found:\n" + _existingRecords);
        }
        // Five columns. `record_id` is a NOT NULL integer with no declared foreign key, so no link
        // to records is enforced by the schema.
        final HashMap<String, TableInfo.Column> _columnsHeaders = new HashMap<String, TableInfo.Column>(5);
        _columnsHeaders.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsHeaders.put("record_id", new TableInfo.Column("record_id", "INTEGER", true, 0));
        _columnsHeaders.put("key", new TableInfo.Column("key", "TEXT", false, 0));
        _columnsHeaders.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsHeaders.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHeaders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHeaders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHeaders = new TableInfo("headers", _columnsHeaders, _foreignKeysHeaders, _indicesHeaders);
        final TableInfo _existingHeaders = TableInfo.read(_db, "headers");
        if (! _infoHeaders.equals(_existingHeaders)) {
          throw new IllegalStateException("Migration didn't properly handle headers(com.galritro.apac.common.db.model.Header).\n"
                  + " Expected:\n" + _infoHeaders + "\n"
                  + " Found:\n" + _existingHeaders);
        }
        // Twelve columns, mirroring the audits statement in `createAllTables`, with `entity_id`,
        // `company_id` and `user_id` as the NOT NULL integers.
        final HashMap<String, TableInfo.Column> _columnsAudits = new HashMap<String, TableInfo.Column>(12);
        _columnsAudits.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAudits.put("event_at", new TableInfo.Column("event_at", "TEXT", false, 0));
        _columnsAudits.put("entity_id", new TableInfo.Column("entity_id", "INTEGER", true, 0));
        _columnsAudits.put("entity_type", new TableInfo.Column("entity_type", "TEXT", false, 0));
        _columnsAudits.put("company_id", new TableInfo.Column("company_id", "INTEGER", true, 0));
        _columnsAudits.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsAudits.put("category", new TableInfo.Column("category", "TEXT", false, 0));
        _columnsAudits.put("action", new TableInfo.Column("action", "TEXT", false, 0));
        _columnsAudits.put("comment", new TableInfo.Column("comment", "TEXT", false, 0));
        _columnsAudits.put("params_pre", new TableInfo.Column("params_pre", "TEXT", false, 0));
        _columnsAudits.put("params_post", new TableInfo.Column("params_post", "TEXT", false, 0));
        _columnsAudits.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAudits = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAudits = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAudits = new TableInfo("audits", _columnsAudits, _foreignKeysAudits, _indicesAudits);
        final TableInfo _existingAudits = TableInfo.read(_db, "audits");
        if (! _infoAudits.equals(_existingAudits)) {
          throw new IllegalStateException("Migration didn't properly handle audits(com.galritro.apac.common.db.model.Audit).\n"
                  + " Expected:\n" + _infoAudits + "\n"
                  + " Found:\n" + _existingAudits);
        }
        final HashMap<String, TableInfo.Column> _columnsLogs = new HashMap<String, TableInfo.Column>(7);
        _columnsLogs.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLogs.put("event_at", new TableInfo.Column("event_at", "TEXT", false, 0));
        _columnsLogs.put("module", new TableInfo.Column("module", "TEXT", false, 0));
        _columnsLogs.put("level", new TableInfo.Column("level", "TEXT", false, 0));
        _columnsLogs.put("file", new TableInfo.Column("file", "TEXT", false, 0));
        // The only nullable INTEGER column in all six tables, matching the bare INTEGER in
        // `createAllTables`. A migration that adds it as NOT NULL fails here.
        _columnsLogs.put("line", new TableInfo.Column("line", "INTEGER", false, 0));
        _columnsLogs.put("message", new TableInfo.Column("message", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogs = new TableInfo("logs", _columnsLogs, _foreignKeysLogs, _indicesLogs);
        final TableInfo _existingLogs = TableInfo.read(_db, "logs");
        if (! _infoLogs.equals(_existingLogs)) {
          throw new IllegalStateException("Migration didn't properly handle logs(com.galritro.apac.common.db.model.Log).\n"
                  + " Expected:\n" + _infoLogs + "\n"
                  + " Found:\n" + _existingLogs);
        }
        // Unlike the other entity tables, configs expects one index, so the index set is checked
        // as well as the columns.
        final HashMap<String, TableInfo.Column> _columnsConfigs = new HashMap<String, TableInfo.Column>(10);
        _columnsConfigs.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsConfigs.put("company_id", new TableInfo.Column("company_id", "INTEGER", true, 0));
        _columnsConfigs.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsConfigs.put("environment", new TableInfo.Column("environment", "TEXT", false, 0));
        _columnsConfigs.put("scope", new TableInfo.Column("scope", "TEXT", false, 0));
        _columnsConfigs.put("key", new TableInfo.Column("key", "TEXT", false, 0));
        _columnsConfigs.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsConfigs.put("source", new TableInfo.Column("source", "TEXT", false, 0));
        _columnsConfigs.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0));
        _columnsConfigs.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfigs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConfigs = new HashSet<TableInfo.Index>(1);
        // `Index` equality covers name, uniqueness and column order. A migration must therefore
        // create this exact name, unique, over environment, scope and key in that order.
        _indicesConfigs.add(new TableInfo.Index("index_configs_environment_scope_key", true, Arrays.asList("environment", "scope", "key")));
        final TableInfo _infoConfigs = new TableInfo("configs", _columnsConfigs, _foreignKeysConfigs, _indicesConfigs);
        final TableInfo _existingConfigs = TableInfo.read(_db, "configs");
        if (! _infoConfigs.equals(_existingConfigs)) {
          throw new IllegalStateException("Migration didn't properly handle configs(com.galritro.apac.common.db.model.Config).\n"
                  + " Expected:\n" + _infoConfigs + "\n"
                  + " Found:\n" + _existingConfigs);
        }
        final HashMap<String, TableInfo.Column> _columnsNotifications = new HashMap<String, TableInfo.Column>(13);
        // Key position 1 on a TEXT column matches `PRIMARY KEY(id)`. Every expected column is NOT
        // NULL, so adding a nullable column by migration fails validation.
        _columnsNotifications.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsNotifications.put("child_id", new TableInfo.Column("child_id", "TEXT", true, 0));
        _columnsNotifications.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0));
        _columnsNotifications.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsNotifications.put("header", new TableInfo.Column("header", "TEXT", true, 0));
        _columnsNotifications.put("message_body", new TableInfo.Column("message_body", "TEXT", true, 0));
        _columnsNotifications.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0));
        _columnsNotifications.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsNotifications.put("auto_dismiss_type", new TableInfo.Column("auto_dismiss_type", "TEXT", true, 0));
        _columnsNotifications.put("positive_button_text", new TableInfo.Column("positive_button_text", "TEXT", true, 0));
        _columnsNotifications.put("negative_button_text", new TableInfo.Column("negative_button_text", "TEXT", true, 0));
        _columnsNotifications.put("neutral_button_text", new TableInfo.Column("neutral_button_text", "TEXT", true, 0));
        _columnsNotifications.put("additional_config", new TableInfo.Column("additional_config", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotifications = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotifications = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotifications = new TableInfo("notifications", _columnsNotifications, _foreignKeysNotifications, _indicesNotifications);
        final TableInfo _existingNotifications = TableInfo.read(_db, "notifications");
        if (! _infoNotifications.equals(_existingNotifications)) {
          throw new IllegalStateException("Migration didn't properly handle notifications(com.galritro.apac.common.db.model.NotificationEntity).\n"
                  + " Expected:\n" + _infoNotifications + "\n"
                  + " Found:\n" + _existingNotifications);
        }
      }
    }, "64199dc8a25d068a92e70796b45e89b7", "f5002d70d94dd1c4e239b8a49e08dc90");
    // The helper comes from the configured factory and carries the database name and the
    // `RoomOpenHelper` callback. Opening, creating, upgrading and validating a file therefore all
    // pass through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only writes to the tables named here are reported to observers registered through Room's
    // invalidation tracking. The list holds all six entity tables.
    return new InvalidationTracker(this, "records","headers","audits","logs","configs","notifications");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // The six deletes share one transaction. If any of them throws, `endTransaction` runs without
    // the success mark and every table keeps its rows.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `records`");
      _db.execSQL("DELETE FROM `headers`");
      _db.execSQL("DELETE FROM `audits`");
      _db.execSQL("DELETE FROM `logs`");
      _db.execSQL("DELETE FROM `configs`");
      _db.execSQL("DELETE FROM `notifications`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in `finally`, even after a failed delete. A full WAL checkpoint moves pending pages
      // into the main file. VACUUM, which SQLite rejects inside a transaction, runs only when no
      // outer transaction is still open, and then shrinks the file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RecordDao recordDao() {
    // Fast path after the first call, with no lock. Inside the lock the null check is repeated, so
    // two threads racing on the first call still share one `RecordDao_Impl`.
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDao_Impl(this);
        }
        return _recordDao;
      }
    }
  }

  @Override
  public HeaderDao headerDao() {
    // Same double-checked creation as `recordDao`. The lock is this database object, so all six
    // getters contend on one monitor only while building their DAO.
    if (_headerDao != null) {
      return _headerDao;
    } else {
      synchronized(this) {
        if(_headerDao == null) {
          _headerDao = new HeaderDao_Impl(this);
        }
        return _headerDao;
      }
    }
  }

  @Override
  public AuditDao auditDao() {
    // Lazily built. A DAO that is never requested, such as audits when only records are used, is
    // never constructed.
    if (_auditDao != null) {
      return _auditDao;
    } else {
      synchronized(this) {
        if(_auditDao == null) {
          _auditDao = new AuditDao_Impl(this);
        }
        return _auditDao;
      }
    }
  }

  @Override
  public LogDao logDao() {
    // Lazily built. `cleanup` on the base class is usually the first caller, from the thread
    // started in `get`.
    if (_logDao != null) {
      return _logDao;
    } else {
      synchronized(this) {
        if(_logDao == null) {
          _logDao = new LogDao_Impl(this);
        }
        return _logDao;
      }
    }
  }

  @Override
  public ConfigDao configDao() {
    // Lazily built. The base class's `cleanup` never requests this DAO, so it is created only when
    // other code asks for it.
    if (_configDao != null) {
      return _configDao;
    } else {
      synchronized(this) {
        if(_configDao == null) {
          _configDao = new ConfigDao_Impl(this);
        }
        return _configDao;
      }
    }
  }

  @Override
  public NotificationDao notificationDao() {
    // Lazily built and then cached for the life of this database object. A fresh instance from
    // `get`, after `destroyInstance`, builds its own.
    if (_notificationDao != null) {
      return _notificationDao;
    } else {
      synchronized(this) {
        if(_notificationDao == null) {
          _notificationDao = new NotificationDao_Impl(this);
        }
        return _notificationDao;
      }
    }
  }
}
