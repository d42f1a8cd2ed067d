package com.galritro.apac.common.ui.register

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.net.CommonProtocol
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsPublisher
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.common.service.CommonService
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app as SJApplication (not in the build yet) starts it: BaseApplication with a running
 * CommsThread and vehicle change listener, whose app side asks for registration and the SMARTJOBS config when it connects,
 * as SJComms does, and reconnects when no region is stored yet.
 */
class RegistrationTestApplication : BaseApplication() {

    /** The device's own id; Robolectric's device has none. */
    val deviceId = "TEST" + UUID.randomUUID().toString().replace("-", "").take(12).uppercase()

    /** How many times the app has asked for registration and config. */
    @Volatile
    var asked = 0

    override fun onCreate() {
        // The id is written before super.onCreate, so anything started there already reads it.
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        // Robolectric's bindService hands over a null binder unless it is given the service's.
        val intent = Intent(this, CommonService::class.java).setAction("com.galritro.apac.common.service.START")
        // The binder comes from a created CommonService, so this app's bindService reaches a
        // working service.
        val binder = Robolectric.buildService(CommonService::class.java, intent).create().get().onBind(intent)
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(this, CommonService::class.java), binder)

        // Runs after the binder is registered, so a bind made during start-up gets it.
        super.onCreate()
        val comms = AppComms()
        commsThread = CommsThread(this, comms)
        commsThread.start()
        createVehicleChangeListener(comms, false)
        detectRegionAndReconnect()
    }

    inner class AppComms : CommsNotify {
        private lateinit var publisher: CommsPublisher
        private val protocol = CommonProtocol(this@RegistrationTestApplication)

        override fun onInit(p: CommsPublisher) {
            publisher = p
        }

        override fun onConnect(sendReg: Boolean): Boolean {
            if (sendReg) {
                requestRegistration()
                requestConfig()
                // Counted after both requests are published, so a test seeing asked > 0 knows both
                // have gone out.
                asked++
            }
            // Hands sendReg back unchanged; a connection without it neither asks nor counts.
            return sendReg
        }

        override fun requestRegistration() {
            publisher.publish(protocol.registrationReq())
        }

        /**
         * externalServices is ignored; only the SMARTJOBS config is requested.
         */
        override fun requestConfig(externalServices: ArrayList<String>) {
            publisher.publish(protocol.configReq(arrayOf("SMARTJOBS")))
        }

        override fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String>) {
            if (serviceCode == "SMARTJOBS") requestConfig(externalServices)
        }

        override fun onMessage(msg: CommsMessage) {}
        override fun onDisconnect() {}
    }
}
