/*
 * Holds the JSON reply to a device registration, mapped by Gson through the SerializedName keys
 * into one record with nested Model and Type objects.
 */
package com.galritro.apac.common.net

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can use, and
 * keys missing from the JSON stay at 0, an empty string or an empty nested object.
 */
data class DeviceRegisterRepsonse(
        @SerializedName("companyId") val companyId: Int = 0,
        @SerializedName("id") val id: Int = 0,
        @SerializedName("imei") val imei: String = "",
        @SerializedName("model") val model: Model = Model(),
        @SerializedName("name") val name: String = "",
        @SerializedName("path") val path: String = "",
        @SerializedName("serialNumber") val serialNumber: String = "",
        @SerializedName("status") val status: String = "",
        @SerializedName("type") val type: Type = Type(),
        @SerializedName("version") val version: Int = 0
) {
    /**
     * Filled from the "model" object, with the same defaults.
     */
    data class Model(
            @SerializedName("id") val id: Int = 0,
            @SerializedName("name") val name: String = ""
    )

    data class Type(
            @SerializedName("code") val code: String = "",
            @SerializedName("id") val id: Int = 0,
            @SerializedName("name") val name: String = ""
    )
}
