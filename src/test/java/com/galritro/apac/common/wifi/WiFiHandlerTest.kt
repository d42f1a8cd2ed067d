package com.galritro.apac.common.wifi

import android.content.Context
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WiFiHandlerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun theNetworksOfTheConfigAreAddedAndThoseItDropsAreRemoved() {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi starts off so the sync can be seen to switch it on.
        wifiManager.isWifiEnabled = false

        WiFiHandler.syncWifiConfigs(context, listOf(WiFiConfig("depot", "secret1"), WiFiConfig("yard", "secret2")))
        assertTrue(wifiManager.isWifiEnabled)
        // SSID and key come back wrapped in double quotes: depot is stored as "\"depot\"".
        assertEquals(mapOf("\"depot\"" to "\"secret1\"", "\"yard\"" to "\"secret2\""),
            wifiManager.configuredNetworks.associate { it.SSID to it.preSharedKey })

        // A changed password replaces the network; a network the config no longer has goes.
        // (Robolectric numbers a new network by the count of networks, so the replaced one is the
        // last added: a device gives new ids.)
        WiFiHandler.syncWifiConfigs(context, listOf(WiFiConfig("yard", "secret3")))
        assertEquals(mapOf("\"yard\"" to "\"secret3\""), wifiManager.configuredNetworks.associate { it.SSID to it.preSharedKey })
    }
}
