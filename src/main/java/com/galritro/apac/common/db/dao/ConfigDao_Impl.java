package com.galritro.apac.common.db.dao;

import android.database.Cursor;

import androidx.arch.core.util.Function;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galritro.apac.common.db.model.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Written by hand in the form of the generated DAOs, against the configs table that
 * CommonDatabase_Impl creates. That table has no env, enabled, trigger_disabled or package
 * columns, and company_id and user_id are NOT NULL, so the queries here read ConfigDao's
 * intent on that schema:
 * <ul>
 *   <li>env is the environment column, and a "global" row (no company, no user) has company_id
 *   and user_id 0;</li>
 *   <li>a service is enabled when its code is in the JSON list of the COMMON "enabled.services"
 *   row of the environment, which CommonNotify stores from the registration reply;</li>
 *   <li>a service's disable is triggered when its code is in the COMMON "services.removed" list;</li>
 *   <li>remote configs are the rows stored with source "REMOTE".</li>
 * </ul>
 * Each write runs in a single transaction.
 */
@SuppressWarnings("unchecked")
public final class ConfigDao_Impl implements ConfigDao {
  private static final String SCOPE_COMMON = "COMMON";

  private static final String KEY_ENABLED_SERVICES = "enabled.services";

  private static final String KEY_SERVICES_REMOVED = "services.removed";

  private static final String KEY_BUILD_JSON = "build.json";

  private static final String SOURCE_REMOTE = "REMOTE";

  /**
   * True when every service token given is in the value of the COMMON row with the given key.
   * The tokens are the service codes in double quotes, as they stand in the JSON list.
   */
  private static final String SQL_SERVICE_LISTED = "SELECT EXISTS(SELECT 1 FROM configs WHERE environment = ? AND scope = ? AND `key` = ? AND company_id = 0 AND user_id = 0";

  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfConfig;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfConfig;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfSetString;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRemoteConfigs;

