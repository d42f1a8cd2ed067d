/*
 * Gson model of one OBM "ChData" entry, with JSON keys Wgt, ID and Name; ID is nullable.
 */
package com.galritro.apac.common.responsemodel.stats

import com.google.gson.annotations.SerializedName

data class CHData constructor(
        @SerializedName(value = "Wgt")
        val wgt: Int,

        @SerializedName(value = "ID")
        val id: String?,

        @SerializedName(value = "Name")
        val name: String
)
