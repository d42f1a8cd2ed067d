/*
 * Manages the device's saved Wi-Fi networks through the platform WifiManager and
 * ConnectivityManager services. syncWifiConfigs matches saved networks to a supplied list of
 * WiFiConfig entries by SSID, adding, replacing or removing saved networks, and restarts Wi-Fi if
 * something changed while not connected. addAndConnectToInternalWifi and connectToInternalWifi
 * build a WifiConfiguration with one of the security helpers and add it. They then call
 * disconnect, enableNetwork(netId, true) and reconnect, in that order, so the device moves to the
 * chosen network. WiFiConfig entries and scan results hold SSIDs bare, while WifiConfiguration and
 * connection info hold them in double quotes, so each method adds or strips quotes before
 * comparing.
 */
package com.galritro.apac.common.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.util.Log
import timber.log.Timber

object WiFiHandler {
    private const val LOG_TAG = "WiFiHandler"

    /**
     * Labels returned by checkSecurity and matched in connectToInternalWifi. WPA and WEP are also
     * the substrings searched for in a scan result's capabilities text.
     */
    private const val OPEN = "OPEN"
    private const val WPA = "WPA"
    private const val WEP = "WEP"

    /**
     * Kept in quoted form, the way the platform reports the connected SSID, so it can be compared
     * directly with getCurrentSSID.
     */
    const val INTERNAL_WIFI_SSID = "\"camberwell-iface\""
    const val INTERNAL_WIFI_PSWD = "<INTERNAL_WIFI_PASSWORD>"

    /**
     * Saved networks and the current connection are read once, before any change, so every later
     * step compares against that snapshot and not against the updated list.
     */
    fun syncWifiConfigs(ctx: Context, remoteConfigs: List<WiFiConfig>) {
        val wifiManager = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectInfo = wifiManager.connectionInfo

        // Read before Wi-Fi is switched on; getLocalWifiConfigs gives an empty list if the
        // platform returns no configured networks.
        val localWiFiConfigs = getLocalWifiConfigs(wifiManager)
        if (wifiManager.isWifiEnabled.not()) {
            wifiManager.isWifiEnabled = true
        }

        var updateWifiSettings = false

        remoteConfigs.forEach { rc ->
            var matchFound = false
            for (localConfig in localWiFiConfigs) {
                if (rc.ssid == localConfig.ssid) {
                    matchFound = true
                    // A matching network that is the current connection is left as it is, so a
                    // sync does not drop the live link; connection info reports the SSID quoted,
                    // hence the wrapping.
                    if (connectInfo != null && connectInfo.ssid == "\"${rc.ssid}\"") {
                        break
                    }
                    // Otherwise the saved entry is replaced rather than edited: the old one is
                    // removed by SSID and a new one is added with the remote password.
                    removeWepConfig(localConfig.ssid, wifiManager)
                    saveWepConfig(rc.ssid, rc.password, wifiManager)
                    updateWifiSettings = true
                    break
                }
            }

            if (matchFound.not()) {
                saveWepConfig(rc.ssid, rc.password, wifiManager)
                // Uses the networkId carried in the remote entry, not the id that saveWepConfig
                // got from addNetwork.
                wifiManager.enableNetwork(rc.networkId, false)
                updateWifiSettings = true
            }
        }

        for (localConfig in localWiFiConfigs) {
            // A saved network is kept only if some remote entry has the same SSID; with an empty
            // remoteConfigs, every listed saved network is removed.
            val removeLocalNet = remoteConfigs.all {
                it.ssid != localConfig.ssid
            }
            if (removeLocalNet) {
                wifiManager.removeNetwork(localConfig.networkId)
                updateWifiSettings = true
            }
        }

        // Wi-Fi is cycled off and on and then reconnected only when something changed and Wi-Fi is
        // not connected, so an existing connection is not interrupted.
        if (updateWifiSettings && getWifiInfo(ctx).isConnected.not()) {
            if (wifiManager.isWifiEnabled)
                wifiManager.isWifiEnabled = false
            wifiManager.isWifiEnabled = true
            wifiManager.disconnect()
            wifiManager.reconnect()
        }
    }

