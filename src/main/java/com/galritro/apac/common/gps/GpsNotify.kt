/*
 * AppGps calls these on each registered listener for every GPS and movement update.
 */
package com.galritro.apac.common.gps

interface GpsNotify {

  fun onGPS(gpsData: GpsData)

  fun onMovement(movementData: MovementData)
}
