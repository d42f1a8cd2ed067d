/*
 * Keeps the latest GPS fix sent under the position-update broadcast and forwards each one to the
 * callback, if one is set. The receiver is registered as soon as the object is built, so destroy
 * must be called to unregister it. Errors from registering or unregistering are only printed.
 */
package com.galritro.apac.common.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.galritro.apac.common.gps.GpsData

class GPSListener(val ctx: Context) {
    var callback: LocationUpdateCallback? = null
    var currentGps: GpsData? = null
        private set

    private val gpsBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or extra gives null, which is stored and passed on as it is.
            val gps = intent?.getParcelableExtra<GpsData?>(GpsData.EXTRA_GALRITRO_GPS_DATA)
            currentGps = gps
            callback?.locationUpdated(currentGps)
        }
    }

    init {
        // Register listeners
        try {
            ctx.registerReceiver(gpsBroadcastReceiver, IntentFilter("com.galritro.gps.action.POSITION_UPDATE"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destroy() {
        try {
            ctx.unregisterReceiver(gpsBroadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