    /**
     * Returns early when already on the internal network. Otherwise it reuses the saved network id
     * or adds a new WPA entry, then switches to that network.
     */
    fun addAndConnectToInternalWifi(ctx: Context) {
        val wifiManager = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
        var netId: Int? = null

        val currentSsid = getCurrentSSID(ctx, wifiManager)
        if (currentSsid == INTERNAL_WIFI_SSID) {
            return
        }

        val localWiFiConfigs = getLocalWifiConfigs(wifiManager)

        if (wifiManager.isWifiEnabled.not()) {
            wifiManager.isWifiEnabled = true
        }

        // Local configs hold the SSID without quotes
        for (lnetConfig in localWiFiConfigs) {
            // Stripping the quotes from the constant gives the bare name, the form
            // getLocalWifiConfigs stores, so an existing entry is reused instead of added again.
            if (INTERNAL_WIFI_SSID.replace("\"", "") == lnetConfig.ssid) {
                netId = lnetConfig.networkId
                break
            }
        }

        if (netId == null) {
            val config = WifiConfiguration()
            config.SSID = INTERNAL_WIFI_SSID
            config.priority = 40
            config.status = WifiConfiguration.Status.ENABLED
            getWPAWifiConfig(config, INTERNAL_WIFI_PSWD)
            netId = wifiManager.addNetwork(config)
        }

        // Disconnecting first, then enabling with disableOthers = true and reconnecting, makes the
        // device leave its current network for netId.
        wifiManager.disconnect()
        wifiManager.enableNetwork(netId, true)
        wifiManager.reconnect()

    }

    /**
     * Returns the Wi-Fi NetworkInfo; the non-null assertion throws if the platform returns null
     * for TYPE_WIFI.
     */
    private fun getWifiInfo(context: Context): NetworkInfo {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        return networkInfo!!
    }

