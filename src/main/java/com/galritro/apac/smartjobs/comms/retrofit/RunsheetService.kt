/*
 * Retrofit endpoints for runsheets: one fetches a single runsheet by id as a JSON object, and the
 * other lists runsheets filtered by optional query values as a JSON array.
 */
package com.galritro.apac.smartjobs.comms.retrofit

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

internal interface RunsheetService {
    @GET("runsheets/{runsheetId}")
    fun getRunsheet(@Path("runsheetId") runsheetId: String?, @Query("embed") embed: String?, @Query("ext") ext: String?, @Query("key") apiKey: String): Call<JsonObject>

    /**
     * deviceId goes out under the query name openedWith, and the API key is always sent.
     */
    @GET("runsheets")
    fun getRunsheetList(@Query("vehicleId") vehicleId: String?, @Query("openedWith") deviceId: String?, @Query("userId") userId: String?, @Query("locationId") locationId: String?, @Query("statuses") statuses: String?, @Query("embed") embedParams: String?, @Query("key") apiKey: String): Call<JsonArray>
}
