package com.galritro.apac.common.device

const val SENTINEL_APP_PACKAGE = "com.galritro.apac.sentinel"

const val SPEED_ASSIST_PACKAGE = "com.galritro.apac.speedassist"
const val SHELL_APP_PACKAGE = "com.galritro.apac.shell"
/**
 * This name follows a different scheme from the com.galritro.apac packages.
 */
const val OLD_SHELL_APP_PACKAGE = "welnorix.AF.Android.Shell"
const val NAV_APP_PACKAGE = "com.galritro.apac.smartnav3d"
const val EASY_DOC_PACKAGE = "com.galritro.apac.easydocs"
/**
 * This expands to "com.galritro.apac.easydocs.ui.ActivityMain"; the other activities are
 * built the same way.
 */
const val EASY_DOC_ACTIVITY = "$EASY_DOC_PACKAGE.ui.ActivityMain"
const val PTC_PACKAGE = "com.galritro.apac.pretrip"
const val PTC_ACTIVITY = "$PTC_PACKAGE.ui.ChecklistActivity"
const val TRACKING_APP_PACKAGE = "com.galritro.apac.tracking"
const val TRACKING_APP_ACTIVITY = "$TRACKING_APP_PACKAGE.TrackingActivity"
