package com.galritro.apac.common.region

import android.content.Context
import android.telephony.TelephonyManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.TNNetworkServiceGenerator
import com.galritro.apac.common.settings.EndPoints
import java.util.Locale
import kotlin.concurrent.thread
import timber.log.Timber

/**
 * Plain region codes; UK is used here, not the ISO 3166 code GB.
 */
const val REGION_AU = "AU"
const val REGION_US = "US"
const val REGION_UK = "UK"
const val REGION_MX = "MX"

/**
 * Works out the region, one of the REGION_ codes, that the device's back-office endpoints and
 * date formats follow.
 */
object RegionUtils {

    /**
     * Detects the region from the country of the device's IP address, as the back office's IP
     * location service answers it, else of the SIM, else of the mobile network, else of the
     * device's locale. Returns the source ("IP", "SIM", "NETWORK" or "LOCALE") and the region.
     */
    fun detectRegion(context: Context): Pair<String, String> {
        val ipCountry = ipLocationCountry(context)
        if (!ipCountry.isNullOrEmpty()) {
            return Pair("IP", countryToRegion(ipCountry))
        }
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val simCountry = telephonyManager?.simCountryIso
        if (!simCountry.isNullOrEmpty()) {
            return Pair("SIM", countryToRegion(simCountry))
        }
        val networkCountry = telephonyManager?.networkCountryIso
        if (!networkCountry.isNullOrEmpty()) {
            return Pair("NETWORK", countryToRegion(networkCountry))
        }
        return Pair("LOCALE", countryToRegion(Locale.getDefault().country))
    }

    /**
     * The country name of the device's IP address from IPLocationService, at the AU back office
     * (no region is known yet) of the device's environment; null when it can't be had. The call
     * runs on a thread of its own, as callers are on the main thread, where Android forbids it.
     */
    private fun ipLocationCountry(context: Context): String? {
        val baseUrl = EndPoints.getNextGenEndPoint(Utils(context).environment(), REGION_AU).replace("/v1/", "/iplocation/")
        var country: String? = null
        thread {
            try {
                country = TNNetworkServiceGenerator.createService(IPLocationService::class.java, baseUrl, timeoutInSec = 10)
                    .ipLocation().execute().body()?.country_name
            } catch (e: Exception) {
                Timber.w("IP location failed: $e")
            }
        }.join()
        return country
    }

    /**
     * Maps a country, as an ISO code ("au", "GB") or a name ("United Kingdom"), to its region.
     * New Zealand is served from AU, and any other country too.
     */
    fun countryToRegion(country: String): String {
        return when (country.trim().uppercase(Locale.ROOT)) {
            "US", "USA", "UNITED STATES", "UNITED STATES OF AMERICA" -> REGION_US
            "UK", "GB", "GBR", "UNITED KINGDOM" -> REGION_UK
            "MX", "MEX", "MEXICO" -> REGION_MX
            else -> REGION_AU
        }
    }

    /**
     * The locale whose date and time formats the region uses; en-AU for an unknown region.
     */
    fun getRegionLocale(region: String): Locale {
        return when (region) {
            REGION_US -> Locale.US
            REGION_UK -> Locale.UK
            REGION_MX -> Locale("es", "MX")
            else -> Locale("en", "AU")
        }
    }
}
