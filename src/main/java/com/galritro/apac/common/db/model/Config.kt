package com.galritro.apac.common.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One setting, addressed by environment, scope (a service code such as "COMMON", or "ALL" for the
 * environment row) and key. The unique index keeps one row per address, so adding a config with
 * the same address replaces the old row. Every parameter has a default, so Config() also works.
 */
@Entity(tableName = "configs", indices = [Index(value = ["environment", "scope", "key"], unique = true)])
class Config(

    @ColumnInfo(name = "environment")
    var environment: String? = null,

    @ColumnInfo(name = "scope")
    var scope: String? = null,

    @ColumnInfo(name = "key")
    var key: String? = null,

    @ColumnInfo(name = "value")
    var value: String? = null,

    @ColumnInfo(name = "created_at")
    var createdAt: String? = null,

    /**
     * Where the value came from: "REMOTE", "REGISTRATION", "DEVICE" or "USER".
     */
    @ColumnInfo(name = "source")
    var source: String? = null
) {

    /**
     * id is outside the unique address. Replacing a row at an existing address deletes that row
     * rather than updating it in place.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0

    /**
     * 0 when the setting belongs to no company or user, which is how every config is stored now.
     */
    @ColumnInfo(name = "company_id")
    var companyId: Long = 0

    /**
     * company_id and user_id are not in the unique index. Two rows that differ only in them still
     * conflict.
     */
    @ColumnInfo(name = "user_id")
    var userId: Long = 0

    /**
     * updated_at is not a constructor parameter, so Config(...) leaves it null until it is set.
     */
    @ColumnInfo(name = "updated_at")
    var updatedAt: String? = null
}
