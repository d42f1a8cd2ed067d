/*
 * Pairs a watched config key and service with the Intent to send when the value changes.
 */
package com.galritro.apac.common.net

import android.content.Intent

data class ConfigChangeNotify(
    val key: String,
    val service: String,
    val broadcastOnChange: Intent
) {
    /**
     * The Intent is left out, so the same key and service count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if(other is  ConfigChangeNotify)
        {
            return this.key == other.key && this.service == other.service
        }
        else
        {
            return false
        }
    }
}
