/*
 * Room access to the log table, written as an abstract class so it can carry concrete helpers.
 * info and error build a Log with the matching level and insert it through add, whose body Room
 * generates.
 */
package com.galritro.apac.common.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.galritro.apac.common.db.model.Log

@Dao
abstract class LogDao {

    /**
     * f and ln are optional; when left out, the file and line columns are stored as null.
     */
    fun info(module: String, msg: String, f: String? = null, ln: Long? = null) {
        val log = Log()
        log.module = module
        log.level = "INFO"
        log.file = f
        log.line = ln
        log.message = msg
        add(log)
    }

    fun error(module: String, msg: String, f: String? = null, ln: Long? = null) {
        val log = Log()
        log.module = module
        log.level = "ERROR"
        log.file = f
        log.line = ln
        log.message = msg
        add(log)
    }

    @Insert
    abstract fun add(vararg logs: Log): LongArray

    @Insert
    abstract fun add(logs: List<Log>): LongArray

    @Query("DELETE FROM log")
    abstract fun cleanup(): Int
}
