package com.galritro.apac.common.application

import android.content.ComponentName
import android.content.Intent
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsPublisher
import com.galritro.apac.common.service.CommonService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's application as the library sees it. Robolectric binds services to the binder it is
 * given, so this hands it a running CommonService's before BaseApplication binds; like the app, it
 * then listens for vehicle changes (onTerminate needs that).
 */
class TestApplication : BaseApplication() {
    override fun onCreate() {
        // Created, not only built, so onBind answers as a running service would.
        val service = Robolectric.buildService(CommonService::class.java).create().get()
        val binder = service.onBind(Intent("com.galritro.apac.common.service.START"))
        // This must come before super.onCreate(), where BaseApplication binds; otherwise there is
        // no binder to hand back.
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, CommonService::class.java), binder)
        super.onCreate()
        // A listener that ignores everything. It only needs to be registered for onTerminate to
        // find it.
        createVehicleChangeListener(object : CommsNotify {
            override fun onMessage(msg: CommsMessage) {}
            override fun onInit(p: CommsPublisher) {}
            override fun onDisconnect() {}
            override fun onConnect(sendReg: Boolean) = false
            override fun requestConfig(externalServices: ArrayList<String>) {}
            override fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String>) {}
            override fun requestRegistration() {}
        })
    }
}
