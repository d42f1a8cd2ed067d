/*
 * Stores and reads one sentinel mode string in a private shared preferences file; saves are
 * written in the background by apply, and a missing value reads back as an empty string.
 */
package com.galritro.apac.common.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPrefUtil(val context: Context) {

    var sharedPref: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun saveSentinelMode(value: String) = sharedPref.edit().putString(KEY_SENTINEL_MODE, value).apply()
    fun getSentinelMode(): String = sharedPref.getString(KEY_SENTINEL_MODE, "") ?: ""

}
