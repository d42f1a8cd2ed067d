/*
 * Receives a broadcast with a region string in its "Data" extra and passes it, along with "MDM",
 * to TNUserManager.updateRegion. A null context, a missing extra or an empty string skips the
 * update.
 */
package com.galritro.apac.common.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.galritro.apac.common.authentication.TNUserManager

import timber.log.Timber

class RegionChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("RegionChangeReceiver received")
        if (context != null) {
            val region = intent?.getStringExtra("Data")
            region?.let {
                if (region.isNotEmpty()) {
                    TNUserManager.updateRegion(context, "MDM", region)
                }
            } ?: Timber.d("Null context")
        } else {
            Timber.d("Null context")
        }
    }
}
