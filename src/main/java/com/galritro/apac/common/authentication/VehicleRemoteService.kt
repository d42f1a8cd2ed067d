package com.galritro.apac.common.authentication

import com.galritro.apac.common.vehicle.Vehicle

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

@JvmSuppressWildcards
interface VehicleRemoteService {

    /**
     * The company's vehicles whose name or registration contains partialText, at most limit.
     */
    @GET("vehicles/lookup")
    fun lookupVehicles(@Query("partial") partialText: String, @Query("limit") limit: Int, @Query("key") apiKey: String): Call<List<Vehicle>>

    /**
     * The id goes in the path; as in lookupVehicles, the API key goes as a query parameter.
     */
    @GET("vehicles/{id}")
    fun fetchVehicle(@Path("id") id: Long, @Query("key") apiKey: String): Call<Vehicle>
}
