/*
 * Checks CommonDatabase's schema and upgrades under Robolectric. A new database must come up at
 * version 4 with six tables and the expected identity hash. Files written by hand outside Room at
 * version 1 and at version 3 must open through the migrations with their rows intact. Each test
 * works on the file named commondb, and the After step closes the database and calls
 * destroyInstance, so the next CommonDatabase.get opens that file again and runs Room's version
 * check on it.
 */
package com.galritro.apac.common.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.galritro.apac.common.db.migration.MIGRATION_2_3
import com.galritro.apac.common.drivernotification.models.AutoDismissType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommonDatabaseTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        CommonDatabase.get(context).close()
        CommonDatabase.destroyInstance()
    }

    @Test
    fun newDatabaseIsCreatedAtVersion4WithItsIdentityAndOpensAgain() {
        val db = CommonDatabase.get(context).openHelper.writableDatabase
        assertEquals(4, db.version)
        // SQLite's own sqlite_ tables, the framework's android_metadata and Room's
        // room_master_table are filtered out, so only entity tables are listed; ORDER BY name
        // makes the list comparable.
        assertEquals(
            listOf("audits", "configs", "headers", "logs", "notifications", "records"),
            strings(db.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name NOT IN ('android_metadata', 'room_master_table') ORDER BY name"))
        )
        // Room keeps a single row with id 42 in room_master_table, and its identity_hash must
        // equal IDENTITY_HASH.
        assertEquals(listOf(IDENTITY_HASH), strings(db.query("SELECT identity_hash FROM room_master_table WHERE id = 42")))

        // Closing mid-test means the next get opens the file from disk rather than reusing the
        // open connection.
        closeDatabase()

        // Opening again checks the stored identity hash against CommonDatabase_Impl's.
        assertEquals(4, CommonDatabase.get(context).openHelper.writableDatabase.version)
    }

    @Test
    fun version1DatabaseIsMigratedToVersion4() {
        // The path must be the one CommonDatabase opens, so the file made here is the one get
        // finds and upgrades.
        val file = context.getDatabasePath("commondb")
        file.parentFile!!.mkdirs()
        // Plain framework access creates the tables without Room's bookkeeping, so only the user
        // version set below tells Room how old the file is.
        val v1 = SQLiteDatabase.openOrCreateDatabase(file, null)
        V1_SCHEMA.forEach { v1.execSQL(it) }
        // A global row (company 0, user 0) under environment ALL, the shape findConfig matches
        // after the upgrade.
        v1.execSQL(
            "INSERT INTO configs (company_id, user_id, environment, scope, `key`, value) VALUES (0, 0, ?, ?, ?, ?)",
            arrayOf("ALL", "COMMON", "environment", "qa")
        )
        // Sets SQLite's user_version, the number Room's open helper compares with its own version
        // of 4.
        v1.version = 1
        v1.close()

        // Opening runs MIGRATION_1_2 to MIGRATION_3_4, then validateMigration checks every table.
        val db = CommonDatabase.get(context)
        assertEquals(4, db.openHelper.writableDatabase.version)
        // findConfig needs key, scope and environment plus company_id and user_id 0, so reading
        // back qa shows the row kept each of those columns through the migrations.
        assertEquals("qa", db.configDao().findConfig("ALL", "COMMON", "environment")?.value)
    }

    @Test
    fun notificationsStoredAtVersion3AreReadAfterTheMigration() {
        // The version 3 file is built through the same support open helper Room uses; the
        // callback's version 3 is stored as the user version when onCreate runs on the new file.
        val v3 = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context).name("commondb")
            .callback(object : SupportSQLiteOpenHelper.Callback(3) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    V1_SCHEMA.forEach { db.execSQL(it) }
                    // Applying MIGRATION_2_3 to the version 1 tables gives the version 3 layout.
                    MIGRATION_2_3.migrate(db)
                }

                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build())
        // Twelve values fill the version 3 notification columns in table order; the seventh is a
        // timestamp in milliseconds.
        v3.writableDatabase.execSQL(
            "INSERT INTO notifications VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf("n1", "", "com.galritro.apac.sentinel", "Break due", "", "Take a break", System.currentTimeMillis(), "NEUTRAL", "OK", "", "", "{}")
        )
        // Closed before Room opens the same file, which then finds user version 3 and has only
        // MIGRATION_3_4 left to run.
        v3.close()

        // MIGRATION_3_4 gives the row an auto dismiss type that toData reads back.
        val stored = CommonDatabase.get(context).notificationDao().getNotificationListSync().single().toData()
        assertEquals(AutoDismissType.AUTO_DISMISS, stored.autoDismissType)
    }

    /**
     * Reads column 0 of every row and closes the cursor. Because generateSequence stops at the
     * first null, a NULL in that column ends the list early.
     */
    private fun strings(cursor: android.database.Cursor): List<String> =
        cursor.use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }

    companion object {
        /**
         * Compared with the stored identity hash in the first test, so it has to change whenever
         * the entity schema changes, or that test fails.
         */
        const val IDENTITY_HASH = "64199dc8a25d068a92e70796b45e89b7"

        /**
         * Version 1 had every table of version 4 but notifications, which MIGRATION_2_3 adds.
         */
        val V1_SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS `records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `company_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `exchange` TEXT, `routing_key` TEXT, `created_at` TEXT, `sent_at` TEXT, `event_at` TEXT, `expires_at` TEXT, `priority` INTEGER NOT NULL, `mime_type` TEXT, `content` BLOB)",
            "CREATE TABLE IF NOT EXISTS `headers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `record_id` INTEGER NOT NULL, `key` TEXT, `value` TEXT, `created_at` TEXT)",
            "CREATE TABLE IF NOT EXISTS `audits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_at` TEXT, `entity_id` INTEGER NOT NULL, `entity_type` TEXT, `company_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `category` TEXT, `action` TEXT, `comment` TEXT, `params_pre` TEXT, `params_post` TEXT, `created_at` TEXT)",
            "CREATE TABLE IF NOT EXISTS `logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_at` TEXT, `module` TEXT, `level` TEXT, `file` TEXT, `line` INTEGER, `message` TEXT)",
            "CREATE TABLE IF NOT EXISTS `configs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `company_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `environment` TEXT, `scope` TEXT, `key` TEXT, `value` TEXT, `source` TEXT, `created_at` TEXT, `updated_at` TEXT)",
            "CREATE UNIQUE INDEX `index_configs_environment_scope_key` ON `configs` (`environment`, `scope`, `key`)"
        )
    }
}
