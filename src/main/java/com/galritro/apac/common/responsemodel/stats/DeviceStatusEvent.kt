/*
 * Gson model holding a single "id" integer, which defaults to 0.
 */
package com.galritro.apac.common.responsemodel.stats

import com.google.gson.annotations.SerializedName

data class DeviceStatusEvent(

        @SerializedName(value = "id")
        val id: Int = 0
)
