/*
 * Retrofit interface for a vehicle and device API, in which each call sends an access key as the
 * "key" query parameter and returns a Call that has not yet run.
 */
package com.galritro.apac.common.net

import com.google.gson.JsonArray
import com.galritro.apac.common.responsemodel.vehicledevices.VehicleDevicesResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface MassIAPApi {

    /**
     * The leading slash resolves the path from the host root, so any path on the base URL is
     * dropped.
     */
    @GET("/v1/vehicles/{vehicleId}/devices")
    fun getVehicleDevices(@Path("vehicleId") id: String, @Query("key") key: String): Call<VehicleDevicesResponseBody>

    /**
     * The default "ALL" applies only to Kotlin callers, and the reply stays a raw JSON array.
     */
    @GET("/v1/devices/stats")
    fun getStats(@Query("id") id: String, @Query("key") key: String, @Query("pruning") pruning: String = "ALL"): Call<JsonArray>

}
