/*
 * Integer notification ids: 1001 to 1009 with no repeats, plus a separate user-interaction value.
 */
package com.galritro.apac.common.device

const val NOTIFICATION_PROBLEM_SENDING_DATA = 1001
const val NOTIFICATION_UPDATING_MAPS = 1002
const val NOTIFICATION_NO_SD_CARD = 1003
const val NOTIFICATION_GPS_CLOSED = 1004
const val NOTIFICATION_RECEIVED_MESSAGE = 1005
const val NOTIFICATION_NONEXISTENT_DRIVER = 1006
const val NOTIFICATION_GPS_NOTIFY = 1007
const val NOTIFICATION_PAN = 1008
const val NOTIFICATION_UPDATE = 1009

/**
 * Lies outside the 1001 to 1009 run of the others.
 */
const val NOTIFICATION_USER_INTERACTION = 446
