/*
 * Retrofit endpoint listing locations, fixed to BRANCH and DEPOT types through a repeated type[]
 * query parameter.
 */
package com.galritro.apac.smartjobs.comms.retrofit

import com.google.gson.JsonArray

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

internal interface LocationService
{
    @GET("locations?type%5B%5D=BRANCH&type%5B%5D=DEPOT")
    fun getLocations(@Query("key") apiKey:String): Call<JsonArray>
}
