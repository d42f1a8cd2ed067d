/*
 * Room access to the audit table: reads one user's rows, inserts rows and deletes them all.
 */
package com.galritro.apac.common.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.galritro.apac.common.db.model.Audit

@Dao
interface AuditDao {

    @Query("SELECT * FROM audit WHERE user_id == :userId")
    fun getAuditsForUser(userId: Long): List<Audit>

    /**
     * Returns the new row ids in the same order as the audits passed in.
     */
    @Insert
    fun add(vararg audits: Audit): LongArray

    @Insert
    fun add(audits: List<Audit>): LongArray

    @Query("delete from audit")
    fun cleanup(): Int
}
