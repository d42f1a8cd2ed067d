package com.galritro.apac.common.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder

import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.login.ACTION_DRIVER_FORCE_LOGGED_OFF
import com.galritro.apac.common.login.ACTION_DRIVER_LOGGED_OUT
import com.galritro.apac.common.login.TN_USER_ID

import timber.log.Timber

/**
 * The shared library's service ("Monitoring Logoff"): while it runs, a log-off the back office
 * forces (ACTION_DRIVER_FORCE_LOGGED_OFF, from an MDM command) logs the driver off on this device
 * and tells the apps (ACTION_DRIVER_LOGGED_OUT). BaseApplication binds it; CommonBootStarter
 * starts it in the foreground, with CommonNotification's notification.
 */
class CommonService : BaseService() {

    inner class LocalBinder : Binder() {
        val service: CommonService
            get() = this@CommonService
    }

    private val binder = LocalBinder()

    private val forceLogoffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // With nobody logged in, the broadcast is dropped and no logged-out broadcast goes
            // out.
            val user = TNUserManager.getLoggedInUser(context) ?: return
            Timber.i("CommonService: driver ${user.id} logged off by the back office")
            // The user is read before logOutUser, so its id can still go into the broadcast below.
            TNUserManager.logOutUser(context)
            context.sendBroadcast(Intent(ACTION_DRIVER_LOGGED_OUT).putExtra(TN_USER_ID, user.id))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // This is registered in onCreate, which runs once per service instance; onStartCommand
        // runs on every start.
        registerTTReceiver(forceLogoffReceiver, IntentFilter(ACTION_DRIVER_FORCE_LOGGED_OFF))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Called on every start command, because a service started in the foreground must call
        // startForeground soon after it starts.
        startForeground(CommonNotification.NOTIFICATION_COMMON_NOTIFY, CommonNotification.getNotificationForService(this))
        // START_STICKY has the system restart the service after it is killed, so the receiver is
        // registered again.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        // Every bind gets the same LocalBinder; callers in this process reach the service through
        // its service property.
        return binder
    }
}
