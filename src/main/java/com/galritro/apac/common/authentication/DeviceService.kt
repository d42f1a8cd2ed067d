/*
 * Retrofit interface that posts a DeviceRegister body to devices/register and returns a Call
 * yielding DeviceRegisterRepsonse.
 */
package com.galritro.apac.common.authentication

import com.galritro.apac.common.net.DeviceRegister
import com.galritro.apac.common.net.DeviceRegisterRepsonse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

@JvmSuppressWildcards
interface DeviceService {

    @POST("  devices/register")
    fun register(@Body registerRequest: DeviceRegister): Call<DeviceRegisterRepsonse>
}
