/*
 * Retrofit call: GET "json" relative to the base URL, parsed into IpLocation.
 */
package com.galritro.apac.common.region

import retrofit2.Call
import retrofit2.http.GET

interface IPLocationService {
    @GET("json")
    fun ipLocation(): Call<IpLocation>
}
