/*
 * Gson model of a position reading that maps each JSON key to a property with the same name. At is
 * a Long and valid is a Boolean; the rest, NSat included, are Doubles.
 */
package com.galritro.apac.common.responsemodel.stats

import com.google.gson.annotations.SerializedName

data class Gps (

    @SerializedName(value = "Alt")
    val Alt: Double,

    @SerializedName(value = "At")
    val At: Long,

    @SerializedName(value = "Dir")
    val Dir: Double,

    @SerializedName(value = "HDOP")
    val HDOP: Double,

    @SerializedName(value = "Lat")
    val Lat: Double,

    @SerializedName(value = "Lng")
    val Lng: Double,

    @SerializedName(value = "NSat")
    val NSat: Double,

    @SerializedName(value = "Spd")
    val Spd: Double,

    @SerializedName(value = "valid")
    val valid: Boolean
)
