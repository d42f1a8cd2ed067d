/*
 * Receives each GPS update, or null when a broadcast carried no fix.
 */
package com.galritro.apac.common.location

import com.galritro.apac.common.gps.GpsData

interface LocationUpdateCallback {
    fun locationUpdated(gpsData: GpsData?)
}
