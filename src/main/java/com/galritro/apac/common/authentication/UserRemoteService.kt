package com.galritro.apac.common.authentication

import com.galritro.apac.common.user.User

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * A refused login answers 401 with `{failedAttempts, maxAttempts}`; a driver still logged in
 * elsewhere answers 409 with `{error: "account_is_currently_logged", message}`, and
 * loginWithClearSessions ends those sessions.
 */
@JvmSuppressWildcards
interface UserRemoteService {

    @POST("users/login")
    fun login(@Body credentials: UserAuthCredentials): Call<User>

    /**
     * Takes the same body as login; the clearSessions flag is fixed in the path.
     */
    @POST("users/login?clearSessions=true")
    fun loginWithClearSessions(@Body credentials: UserAuthCredentials): Call<User>

    /**
     * The reply body is read as a String, not a User.
     */
    @POST("users/password")
    fun changePassword(@Body credentials: UserPasswordCredentials): Call<String>
}
