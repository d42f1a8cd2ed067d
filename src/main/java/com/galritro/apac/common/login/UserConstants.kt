/*
 * Shared string constants that name intent actions for general actions, vehicle updates and driver
 * login, logout or forced logoff, plus two further keys.
 */
package com.galritro.apac.common.login

const val TN_ACTION = "com.galritro.action"
const val TN_ACTION_INFO = "com.galritro.action.info"
const val TN_ACTION_VEHICLE_UPDATED = "com.galritro.action.vehicle.updated"

const val ACTION_DRIVER_LOGGED_IN = "com.galritro.user.logged.in"
const val ACTION_DRIVER_LOGGED_OUT = "com.galritro.user.logged.out"
const val ACTION_DRIVER_FORCE_LOGGED_OFF = "com.galritro.user.force.logged.off"

const val EXTRA_DRIVER_FORCE_LOGGED_OFF_MESSAGE_ID = "com.galritro.user.force.logged.off.message.id"

const val TN_USER_ID = "com.galritro.user.id"
