package com.galritro.apac.common.settings

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

/**
 * Implementations register receiver for filter and return the resulting sticky Intent, or null.
 */
interface BaseContext {
	fun registerTTReceiver(receiver: BroadcastReceiver, filter: IntentFilter): Intent?
}
