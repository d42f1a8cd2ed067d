/*
 * Sends the region-change broadcast with "UK" in its "Data" extra under TestApplication. Once the
 * looper is idle, the stored region must come back from TNUserManager.getRegionInfo as the pair of
 * source "MDM" and value "UK". This replaces the region that was detected at first use.
 */
package com.galritro.apac.common.receiver

import android.content.Intent
import android.os.Looper
import com.galritro.apac.common.application.TestApplication
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApplication::class)
class RegionChangeReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        CommonDatabase.get(app).close()
        // Drops the singleton after closing it, so the next test opens a new database.
        CommonDatabase.destroyInstance()
    }

    @Test
    fun aRegionChangeBroadcastStoresTheRegionFromTheMdm() {
        // The region detected at first use is stored with its source.
        TNUserManager.getRegionInfo(app)

        // The receiver takes the new region from the "Data" extra of this action.
        app.sendBroadcast(Intent("com.galritro.apac.region.action.changed").putExtra("Data", "UK"))
        // The broadcast is delivered on the main looper, so it has to idle before the check.
        shadowOf(Looper.getMainLooper()).idle()

        // The pair is the source first, then the region.
        assertEquals(Pair("MDM", "UK"), TNUserManager.getRegionInfo(app))
    }
}
