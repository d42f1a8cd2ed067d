package com.galritro.apac.common.db.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * An empty migration still gives Room a path from version 1 to 2 when no schema change is needed.
 */
@JvmField val MIGRATION_1_2 = object : Migration(1, 2) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // do notthing
    }
}

@JvmField val MIGRATION_2_3 = object : Migration(2, 3) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // Column names, types and NOT NULL flags must match NotificationEntity, or Room's schema
        // check fails when the database opens.
        database.execSQL("""CREATE TABLE IF NOT EXISTS `notifications` (
            `id` TEXT NOT NULL,
            `child_id` TEXT NOT NULL,
            `package_name` TEXT NOT NULL,
            `title` TEXT NOT NULL,
            `header` TEXT NOT NULL,
            `message_body` TEXT NOT NULL,
            `created_at` INTEGER NOT NULL,
            `type` TEXT NOT NULL,
            `positive_button_text` TEXT NOT NULL,
            `negative_button_text` TEXT NOT NULL,
            `neutral_button_text` TEXT NOT NULL,
            `additional_config` TEXT NOT NULL,
            PRIMARY KEY(`id`))""")
    }
}

@JvmField val MIGRATION_3_4 = object : Migration(3, 4) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite requires a default to add a NOT NULL column, so rows from version 3 get
        // AUTO_DISMISS, the notifications' own default, which toData reads back by name.
        database.execSQL("ALTER TABLE `notifications` ADD COLUMN `auto_dismiss_type` TEXT NOT NULL DEFAULT 'AUTO_DISMISS' ")
    }
}
