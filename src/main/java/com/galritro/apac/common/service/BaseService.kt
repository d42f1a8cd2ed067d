/*
 * Keeps a list of each receiver registered through registerTTReceiver and unregisters them all
 * when the service is destroyed, before the superclass teardown runs.
 */
package com.galritro.apac.common.service

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LifecycleService
import com.galritro.apac.common.settings.BaseContext

abstract class BaseService : LifecycleService(), BaseContext {

    private val receivers = ArrayList<BroadcastReceiver>()

    override fun registerTTReceiver(receiver: BroadcastReceiver, filter: IntentFilter): Intent? {
        receivers.add(receiver)
        return super.registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        for (receiver in receivers) {
            // Failures are swallowed so one bad receiver, such as one added twice and already
            // removed, cannot stop the rest.
            try {
                unregisterReceiver(receiver)
            } catch (e: Exception) {
            }
        }
        receivers.clear()
        super.onDestroy()
    }
}
