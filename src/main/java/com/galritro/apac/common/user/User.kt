/*
 * A mutable user profile: ID, names, login flag and login time have non-null defaults, while
 * licence, external, time zone and auth fields may be null.
 */
package com.galritro.apac.common.user

import java.util.Date

data class User(
        var id: Long = 0,
        var firstName: String = "",
        var lastName: String = "",
        var userName: String = "",
        var name: String? = null,
        var licenceNumber: String? = null,
        var licenceState: String? = null,
        var externalId: String? = null,
        var externalPin: String? = null,
        var timeZone: String? = null,
        var isLoggedIn: Boolean = false,
        var lastLoginTime: Date = Date(),
        var auth: AuthToken? = null
) {
    /**
     * Joins first and last name with one space, so two empty names give a single space.
     */
    fun getFullName(): String {
        return "$firstName $lastName"
    }
}
