/*
 * Room access to the config table, which holds key and value rows scoped by env and scope and
 * optionally tied to a user, company, package, device, profile or phone agent. Most queries treat
 * rows whose company_id and package are null as global. Methods returning LiveData re-emit
 * whenever the table changes; the others run on the calling thread. Inserts replace rows on
 * conflict, so add works as an upsert.
 */
package com.galritro.apac.common.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.galritro.apac.common.db.model.Config

@Dao
interface ConfigDao {

    @Query("SELECT * FROM config where user_id = :userId")
    fun getConfigForUser(userId: Long): List<Config>

    @Query("SELECT * FROM config where company_id == :companyId and env = :env")
    fun getConfigForEnvAndCompany(env: String, companyId: Long): List<Config>

    @Query("SELECT * FROM config where env = :env")
    fun getConfigForEnv(env: String): List<Config>

    @Query("SELECT * FROM config where `key` = :key")
    fun getConfigForKey(key: String): List<Config>

    /**
     * A single-object LiveData emits only the first matching row, or null when no row has the key.
     */
    @Query("SELECT * FROM config where `key` = :key")
    fun getConfigForKeyLiveData(key: String): LiveData<Config>

    /**
     * Reads the enabled flag of a global row for the env and scope; if several rows match, LIMIT 1
     * keeps just one, picked in no set order.
     */
    @Query("SELECT config.enabled FROM config where config.env = :env and config.scope = :scope and config.company_id is null and config.package is null LIMIT 1")
    fun isServiceEnabled(env: String, scope: String): LiveData<Boolean>

    /**
     * Blocking form of the query above, for callers already off the main thread.
     */
    @Query("SELECT config.enabled FROM config where config.env = :env and config.scope = :scope and config.company_id is null and config.package is null LIMIT 1")
    fun isServiceEnabledSync(env: String, scope: String): Boolean

    /**
     * Same row filter as isServiceEnabled, but reads the trigger_disabled column.
     */
    @Query("SELECT config.trigger_disabled FROM config where config.env = :env and config.scope = :scope and config.company_id is null and config.package is null LIMIT 1")
    fun isServiceDisabledTriggered(env: String, scope: String): LiveData<Boolean>

    @Query("SELECT config.trigger_disabled FROM config where config.env = :env and config.scope = :scope and config.company_id is null and config.package is null LIMIT 1")
    fun isServiceDisabledTriggeredSync(env: String, scope: String): Boolean

    @Query("SELECT config.enabled FROM config where config.env = :env and config.scope = :scope1 and config.scope = :scope2 and config.company_id is null and config.package is null LIMIT 1")
    fun isServiceEnabled(env: String, scope1: String, scope2: String): LiveData<Boolean>

    @Query("SELECT config.enabled FROM config where config.env = :env and config.scope = :scope1 and config.scope = :scope2 and config.scope = :scope3 and config.company_id is null and config.package is null LIMIT 1")
    fun isServiceEnabled(env: String, scope1: String, scope2: String, scope3: String): LiveData<Boolean>

    /**
     * Enabled rows with key build.json that belong to a user, for one env and with no company or
     * package.
     */
    @Query("SELECT * from config where `key` = 'build.json' and enabled = 1 and user_id is not null and config.env = :env and config.company_id is null and config.package is null")
    fun getAllEnabledServices(env: String): LiveData<List<Config>>

    /**
     * Returns null when no global, user-less row matches all three of env, scope and key.
     */
    @Query("SELECT * FROM config where `key` = :key and scope = :scope and env = :env and company_id is null and user_id is null and package is null")
    fun findConfig(env: String, scope: String, key: String): Config?

    @Query("SELECT * FROM config where `key` = :key and scope = :scope and env = :env and company_id is null and user_id is null and package is null")
    fun findConfigLiveData(env: String, scope: String, key: String): LiveData<Config?>

    /**
     * Uses the same filter as findConfig, so it deletes exactly the rows findConfig could return.
     */
    @Query("delete FROM config where `key` = :key and scope = :scope and env = :env and company_id is null and user_id is null and package is null")
    fun delete(env: String, scope: String, key: String)

    /**
     * Updates only value and updated_at of the row with this id; the caller supplies the timestamp
     * string.
     */
    @Query("update config set value = :value, updated_at = :updatedAt where id = :id")
    fun setString(id: Long, value: String, updatedAt: String)

    @Query("SELECT * from config where user_id is null and company_id is null and package is null and env = :env")
    fun getAllNonUserConfigs(env: String): List<Config>

    /**
     * Company rows are removed too, as company_id is not part of this filter.
     */
    @Query("DELETE from config where user_id is null and package is null and device_id is null and profile_id is null and phone_agent_id is null")
    fun deleteAllRemoteConfigs()

    /**
     * With REPLACE, a row that conflicts on a unique key is deleted and the new one inserted; the
     * new row ids are returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun add(vararg configs: Config): LongArray

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun add(configs: List<Config>): LongArray

    /**
     * Room matches the rows to delete by primary key only.
     */
    @Delete
    fun delete(config: Config)

    @Delete
    fun delete(configs: List<Config>)
}
