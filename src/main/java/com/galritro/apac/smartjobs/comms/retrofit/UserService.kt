/*
 * Retrofit endpoint searching users by optional partial name and ext filters, returning the raw
 * JSON array.
 */
package com.galritro.apac.smartjobs.comms.retrofit

import com.google.gson.JsonArray

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

internal interface UserService {
    @GET("users")
    fun getUsers(@Query("partialName") partialName: String?, @Query("partialExt") partialExt: String?, @Query("key") apiKey: String): Call<JsonArray>
}
