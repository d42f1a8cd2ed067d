/*
 * Works the same way as the GPS listener, but for movement data. It registers a receiver for the
 * movement-update action when the object is built, keeps the last value privately and hands each
 * value to the callback, if one is set.
 */
package com.galritro.apac.common.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.galritro.apac.common.gps.MovementData

class MovementListener(val ctx: Context) {
    var callback: MovementUpdateCallback? = null
    private  var currentMovementData: MovementData? = null

    private val movementBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Null when the intent or extra is missing, and null is still stored and delivered.
            val movementData = intent?.getParcelableExtra<MovementData>(MovementData.EXTRA_TN_MOVEMENT_DATA)

            currentMovementData = movementData
            callback?.movementUpdated(currentMovementData)
        }
    }

    init {
        // Register listeners
        try {
            ctx.registerReceiver(movementBroadcastReceiver, IntentFilter("com.galritro.gps.action.MOVEMENT_UPDATE"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Call this once when done. A second call, or a registration that failed, makes unregister
     * throw, and the exception is caught and printed.
     */
    fun destroy() {
        try {
            ctx.unregisterReceiver(movementBroadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
