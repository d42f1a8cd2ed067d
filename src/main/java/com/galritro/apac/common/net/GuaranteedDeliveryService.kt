package com.galritro.apac.common.net

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Both calls declare Call<String>, so responses arrive as unparsed text. Relative paths resolve
 * against the base URL given to createService.
 */
interface GuaranteedDeliveryService {

    /*
    * Retrieve list of guaranteed messages waiting for a device
    */
    @GET("guaranteed_delivery")
    fun requestWaitingGuaranteedMessages(@Query("routing_key") key: String) : Call<String>


    /*
    * Acknowledge receipt of guaranteed messages by their ids
    */
    @POST("guaranteed_delivery/ack")
    fun acknowledgeReceivedGuaranteedMessage(@Body ids: List<String>) : Call<String>
}
