package com.galritro.apac.common.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One outgoing message kept until it is sent. A null sent_at marks it outstanding; RecordDao's
 * success(id) stamps it, and cleanup removes sent rows after 14 days. Its headers are Header rows
 * with this id as record_id.
 */
@Entity(tableName = "records")
class Record {

    /**
     * 0 lets SQLite assign the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0

    /**
     * company_id and user_id default to 0 when not set.
     */
    @ColumnInfo(name = "company_id")
    var companyId: Long = 0

    @ColumnInfo(name = "user_id")
    var userId: Long = 0

    @ColumnInfo(name = "exchange")
    var exchange: String? = null

    @ColumnInfo(name = "routing_key")
    var routingKey: String? = null

    @ColumnInfo(name = "created_at")
    var createdAt: String? = null

    /**
     * This stays null until the record is sent. Queries for outstanding records depend on it
     * staying null.
     */
    @ColumnInfo(name = "sent_at")
    var sentAt: String? = null

    @ColumnInfo(name = "event_at")
    var eventAt: String? = null

    @ColumnInfo(name = "expires_at")
    var expiresAt: String? = null

    /**
     * Lower values are sent first.
     */
    @ColumnInfo(name = "priority")
    var priority: Int = 0

    @ColumnInfo(name = "mime_type")
    var mimeType: String? = null

    /**
     * The message body is raw bytes, stored as a BLOB. mime_type says how to read it, and null
     * stores NULL.
     */
    @ColumnInfo(name = "content")
    var content: ByteArray? = null
}
