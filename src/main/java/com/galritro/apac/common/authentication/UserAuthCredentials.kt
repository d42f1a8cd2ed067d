package com.galritro.apac.common.authentication

/**
 * Body of UserRemoteService.login: the driver's user name and password and the client the login
 * comes from.
 */
data class UserAuthCredentials(
    val username: String,
    val password: String,
    val client: String
)
