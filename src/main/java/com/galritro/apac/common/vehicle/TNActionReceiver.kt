/*
 * Handles a broadcast whose info extra reports a vehicle update: on a background thread it applies
 * the vehicle set by the user, then asks comms for config when requestConfigOnChange is true.
 */
package com.galritro.apac.common.vehicle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.CommsNotify
import org.jetbrains.anko.doAsync
import timber.log.Timber

class TNActionReceiver(var comms: CommsNotify, var requestConfigOnChange: Boolean) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // Any other info value, or a missing extra, falls through and does nothing.
        when(intent.getStringExtra("com.galritro.action.info")) {

            "com.galritro.action.vehicle.updated" -> {
                // doAsync lets onReceive return at once, and requestConfig runs only after
                // setVehicle within the same task.
                doAsync {
                    setVehicle(context)

                    if (requestConfigOnChange) {
                        Timber.d("VEHICLE CHANGE: Requesting config")
                        comms.requestConfig()
                    } else {
                        Timber.d("VEHICLE CHANGE: Not requesting config")
                    }
                }
            }
        }
    }

    companion object {
        fun setVehicle(context: Context) {
            // Inside the smartnav3d package the vehicle is left unchanged.
            if(context.packageName != "com.galritro.apac.smartnav3d") {
                Utils(context).setVehicleIfSetByUser()
                Timber.d("VEHICLE CHANGE: RECEIVED BY: " + context.packageName)
            }
        }
    }
}
