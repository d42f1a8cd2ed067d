/*
 * Saves the mode string from a broadcast extra through SharedPrefUtil.saveSentinelMode. A missing
 * intent or extra saves an empty string, and a null context skips saving and only logs.
 */
package com.galritro.apac.common.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.galritro.apac.common.utils.SharedPrefUtil

import timber.log.Timber

class SentinelModeReceiver  : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("SentinelModeReceiver received")
        if (context != null) {
            val mode = intent?.getStringExtra("com.galritro.ewd.extra.sending.mode") ?: ""
            SharedPrefUtil(context).saveSentinelMode(mode)
        } else {
            Timber.d("Null context")
        }
    }
}
