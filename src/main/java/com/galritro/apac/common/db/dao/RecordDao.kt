/*
 * Room access to the record table, tracking which records have not yet succeeded.
 */
package com.galritro.apac.common.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.galritro.apac.common.db.model.Record

@Dao
interface RecordDao {

    /**
     * A record counts as outstanding while success is null or 0.
     */
    @Query("SELECT * FROM record WHERE success IS NULL OR success = 0")
    fun findOutstanding(): List<Record>

    /**
     * Setting success to 1 takes the record out of the findOutstanding results.
     */
    @Query("UPDATE record SET success = 1 WHERE id = :recordId")
    fun success(recordId: Long)

    @Insert
    fun add(vararg records: Record): LongArray

    @Insert
    fun add(records: List<Record>): LongArray

    @Query("DELETE FROM record")
    fun cleanup(): Int
}
