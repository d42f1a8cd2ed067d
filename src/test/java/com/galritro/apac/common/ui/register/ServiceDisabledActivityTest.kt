package com.galritro.apac.common.ui.register

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import backoffice.BackOffice
import com.galritro.apac.common.R
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.showServiceDisabledDialog
import com.rabbitmq.client.ConnectionFactory
import java.nio.file.Paths
import java.time.Duration
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Device registration as the app shows it when its service is off (showServiceDisabledDialog):
 * a registration code, typed or scanned, registers the device with the back-office stand-in,
 * the app asks again for registration and config over AMQP, and the answer turns the service on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RegistrationTestApplication::class)
class ServiceDisabledActivityTest {

    private val app = RuntimeEnvironment.getApplication() as RegistrationTestApplication
    private val db = CommonDatabase.get(app)
    private lateinit var backOffice: BackOffice

    @Before
    fun startBackOfficeOnceTheAppHasAskedUnanswered() {
        // A back office answers only the devices registered with it; the stand-in answers any, so
        // it starts after the app's first registration and config requests have gone out.
        await { app.asked > 0 && db.recordDao().findOutstanding().isEmpty() }
        backOffice = BackOffice.start(Paths.get("stubs/backoffice/sample-data.json"))
    }

    @After
    fun stop() {
        // backOffice is unset when the wait in setup timed out.
        if (this::backOffice.isInitialized) backOffice.stop()
        // The comms thread is stopped and joined for up to 15 s before the publisher is cleared,
        // so it cannot publish after the reset.
        app.commsThread.interrupt()
        app.commsThread.join(15000)
        CommonNotify.publisher = null
        ConnectionFactory().apply { host = "127.0.0.1" }.newConnection().use { it.createChannel().queueDelete("device.${app.deviceId}") }
        db.close()
        CommonDatabase.destroyInstance()
    }

    @Test
    fun aTypedCodeRegistersTheDeviceAndTheServiceTurnsOnWithItsConfig() {
        val (launcher, screen) = openRegistrationScreen()
        assertFalse(screen.isFinishing)

        // The sample data knows 428617; the test below expects 111111 to be unknown.
        typeCode(openScanner(screen), "428617")
        await { screen.isFinishing }

        assertRegisteredAndConfigured()
        // The screen goes back to where the app was.
        assertEquals(launcher.componentName, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun aScannedCodeRegistersTheDeviceAndTheServiceTurnsOnWithItsConfig() {
        val (_, screen) = openRegistrationScreen()

        // a device with a camera that focuses
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true)
        // country, work order, expiry, company and code, each behind a two-character prefix
        assertTrue(openScanner(screen).findViewById<ZXingScannerView>(R.id.scanner_view).scan("CNAU,WO7781,EX20301231,CO1,RC428617"))
        await { screen.isFinishing }

        assertRegisteredAndConfigured()
    }

    @Test
    fun anUnknownCodeShowsTheBackOfficesAnswer() {
        val (_, screen) = openRegistrationScreen()

        typeCode(openScanner(screen), "111111")
        // The back office's answer arrives asynchronously, so the test waits for a message dialog
        // to show.
        await { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.msgTxt) != null }

        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.msgTxt).text.toString()
        assertTrue(text, text.startsWith("Unknown registration code 111111"))
        assertFalse(screen.isFinishing)
    }

    /** The screen as an app screen opens it when SMARTJOBS is off, with the intent to go back to. */
    private fun openRegistrationScreen(): Pair<Activity, ServiceDisabledActivity> {
        val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 for this intent
        // take on this intent's extras.
        val back = PendingIntent.getActivity(launcher, 0, Intent(launcher, Activity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        showServiceDisabledDialog(launcher, "SMARTJOBS", null, back)
        // 500 ms on the looper lets the dialog start the screen, whose started intent is then used
        // to build it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val screen = Robolectric.buildActivity(ServiceDisabledActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        return Pair(launcher, screen)
    }

    /** The register button's scanner, its camera started. */
    private fun openScanner(screen: ServiceDisabledActivity): View {
        screen.findViewById<View>(R.id.registerButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The extra 300 ms of looper time lets the scanner fragment attach before its view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return screen.supportFragmentManager.findFragmentByTag("scanner")!!.requireView()
    }

    private fun typeCode(scanner: View, code: String) {
        scanner.findViewById<View>(R.id.manual_input_btn).performClick()
        scanner.findViewById<CustomInputText>(R.id.bar_code_input_text).text = code
        scanner.findViewById<View>(R.id.process_btn).performClick()
    }

    private fun assertRegisteredAndConfigured() {
        // The registration made the app ask again, and the back office's answers are stored.
        assertNotNull(backOffice.awaitEvent({ it.routingKey == "device.registration" && it.json()?.get("DeviceId")?.asString == app.deviceId }, 0))
        val utils = Utils(app)
        // These values come from the sample data, stored from the back office's answers.
        assertEquals("hf-5b2e8c41d07a", utils.companyKey())
        assertEquals("workflow", utils.companySlug())
        assertTrue(db.configDao().isServiceEnabledSync(utils.environment(), "SMARTJOBS"))
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // The limit is 15 s of wall-clock time, because the comms thread and broker work in real
        // time; the looper clock moves 50 ms per round.
        val until = System.currentTimeMillis() + 15000
        while (!condition()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