    /**
     * Adds a hidden, initially disabled network for ssid using WPA/WPA2 pre-shared-key settings.
     * It then saves the configuration list and enables the new id without disabling other
     * networks. The result of each call is only logged, not checked, so the later calls run
     * whatever addNetwork returned.
     */
    private fun saveWepConfig(ssid: String, password: String, wifiManager: WifiManager) {
        val wifiConfig = WifiConfiguration()
        wifiConfig.SSID = "\"" + ssid + "\""
        wifiConfig.hiddenSSID = true
        wifiConfig.status = WifiConfiguration.Status.DISABLED
        wifiConfig.priority = 40
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN) // For WPA2
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA) // For WPA
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        // The quotes mark the key as an ASCII passphrase rather than a raw hex key.
        wifiConfig.preSharedKey = "\"" + password + "\""

        val netId = wifiManager.addNetwork(wifiConfig)
        Log.d(LOG_TAG, "add Network returned $netId")
        val callSuccess = wifiManager.saveConfiguration()
        Log.d(LOG_TAG, "saveConfiguration returned $callSuccess")
        val result = wifiManager.enableNetwork(netId, false)
        Log.d(LOG_TAG, "enableNetwork returned $result")
    }

    /**
     * Removes the first saved network whose SSID equals the quoted ssid; -1 means no match, and
     * then nothing is removed. If several entries share the SSID, only one is removed per call.
     */
    fun removeWepConfig(ssid: String, wifiManager: WifiManager) {
        val qssid = "\"" + ssid + "\""
        val configs = wifiManager.configuredNetworks
        var cid = -1
        if (configs != null) {
            for (config in configs) {
                if (qssid == config?.SSID) {
                    cid = config.networkId
                    break
                }
            }
        }

        if (cid != -1) {
            Log.d(LOG_TAG, "wifi config found for $qssid removing!")
            wifiManager.removeNetwork(cid)
        } else {
            Log.d(LOG_TAG, "No wifi config found for $qssid cannot remove!")
        }
    }

    /**
     * Builds bare-SSID WiFiConfig entries from the saved networks. Networks whose preSharedKey is
     * null are skipped, so syncWifiConfigs neither matches nor removes them.
     */
    private fun getLocalWifiConfigs(wifiManager: WifiManager): List<WiFiConfig> {
        val configs = wifiManager.configuredNetworks
        val localWiFiConfigs = mutableListOf<WiFiConfig>()

        configs?.apply {
            Log.d(LOG_TAG, "NO OF CONFIG ${size}")
            for (item in this) {
                val psk = item.preSharedKey ?: continue
                val nid = item.networkId
                val ssid = item.SSID.replace("\"", "")
                localWiFiConfigs.add(WiFiConfig(ssid, psk, nid))
            }
        }
        return localWiFiConfigs
    }

    fun enableWifi(context: Context) {
        // Looks up WifiManager through the application context.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifiManager.isWifiEnabled.not()) {
            wifiManager.isWifiEnabled = true
        }
    }

    /**
     * Returns WIFI_ALREADY_CONNECTED, or WIFI_CONNECTION_REQUESTED once a switch has been asked
     * for (the connection itself is not confirmed). It returns WIFI_SSID_NOT_FOUND when the SSID
     * is not in the last scan results or when any exception is thrown.
     */
    fun connectToInternalWifi(context: Context, networkSSID: String, networkPass: String): String {

        // Enable wifi
        enableWifi(context)

        // scan wifi and connect
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // scan internal wifi and connect if available
            // scanWifi function returns bool to check if desired ssid is found
            if (scanWifi(context, networkSSID)) {
                // check if already connected if not connect to the new ssid
                if (isWifiConnected(context, wifiManager, networkSSID)) {
                    return "WIFI_ALREADY_CONNECTED"
                } else {
                    // get secure type for network
                    val security = checkSecurity(wifiManager, networkSSID)
                    Timber.i("WiFiHandler secure type = $security")

                    // create wifi config for desired network
                    val wifiConfig = WifiConfiguration()
                    wifiConfig.SSID = "\"" + networkSSID + "\""
                    wifiConfig.status = WifiConfiguration.Status.ENABLED
                    wifiConfig.priority = 40

                    // A null from checkSecurity falls to the else branch and gives an open
                    // configuration.
                    when (security) {
                        WEP -> getWEPWifiConfig(wifiConfig, networkPass)
                        WPA -> getWPAWifiConfig(wifiConfig, networkPass)
                        else -> getOPENWifiConfig(wifiConfig)
                    }

                    // save config
                    val netId = wifiManager.addNetwork(wifiConfig)
                    wifiManager.disconnect()
                    wifiManager.enableNetwork(netId, true)
                    wifiManager.reconnect()
                    return "WIFI_CONNECTION_REQUESTED"
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return "WIFI_SSID_NOT_FOUND"
    }

    /**
     * Sets WPA/WPA2 pre-shared-key authentication on wfc in place, allowing TKIP and CCMP pairwise
     * ciphers and all four group ciphers; the passphrase is quoted as ASCII.
     */
    private fun getWPAWifiConfig(wfc: WifiConfiguration, networkPass: String) {
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)

        // Password
        wfc.preSharedKey = "\"" + networkPass + "\""
    }

    private fun getWEPWifiConfig(wfc: WifiConfiguration, networkPass: String) {
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)

        // A key made only of hex digits is stored unquoted as a raw hex key, and anything else is
        // quoted as ASCII. For example, ABCDEF0123 is kept as it is, while abc-123 is wrapped in
        // quotes. An empty password fails the pattern, which needs at least one digit, so it is
        // quoted.
        val hexPattern = "^[0-9a-fA-F]+$".toRegex()
        if (networkPass matches hexPattern) {
            wfc.wepKeys[0] = networkPass
        } else {
            wfc.wepKeys[0] = "\"$networkPass\""
        }
        // Transmits with key slot 0, the one filled above.
        wfc.wepTxKeyIndex = 0
    }

    /**
     * No key management and an emptied auth-algorithm set, so no credentials are required.
     */
    private fun getOPENWifiConfig(wfc: WifiConfiguration) {
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        wfc.allowedAuthAlgorithms.clear()
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
    }

    /**
     * Reads only the latest cached scan results and never starts a scan, so a network that
     * appeared since the last scan counts as absent. Returns true at the first exact match on the
     * bare SSID.
     */
    private fun scanWifi(context: Context, networkSSID: String): Boolean {
        Timber.e("WiFiHandler - scanWifi starts")

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // get latest scan result
        val scanResultList = wifiManager.scanResults

        // log ssid of every available network and break loop if ssid found
        scanResultList.forEach { scanResult ->

            if (scanResult.SSID != null) {
                Timber.e("WiFiHandler - SSID: ${scanResult.SSID}")
            }

            if (scanResult.SSID != null && scanResult.SSID == networkSSID) {
                Timber.e("WiFiHandler - Found SSID: ${scanResult.SSID}")
                return true
            }
        }
        return false
    }

    /**
     * Compares with the quoted form because getCurrentSSID returns the SSID as connection info
     * reports it.
     */
    fun isWifiConnected(context: Context, wifiManager: WifiManager, networkSSID: String): Boolean {
        val connectedSSID = getCurrentSSID(context, wifiManager)

        if (connectedSSID != null && connectedSSID == "\"" + networkSSID + "\"") {
            return true
        }
        return false
    }

    /**
     * Returns the connection info's SSID only while the Wi-Fi network is connected and the SSID is
     * non-empty; otherwise it returns null.
     */
    fun getCurrentSSID(context: Context, wifiManager: WifiManager): String? {
        var ssid: String? = null
        val conMan = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (netInfo.isConnected) {
            val connectionInfo = wifiManager.connectionInfo
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.ssid)) {
                ssid = connectionInfo.ssid
            }
        }
        return ssid
    }

    /**
     * Labels the first scan result with this SSID, and returns null if none matches. WPA is tested
     * before WEP, so capabilities such as [WPA2-PSK-CCMP][ESS] contain WPA and map to WPA.
     * Capabilities that list both WPA and WEP map to WPA as well.
     */
    private fun checkSecurity(wifiManager: WifiManager, ssid: String): String? {
        val scanResults = wifiManager.scanResults
        for (scanResult in scanResults) {
            if (scanResult.SSID == ssid) {
                val capabilities = scanResult.capabilities
                return if (capabilities.contains(WPA)) {
                    WPA
                } else if (capabilities.contains(WEP)) {
                    WEP
                } else {
                    OPEN
                }
            }
        }
        return null
    }
}
