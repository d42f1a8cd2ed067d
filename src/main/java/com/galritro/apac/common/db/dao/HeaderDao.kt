/*
 * Room access to the header table: reads the headers of one record, inserts headers and deletes
 * them all.
 */
package com.galritro.apac.common.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.galritro.apac.common.db.model.Header

@Dao
interface HeaderDao {

    @Query("SELECT * FROM header WHERE record_id == :recordId")
    fun getHeaders(recordId: Long): List<Header>

    /**
     * The vararg form uses Room's default ABORT on conflict, while the list form below replaces
     * conflicting rows.
     */
    @Insert
    fun add(vararg headers: Header): LongArray

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun add(messages: List<Header>): LongArray

    @Query("DELETE FROM header")
    fun cleanup(): Int
}
