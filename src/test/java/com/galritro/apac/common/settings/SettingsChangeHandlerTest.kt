/*
 * Checks that an Int listener registered through SettingsChangeHandler with a service, a key and a
 * service code receives a settings-changed broadcast. The broadcast carries the service code and
 * the key as categories and the old and new values as string extras. The listener must get those
 * values already converted to Int.
 */
package com.galritro.apac.common.settings

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.galritro.apac.common.net.EXTRA_NEW_VALUE
import com.galritro.apac.common.net.EXTRA_OLD_VALUE
import com.galritro.apac.common.service.CommonService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsChangeHandlerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun aListenerRegisteredThroughAServiceGetsTheChangedSettingAsItsType() {
        // Created but never started, so the service only acts as the context the listener is
        // registered with.
        val service = Robolectric.buildService(CommonService::class.java).create().get()
        val changes = mutableListOf<Pair<Int?, Int?>>()
        // The listener is registered for the key speed.limit and the service code SPEEDASSIST; the
        // broadcast below carries both as categories.
        SettingsChangeHandler.registerIntChangeListener("speed.limit", service, object : SettingsChangeHandler.IntSettingsChangeListener() {
            override fun onSettingsChanged(oldValue: Int?, newValue: Int?) {
                changes.add(oldValue to newValue)
            }
        }, "SPEEDASSIST")

        // As CommonNotify sends the change of a config that an app follows
        context.sendBroadcast(Intent(Constants.ACTION_COMMON_SETTINGS_CHANGED).addCategory("SPEEDASSIST").addCategory("speed.limit")
            .putExtra(EXTRA_OLD_VALUE, "90").putExtra(EXTRA_NEW_VALUE, "100"))
        // Idling delivers the broadcast on the main looper, which calls the listener.
        shadowOf(Looper.getMainLooper()).idle()

        // The string extras "90" and "100" must reach the listener as the Ints 90 and 100, in a
        // single call.
        assertEquals(listOf<Pair<Int?, Int?>>(90 to 100), changes)
    }
}
