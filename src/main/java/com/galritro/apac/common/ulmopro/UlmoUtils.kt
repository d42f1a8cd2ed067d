/*
 * Gives the app a device-gated bridge to a management component outside it, plus reads of that
 * component's stored settings. Each action method first calls isRunningOnUlmoPro. Only on a model
 * match does it send an implicit Intent built from the action constants, either as a broadcast or
 * through startService. The read methods are not gated: they go through getSettings, which queries
 * the content provider at CONTENT_URI by key, scope and upper-cased environment and returns the
 * first row's VALUE or null. Environment names are upper-cased on the way out, and getEnv
 * lower-cases the stored value on the way back.
 */
package com.galritro.apac.common.ulmopro

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.galritro.apac.common.device.Utils

import java.util.Locale

import timber.log.Timber

class UlmoUtils {
    companion object {
        const val AUTHORITY = "welnorix.af.android.common.settingsProvider"
        /**
         * The provider URI that getSettings queries, built from AUTHORITY plus the settings path.
         */
        val CONTENT_URI = Uri.parse("content://$AUTHORITY/settings")

        /**
         * VALUE, KEY, SCOPE and ENV are the columns getSettings projects and filters on.
         */
        const val SETTING_ID = "_ID"
        const val ENV = "ENV"
        const val SCOPE = "SCOPE"
        const val VALUE = "VALUE"
        const val KEY = "KEY"
        const val SOURCE = "SOURCE"

        /**
         * Keys looked up in the COMMON scope by getEnv, ivuId and isPanEnabled.
         */
        const val GLOBAL_ENVIRONMENT = "environment"
        const val GLOBAL_IVU_ID = "IvuId"
        const val GLOBAL_PAN_ENABLED = "panEnabled"

        const val ACTION_SHUTDOWN = "TTGlobalListener.action.shutdown"

        const val ACTION_OLD_REBOOT = "welnorix.AF.Android.appmanager.action.REBOOT"
        const val ACTION_CHANGE_ENV = "welnorix.AF.Android.appmanager.action.CHANGE_ENV"
        const val EXTRA_ENV = "env"
        const val ACTION_OLD_SEND_REG_MSG = "TTGlobalListener.action.sendRegMsg"
        const val ACTION_UNPAIR_BLUETOOTH = "welnorix.AF.Android.appmanager.action.UNPAIR_BT"
        const val ACTION_SET_IVU_STATUS = "com.galritro.apac.ACTION_SET_IVU_STATUS"
        const val ACTION_SET_IVU_SETTINGS = "welnorix.AF.Android.appmanager.action.IVU_SETTINGS"
        const val EXTRA_IVU_STATUS = "ivu.status"
        const val EXTRA_IVU_ID = "ivu.id"
        const val ACTION_START_SHIPMENT_MODE = "welnorix.AF.Android.appmanager.action.START_SHIPMENT"
        const val EXTRA_PAN_ENABLED = "pan.enabled"
        const val EXTRA_SHELL_TIMEZONE = "extra.shell.timezone"
        const val ACTION_SHELL_SET_TIMEZONE = "action.com.galritro.apac.shell.set.timezone"

        const val ULMO_IVU_SEND_MSG_ACTION = "welnorix.AF.Android.ivu.action.SEND_MSG"
        const val ULMO_IVU_OUTBOUND_MSG_EXTRA = "ivu.request.extra"

        /**
         * Two passes over the model string: first a case-insensitive exact match against either
         * model constant, then a case-sensitive substring check, so a longer model name containing
         * a constant in its exact case also matches. Anything else returns false. Every gated
         * method calls this, so each call logs the model at info level.
         */
        fun isRunningOnUlmoPro(context: Context): Boolean {

            val deviceModel = Utils(context).deviceModel()
            Timber.i("isRunningOnUlmoPro - $deviceModel")

            if (Utils.MODEL_MITAC_RUGGED.equals(deviceModel, ignoreCase = true) || Utils.MODEL_MITAC.equals(deviceModel, ignoreCase = true)) {
                return true
            }

            if (deviceModel.contains(Utils.MODEL_MITAC_RUGGED) || deviceModel.contains(Utils.MODEL_MITAC)) {
                return true
            }

            return false
        }

        fun checkServices(context: Context) {
            if (isRunningOnUlmoPro(context)) {
                // A bare action with no extras; on other devices the method does nothing.
                val intent = Intent("check.services")
                context.sendBroadcast(intent)
            }
        }

        fun startSettingsLockdown(context: Context) {
            if (isRunningOnUlmoPro(context)) {
                val intent = Intent("start.settings.lockdown")
                context.sendBroadcast(intent)
            }
        }

        fun stopSettingsLockdown(context: Context) {
            if (isRunningOnUlmoPro(context)) {
                val intent = Intent("stop.settings.lockdown")
                context.sendBroadcast(intent)
            }
        }

        fun reboot(context: Context) {
            if (isRunningOnUlmoPro(context)) {
                // Reboot, shutdown, Bluetooth unpairing, settings and shipment requests go to
                // startService with an implicit intent rather than a broadcast.
                val intent = Intent(ACTION_OLD_REBOOT)
                context.startService(intent)
            }
        }

        fun shutDown(context: Context) {
            if (isRunningOnUlmoPro(context)) {
                val shutdown = Intent(ACTION_SHUTDOWN)
                context.startService(shutdown)
            }
        }

        fun unpairBluetooth(context: Context) {
            if (isRunningOnUlmoPro(context)) {
                val intent = Intent(ACTION_UNPAIR_BLUETOOTH)
                context.startService(intent)
            }
        }

        fun setIvuSettings(context: Context, panEnabled: Boolean, ivuId: String) {
            if (isRunningOnUlmoPro(context)) {
                val intent = Intent(ACTION_SET_IVU_SETTINGS)
                intent.putExtra(EXTRA_PAN_ENABLED, panEnabled)
                // The receiver gets the flag under EXTRA_PAN_ENABLED and the ID under
                // EXTRA_IVU_ID.
                intent.putExtra(EXTRA_IVU_ID, ivuId)
                context.startService(intent)
            }
        }

        fun setEnv(context: Context, env: String) {
            if (isRunningOnUlmoPro(context)) {
                val intent = Intent(ACTION_CHANGE_ENV)
                // Upper-cased before sending, so "staging" goes out as "STAGING".
                intent.putExtra(EXTRA_ENV, mapToAppManagerEnv(env))
                context.startService(intent)
            }
        }

        fun startShipment(context: Context) {
            if (isRunningOnUlmoPro(context)) {
                val intent = Intent(ACTION_START_SHIPMENT_MODE)
                context.startService(intent)
            }
        }

        /**
         * Returns panEnabled boolean in common settings.
         */
        fun isPanEnabled(context: Context, env: String): Boolean {
            // Not device-gated. The result is true only when the stored value is exactly lowercase
            // "true"; "TRUE", an empty value or a missing row all give false.
            val settings = getSettings(context, env, "COMMON", GLOBAL_PAN_ENABLED)
            Timber.d("From AppManager config: $settings")
            return try {
                "true" == settings
            } catch (t: Throwable) {
                t.printStackTrace()
                false
            }

        }

        /**
         * Returns IVU ID in common settings.
         */
        fun ivuId(context: Context, env: String): String? {
            // Null when no row matches the key, scope and environment.
            return getSettings(context, env, "COMMON", GLOBAL_IVU_ID)
        }

        /**
         * Returns ENV in global settings.
         */
        fun getEnv(context: Context): String? {
            // Reads with environment "ALL", which stays "ALL" after upper-casing, then lower-cases
            // the result, so a stored "PROD" returns "prod".
            return getSettings(context, "ALL", "COMMON", GLOBAL_ENVIRONMENT)?.lowercase(Locale.getDefault())
        }

        /**
         * Shared by setEnv and getSettings, so sent values and query filters use the same case.
         */
        private fun mapToAppManagerEnv(env: String): String {
            return env.uppercase(Locale.getDefault())
        }

        private fun getSettings(context: Context, env: String, scope: String, key: String): String? {
            val resolver = context.contentResolver
            // The placeholders are bound in order: key, scope, then the upper-cased environment.
            // Only the VALUE column is requested.
            val cursor = resolver.query(CONTENT_URI, arrayOf(VALUE),
                "$KEY=? AND $SCOPE=? AND $ENV=?",
                arrayOf(key, scope, mapToAppManagerEnv(env)), null)
            // A null cursor falls through to the null return.
            if (cursor != null) {
                try {
                    // Only the first row is read, so further matching rows are ignored; an empty
                    // result returns null.
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndex(VALUE))
                    }
                } finally {
                    // Runs on the early return as well, so the cursor is closed on every path.
                    cursor.close()
                }
            }
            return null
        }
    }
}
