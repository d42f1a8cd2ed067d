/*
 * Reads settings for the current environment from the common database and falls back to built-in
 * defaults for each key. It also checks whether a service is enabled. Each getter looks up a
 * config row by environment, scope and key, then converts its string value. The environment comes
 * from the application's commonUtils, so the context's application context must be an
 * SJApplication or construction fails.
 */
package com.galritro.apac.smartjobs.utils

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.service.observeIsServiceEnabled
import com.galritro.apac.smartjobs.SJApplication

class SJSettingsProvider (context: Context ) {

    private val db: CommonDatabase = CommonDatabase.get(context)
    private val commonUtils = (context.applicationContext as SJApplication).commonUtils

    /**
     * A service counts as enabled only when its enabled flag is set and no disable trigger is
     * recorded for this environment.
     */
    fun isServiceEnabled(serviceCode: String) =
        db.configDao().isServiceEnabledSync(commonUtils.environment(), serviceCode) &&
            !db.configDao().isServiceDisabledTriggeredSync(commonUtils.environment(), serviceCode)

    fun observeIsServiceEnabled(
        lifecycleOwner: LifecycleOwner,
        serviceCode: String,
        disabledAction: () -> Unit
    ) {
        // Calls the top-level function of the same name; the enabled callback is empty, so only
        // disabledAction does anything.
        observeIsServiceEnabled(
            lifecycleOwner = lifecycleOwner,
            commonDB = db,
            env = commonUtils.environment(),
            serviceCode = serviceCode,
            enabledAction = {  },
            disabledAction = disabledAction
        )
    }

    fun getString(key: String, scope: String): String{
        // A stored non-null value overrides these defaults; keys not listed here default to an
        // empty string.
        val defaultValue = when(key) {
            "image.size" -> Utils.IMAGE_SIZE.SMALL.name
            "reasons_list" -> "[{\"reason\":\"Shift change\"},{\"reason\":\"Meal break\"},{\"reason\":\"Not being used\"},{\"reason\":\"Break down\"},{\"reason\":\"Maintenance\"},{\"reason\":\"Loading delay\",\"sub_reasons\":[\"Swipe card error\",\"One silo opened\",\"Red light on\",\"Equipment breakdown\",\"Slow loading\"]},{\"reason\":\"Unloading delay\",\"sub_reasons\":[\"Equipment breakdown\",\"Truck Queuing\"]}]"
            "geofence.radius" -> "[300]"
            else -> ""
        }

        return db.configDao().findConfig(commonUtils.environment(), scope, key)?.value
            ?: defaultValue
    }

    fun getLong(key: String, scope: String): Long {
        val defaultValue = when(key) {
            "overstay.duration" -> 45L
            else -> 0L
        }

        // With no row, "overstay.duration" yields 45 and a stored "60" yields 60; a non-numeric
        // stored value makes toLong throw NumberFormatException instead of using the default.
        return db.configDao().findConfig(commonUtils.environment(), scope, key)?.value?.toLong()
            ?: defaultValue
    }

    fun getInt(key: String, scope: String): Int {
        val defaultValue = when(key) {
            "stale.data.threshold" -> 30
            "pod.photo.max" -> 4
            else -> 0
        }

        // With no row, "pod.photo.max" yields 4, "stale.data.threshold" yields 30 and any other
        // key yields 0.
        return db.configDao().findConfig(commonUtils.environment(), scope, key)?.value?.toInt()
            ?: defaultValue
    }

    fun getBoolean(key: String, scope: String) : Boolean {
        val defaultValue = when(key) {
            else -> false
        }

        // toBoolean is true only for "true" in any letter case, so other stored text reads as
        // false.
        return db.configDao().findConfig(commonUtils.environment(), scope, key)?.value?.toBoolean()
            ?: defaultValue
    }

    /**
     * No default is applied here; observers receive the raw Config, which may be null.
     */
    fun observeConfig(key: String, scope: String): LiveData<Config?> =
        db.configDao().findConfigLiveData(commonUtils.environment(), scope, key)
}
