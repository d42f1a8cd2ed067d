/*
 * Room access to the notification table: upserting inserts, deletes by id or of all rows, and
 * reads newest first.
 */
package com.galritro.apac.common.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.galritro.apac.common.db.model.NotificationEntity

@Dao
interface NotificationDao {

    /**
     * REPLACE swaps out a notification whose key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg notificationEntity: NotificationEntity): LongArray

    @Query("DELETE FROM notification")
    fun cleanup(): Int

    /**
     * The id is a String, matched exactly.
     */
    @Query("DELETE FROM notification WHERE id=:id")
    fun delete(id: String)

    /**
     * Same statement as cleanup, but it does not return the count of deleted rows.
     */
    @Query("DELETE FROM notification")
    fun clear()

    /**
     * Ordered by created_at, newest first; the LiveData re-emits whenever the table changes.
     */
    @Query("SELECT * FROM notification ORDER BY created_at DESC")
    fun getNotificationList(): LiveData<List<NotificationEntity>>

    @Query("SELECT * FROM notification ORDER BY created_at DESC")
    fun getNotificationListSync(): List<NotificationEntity>
}