  public ConfigDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConfig = new EntityInsertionAdapter<Config>(__db) {
      @Override
      public String createQuery() {
        // REPLACE: a row clashing on the id or on the unique (environment, scope, key) index is
        // deleted and the new one inserted, so add also updates a config.
        return "INSERT OR REPLACE INTO `configs`(`id`,`company_id`,`user_id`,`environment`,`scope`,`key`,`value`,`source`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Config value) {
        // Bind indexes 1 to 10 follow the column list in the INSERT.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCompanyId());
        stmt.bindLong(3, value.getUserId());
        if (value.getEnvironment() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEnvironment());
        }
        if (value.getScope() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getScope());
        }
        if (value.getKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getValue());
        }
        if (value.getSource() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSource());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCreatedAt());
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUpdatedAt());
        }
      }
    };
    this.__deletionAdapterOfConfig = new EntityDeletionOrUpdateAdapter<Config>(__db) {
      @Override
      public String createQuery() {
        // Deletes by primary key, so a Config that was never read back (id 0) deletes nothing.
        return "DELETE FROM `configs` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Config value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM configs WHERE `key` = ? AND scope = ? AND environment = ? AND company_id = 0 AND user_id = 0";
        return _query;
      }
    };
    this.__preparedStmtOfSetString = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE configs SET value = ?, updated_at = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllRemoteConfigs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only what the back office sent goes: the environment chosen by the user, the enabled
        // services from registration and the device's own rows stay.
        final String _query = "DELETE FROM configs WHERE user_id = 0 AND source = ?";
        return _query;
      }
    };
  }

  @Override
  public long[] add(final Config... configs) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfConfig.insertAndReturnIdsArray(configs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] add(final List<Config> configs) {
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfConfig.insertAndReturnIdsArray(configs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Config config) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfConfig.handle(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<Config> configs) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfConfig.handleMultiple(configs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String env, final String scope, final String key) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindString(1, key);
      _stmt.bindString(2, scope);
      _stmt.bindString(3, env);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void setString(final long id, final String value, final String updatedAt) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetString.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindString(1, value);
      _stmt.bindString(2, updatedAt);
      _stmt.bindLong(3, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetString.release(_stmt);
    }
  }

  @Override
  public void deleteAllRemoteConfigs() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRemoteConfigs.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindString(1, SOURCE_REMOTE);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRemoteConfigs.release(_stmt);
    }
  }

  @Override
  public List<Config> getConfigForUser(final long userId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configs WHERE user_id = ?", 1);
    _statement.bindLong(1, userId);
    return __queryConfigs(_statement);
  }

  @Override
  public List<Config> getConfigForEnvAndCompany(final String env, final long companyId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configs WHERE company_id = ? AND environment = ?", 2);
    _statement.bindLong(1, companyId);
    _statement.bindString(2, env);
    return __queryConfigs(_statement);
  }

  @Override
  public List<Config> getConfigForEnv(final String env) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configs WHERE environment = ?", 1);
    _statement.bindString(1, env);
    return __queryConfigs(_statement);
  }

  @Override
  public List<Config> getConfigForKey(final String key) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configs WHERE `key` = ?", 1);
    _statement.bindString(1, key);
    return __queryConfigs(_statement);
  }

  @Override
  public LiveData<Config> getConfigForKeyLiveData(final String key) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configs WHERE `key` = ?", 1);
    _statement.bindString(1, key);
    return __configLiveData(_statement);
  }

  @Override
  public List<Config> getAllNonUserConfigs(final String env) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configs WHERE user_id = 0 AND company_id = 0 AND environment = ?", 1);
    _statement.bindString(1, env);
    return __queryConfigs(_statement);
  }

  @Override
  public LiveData<List<Config>> getAllEnabledServices(final String env) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM configs WHERE `key` = ? AND environment = ? AND company_id = 0", 2);
    _statement.bindString(1, KEY_BUILD_JSON);
    _statement.bindString(2, env);
    return __liveData(_statement, this::__queryConfigs);
  }

  @Override
  public Config findConfig(final String env, final String scope, final String key) {
    return __firstConfig(__findConfigQuery(env, scope, key));
  }

  @Override
  public LiveData<Config> findConfigLiveData(final String env, final String scope, final String key) {
    return __configLiveData(__findConfigQuery(env, scope, key));
  }

  @Override
  public LiveData<Boolean> isServiceEnabled(final String env, final String scope) {
    return __booleanLiveData(__serviceListedQuery(env, KEY_ENABLED_SERVICES, scope));
  }

  @Override
  public boolean isServiceEnabledSync(final String env, final String scope) {
    return __queryBoolean(__serviceListedQuery(env, KEY_ENABLED_SERVICES, scope));
  }

  @Override
  public LiveData<Boolean> isServiceDisabledTriggered(final String env, final String scope) {
    return __booleanLiveData(__serviceListedQuery(env, KEY_SERVICES_REMOVED, scope));
  }

  @Override
  public boolean isServiceDisabledTriggeredSync(final String env, final String scope) {
    return __queryBoolean(__serviceListedQuery(env, KEY_SERVICES_REMOVED, scope));
  }

  /**
   * True only when both services are enabled.
   */
  @Override
  public LiveData<Boolean> isServiceEnabled(final String env, final String scope1, final String scope2) {
    return __booleanLiveData(__serviceListedQuery(env, KEY_ENABLED_SERVICES, scope1, scope2));
  }

  /**
   * True only when all three services are enabled.
   */
  @Override
  public LiveData<Boolean> isServiceEnabled(final String env, final String scope1, final String scope2, final String scope3) {
    return __booleanLiveData(__serviceListedQuery(env, KEY_ENABLED_SERVICES, scope1, scope2, scope3));
  }

  private static RoomSQLiteQuery __findConfigQuery(final String env, final String scope, final String key) {
    final String _sql = "SELECT * FROM configs WHERE `key` = ? AND scope = ? AND environment = ? AND company_id = 0 AND user_id = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, key);
    _statement.bindString(2, scope);
    _statement.bindString(3, env);
    return _statement;
  }

  private static RoomSQLiteQuery __serviceListedQuery(final String env, final String key, final String... services) {
    final StringBuilder _sql = new StringBuilder(SQL_SERVICE_LISTED);
    for (int _i = 0; _i < services.length; _i++) {
      _sql.append(" AND instr(value, ?) > 0");
    }
    _sql.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql.toString(), 3 + services.length);
    _statement.bindString(1, env);
    _statement.bindString(2, SCOPE_COMMON);
    _statement.bindString(3, key);
    for (int _i = 0; _i < services.length; _i++) {
      _statement.bindString(4 + _i, "\"" + services[_i] + "\"");
    }
    return _statement;
  }

  private List<Config> __queryConfigs(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Config> _result = new ArrayList<Config>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_comGalritroApacCommonDbModelConfig(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private boolean __queryBoolean(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      return _cursor.moveToFirst() && _cursor.getInt(0) != 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private Config __firstConfig(final RoomSQLiteQuery _statement) {
    final List<Config> _result = __queryConfigs(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  /**
   * Emits the first matching row, or null when there is none, and again whenever configs changes.
   */
  private LiveData<Config> __configLiveData(final RoomSQLiteQuery _statement) {
    return __liveData(_statement, this::__firstConfig);
  }

  private LiveData<Boolean> __booleanLiveData(final RoomSQLiteQuery _statement) {
    return __liveData(_statement, this::__queryBoolean);
  }

  /**
   * Emits what the blocking form gives for the query, and again whenever configs changes. The
   * blocking forms release the query they run, so each run gets a copy. The query itself is
   * released when the wrapper is finalized, as in NotificationDao_Impl.
   */
  private <T> LiveData<T> __liveData(final RoomSQLiteQuery _statement, final Function<RoomSQLiteQuery, T> _query) {
    return new ComputableLiveData<T>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected T compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("configs") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        return _query.apply(RoomSQLiteQuery.copyFrom(_statement));
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  private Config __entityCursorConverter_comGalritroApacCommonDbModelConfig(Cursor cursor) {
    final Config _entity = new Config();
    _entity.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
    _entity.setCompanyId(cursor.getLong(cursor.getColumnIndexOrThrow("company_id")));
    _entity.setUserId(cursor.getLong(cursor.getColumnIndexOrThrow("user_id")));
    _entity.setEnvironment(cursor.getString(cursor.getColumnIndexOrThrow("environment")));
    _entity.setScope(cursor.getString(cursor.getColumnIndexOrThrow("scope")));
    _entity.setKey(cursor.getString(cursor.getColumnIndexOrThrow("key")));
    _entity.setValue(cursor.getString(cursor.getColumnIndexOrThrow("value")));
    _entity.setSource(cursor.getString(cursor.getColumnIndexOrThrow("source")));
    _entity.setCreatedAt(cursor.getString(cursor.getColumnIndexOrThrow("created_at")));
    _entity.setUpdatedAt(cursor.getString(cursor.getColumnIndexOrThrow("updated_at")));
    return _entity;
  }
}
