/*
 * Room entity for the audits table, with one column per property and no indices or foreign keys
 * declared.
 */
package com.galritro.apac.common.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One audit entry: what a user did to which entity, with the parameters before and after.
 */
@Entity(tableName = "audits")
class Audit {

    /**
     * An id of 0 lets SQLite assign the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0

    @ColumnInfo(name = "event_at")
    var eventAt: String? = null

    /**
     * A plain number with no foreign key declared.
     */
    @ColumnInfo(name = "entity_id")
    var entityId: Long = 0

    @ColumnInfo(name = "entity_type")
    var entityType: String? = null

    @ColumnInfo(name = "company_id")
    var companyId: Long = 0

    @ColumnInfo(name = "user_id")
    var userId: Long = 0

    @ColumnInfo(name = "category")
    var category: String? = null

    @ColumnInfo(name = "action")
    var action: String? = null

    @ColumnInfo(name = "comment")
    var comment: String? = null

    /**
     * The before and after parameters are kept as text, and this entity does not fix their format.
     */
    @ColumnInfo(name = "params_pre")
    var paramsPre: String? = null

    @ColumnInfo(name = "params_post")
    var paramsPost: String? = null

    @ColumnInfo(name = "created_at")
    var createdAt: String? = null
}
