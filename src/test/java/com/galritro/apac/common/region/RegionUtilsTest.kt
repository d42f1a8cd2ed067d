/*
 * Checks both region sources. While a BackOffice server serves an IP location of "United Kingdom",
 * TNUserManager.getRegionInfo must give the UK region with source "IP". After that server is
 * stopped and the SIM country is set to "mx", RegionUtils.detectRegion must give the MX region
 * with source "SIM".
 */
package com.galritro.apac.common.region

import android.content.Context
import android.telephony.TelephonyManager
import backoffice.BackOffice
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.google.gson.JsonParser
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegionUtilsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        CommonDatabase.get(context).close()
        CommonDatabase.destroyInstance()
    }

    @Test
    fun theRegionComesFromTheIpLocationElseFromTheSim() {
        val data = BackOffice.read(Paths.get("stubs/backoffice/sample-data.json"))
        // The country name is added to the sample data, so the server returns it to the IP lookup.
        data.add("ipLocation", JsonParser.parseString("""{"country_name": "United Kingdom"}"""))
        BackOffice.start(data).use {
            // The IP answer is used while the server is still running, inside use.
            assertEquals(Pair("IP", REGION_UK), TNUserManager.getRegionInfo(context))
        }

        // This is set only after the server has stopped, so an IP answer cannot be used for this
        // check.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setSimCountryIso("mx")
        assertEquals(Pair("SIM", REGION_MX), RegionUtils.detectRegion(context))
    }
}
