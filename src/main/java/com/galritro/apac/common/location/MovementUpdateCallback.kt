/*
 * Receives each movement update, or null when a broadcast carried none.
 */
package com.galritro.apac.common.location

import com.galritro.apac.common.gps.MovementData

interface MovementUpdateCallback {
    fun movementUpdated(movementData: MovementData?)
}
