/*
 * Names the preferences file and sentinel mode key that SharedPrefUtil uses.
 */
@file:JvmName("SharedPrefUtilKt")

package com.galritro.apac.common.utils

const val PREF_NAME = "com.galritro.apac.common.sharedpref"
const val KEY_SENTINEL_MODE = "sentinel.mode"
