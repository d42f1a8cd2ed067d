package com.galritro.apac.smartjobs.comms.retrofit

import com.google.gson.JsonArray
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface VehicleService {
    /**
     * vehicle_code is fixed in the path, so only partialName and the key are added per call.
     */
    @GET("vehicles?vehicle_code=TRAILER")
    fun getTrailers(@Query("partialName") partialName: String?,
                    @Query("key") apiKey: String) : Call<JsonArray>

    /**
     * Null filters are left out of the query string; the key is sent on each call.
     */
    @GET("vehicles")
    fun getVehicles(
        @Query("location_id") locationId: String?, @Query("vehicle_code") vehicleCode: String?, @Query(
            "direction"
        ) direction: String?, @Query("partialName") partialName: String?, @Query("partialExt") partialExt: String?, @Query("key") apiKey: String
    ): Call<JsonArray>
}
