@file:JvmName("ConfigChangeNotifyKt")

package com.galritro.apac.common.net

// Intent Extra
const val EXTRA_CONFIG_KEY = "config.key"
/**
 * Extra names paired with EXTRA_CONFIG_KEY; Java sees these as static ConfigChangeNotifyKt fields.
 */
const val EXTRA_OLD_VALUE = "old.value"
const val EXTRA_NEW_VALUE = "new.value"

/**
 * The config keys an app follows: when a config message changes the value of one of them,
 * CommonNotify sends its broadcastOnChange with the old and new value.
 */
val configChangeNotify = mutableListOf<ConfigChangeNotify>()
