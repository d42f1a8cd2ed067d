package com.galritro.apac.common.authentication

/**
 * Body of UserRemoteService.changePassword.
 */
data class UserPasswordCredentials(
    val username: String,
    val oldPassword: String,
    val newPassword: String,
    val client: String
)
