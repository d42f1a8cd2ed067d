/*
 * Holds a mutable, nullable token string that is null until set.
 */
package com.galritro.apac.common.user

data class AuthToken (
        var token: String? = null
)
