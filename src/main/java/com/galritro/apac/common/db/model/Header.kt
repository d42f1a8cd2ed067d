package com.galritro.apac.common.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One message header of a stored Record, joined to it by record_id.
 */
@Entity(tableName = "headers")
class Header {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0

    /**
     * record_id carries no foreign key. Removing a record leaves its headers until
     * HeaderDao.cleanup runs.
     */
    @ColumnInfo(name = "record_id")
    var recordId: Long = 0

    @ColumnInfo(name = "key")
    var key: String? = null

    @ColumnInfo(name = "value")
    var value: String? = null

    @ColumnInfo(name = "created_at")
    var createdAt: String? = null
}
