/*
 * IPLocationService's response: only the country name, which may be null.
 */
package com.galritro.apac.common.region

data class IpLocation (
        val country_name : String?
)
