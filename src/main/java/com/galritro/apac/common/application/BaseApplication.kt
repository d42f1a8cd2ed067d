/*
 * Sets up app-wide services when the process starts: crash reporting, logging, GPS, Joda time
 * zones, two broadcast receivers and a binding to CommonService. On a device where UlmoUtils
 * reports Ulmo Pro, Firebase data collection is switched off; on other devices Firebase is
 * initialised and crash metadata is attached. The class registers itself for activity lifecycle
 * callbacks, so each created activity starts an async vehicle lookup and each destroyed one has
 * its dialogs cleaned up. commsThread is not assigned in this class and must be set before
 * reConfig or detectRegionAndReconnect run, or they throw UninitializedPropertyAccessException.
 */
package com.galritro.apac.common.application

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.annotation.CallSuper
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.getCrashlyticsMetaData
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.common.receiver.RegionChangeReceiver
import com.galritro.apac.common.receiver.SentinelModeReceiver
import com.galritro.apac.common.service.CommonService
import com.galritro.apac.common.ui.cleanupDialogs
import com.galritro.apac.common.ulmopro.UlmoUtils
import com.galritro.apac.common.vehicle.TNActionReceiver
import net.danlew.android.joda.JodaTimeAndroid
import org.jetbrains.anko.doAsync
import timber.log.Timber

/**
 * The class is open so it can be subclassed, and it serves as its own ActivityLifecycleCallbacks.
 */
open class BaseApplication : Application(), Application.ActivityLifecycleCallbacks {

    lateinit var appGPS: AppGps
    lateinit var commsThread: CommsThread

    /**
     * Set only when onServiceConnected runs, which happens some time after bindService in
     * onCreate, so reading it earlier throws.
     */
    lateinit var serviceBinder: CommonService.LocalBinder

    private lateinit var regionChangeReceiver: RegionChangeReceiver
    private lateinit var sentinelModeReceiver: SentinelModeReceiver
    private lateinit var vehicleChangeReceiver: TNActionReceiver

    override fun onCreate() {
        super.onCreate()
        val context: Context = this
        if (UlmoUtils.isRunningOnUlmoPro(context)) {
            // Firebase is not initialised explicitly in this branch; only collection and resource
            // management flags are turned off.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
            FirebaseApp.getInstance().isDataCollectionDefaultEnabled = false
            FirebaseApp.getInstance().setAutomaticResourceManagementEnabled(false)
        } else {
            FirebaseApp.initializeApp(context)
            // Each metadata pair becomes a Crashlytics custom key, so crash reports carry these
            // device details.
            getCrashlyticsMetaData(context).forEach { (key, value) ->
                FirebaseCrashlytics.getInstance().setCustomKey(
                    key,
                    value,
                )
            }
        }
        // From here on, the onActivity overrides below run for every activity in this process.
        this.registerActivityLifecycleCallbacks(this)
        Timber.plant(Timber.DebugTree())
        appGPS = AppGps(context)
        JodaTimeAndroid.init(this)
        regionChangeReceiver = RegionChangeReceiver()
        // RegionChangeReceiver only gets broadcasts whose action matches this exact string.
        registerReceiver(regionChangeReceiver, IntentFilter("com.galritro.apac.region.action.changed"))
        sentinelModeReceiver = SentinelModeReceiver()
        registerReceiver(sentinelModeReceiver, IntentFilter("com.galritro.ewd.sending.mode"))

        val commonServiceConnection = CommonServiceConnection()
        val intent = Intent(context, CommonService::class.java)
        intent.action = "com.galritro.apac.common.service.START"
        // BIND_AUTO_CREATE starts CommonService if it is not running; the binder arrives later
        // through CommonServiceConnection.
        bindService(intent, commonServiceConnection, Context.BIND_AUTO_CREATE)
    }

    @CallSuper
    fun createVehicleChangeListener(
        commsNotify: CommsNotify,
        requestConfigOnChange: Boolean = false
    ) {
        // The receiver is kept in vehicleChangeReceiver so onTerminate can unregister it;
        // requestConfigOnChange goes unchanged to TNActionReceiver.
        vehicleChangeReceiver = TNActionReceiver(commsNotify, requestConfigOnChange)
        registerReceiver(vehicleChangeReceiver, IntentFilter("com.galritro.action"))
    }

    @CallSuper
    fun reConfig() {
        commsThread.reconnect()
    }

    /**
     * Does nothing when a region is already stored; otherwise it fetches region info first, then
     * reconnects.
     */
    fun detectRegionAndReconnect() {
        val applicationContext = applicationContext
        if (!TNUserManager.hasRegion(applicationContext)) {
            TNUserManager.getRegionInfo(applicationContext)
            commsThread.reconnect()
        }
    }

    override fun onTerminate() {
        // All three receivers are unregistered before super.onTerminate.
        unregisterReceiver(vehicleChangeReceiver)
        unregisterReceiver(regionChangeReceiver)
        unregisterReceiver(sentinelModeReceiver)
        super.onTerminate()
    }

    // Platform callbacks

    @CallSuper
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // doAsync runs setVehicle on a background thread, so the lifecycle callback returns
        // without waiting for it.
        doAsync { TNActionReceiver.setVehicle(activity) }
    }

    override fun onActivityStarted(activity: Activity) {
        // Nothing to do
    }

    override fun onActivityResumed(activity: Activity) {
        // Nothing to do
    }

    override fun onActivityPaused(activity: Activity) {
        // Nothing to do
    }

    override fun onActivityStopped(activity: Activity) {
        // Nothing to do
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Nothing to do
    }

    @CallSuper
    override fun onActivityDestroyed(activity: Activity?) {
        // activity is nullable in this override; a null activity is skipped.
        activity?.let { cleanupDialogs(it) }
    }

    inner class CommonServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast only succeeds for CommonService's LocalBinder; a null or any other binder
            // makes it throw.
            serviceBinder = binder as CommonService.LocalBinder
        }

        /**
         * serviceBinder is not cleared here, so it keeps the last binder after a disconnect.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            // Not required
        }
    }
}
