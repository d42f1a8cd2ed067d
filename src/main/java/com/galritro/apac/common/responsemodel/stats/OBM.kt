/*
 * Gson model pairing a "ChData" list of CHData with a "Type" string and a "TCM" float.
 */
package com.galritro.apac.common.responsemodel.stats

import com.google.gson.annotations.SerializedName

data class OBM (

        @SerializedName(value = "ChData")
        val chdata: List<CHData>,

        @SerializedName(value = "Type")
        val type: String,

        @SerializedName(value = "TCM")
        val tcm: Float
)
