package com.galritro.apac.common.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One log line written through LogDao.info or LogDao.error. line is the only nullable INTEGER
 * column of the schema.
 */
@Entity(tableName = "logs")
class Log {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0

    @ColumnInfo(name = "event_at")
    var eventAt: String? = null

    @ColumnInfo(name = "module")
    var module: String? = null

    @ColumnInfo(name = "level")
    var level: String? = null

    @ColumnInfo(name = "file")
    var file: String? = null

    /**
     * This is Long? rather than Long, so an unknown line is stored as NULL. LogDao_Impl binds it
     * with bindNull.
     */
    @ColumnInfo(name = "line")
    var line: Long? = null

    @ColumnInfo(name = "message")
    var message: String? = null
}
