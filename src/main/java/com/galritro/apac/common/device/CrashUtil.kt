/*
 * Builds string metadata for crash reports: always the environment, plus the IMEI and driver id
 * when known.
 */
package com.galritro.apac.common.device

import android.content.Context

import com.galritro.apac.common.authentication.TNUserManager

fun getCrashlyticsMetaData(context: Context): Map<String, String> {
    val metaData = mutableMapOf<String, String>()
    metaData["ENV"] = Utils(context).environment()
    Utils(context).deviceImei()?.let {
        metaData["IMEI"] = it
    }
    // Without a logged-in driver, driverId is left out.
    TNUserManager.getLoggedInUser(context)?.let { user ->
        metaData["driverId"] = user.id.toString()
    }
    return metaData
}
