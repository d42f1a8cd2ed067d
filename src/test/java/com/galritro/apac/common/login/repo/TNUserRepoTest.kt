/*
 * Checks TNUserRepo's vehicle lookup against a BackOffice server started from the sample data. A
 * company key is first stored as remote config, then read back through Utils and sent with the
 * environment, region and device IMEI. The LiveData answer is observed, and the main looper is
 * pumped until the answer arrives or 15 seconds pass.
 */
package com.galritro.apac.common.login.repo

import android.content.Context
import android.os.Looper
import backoffice.BackOffice
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.vehicle.Vehicle
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's REST client (TNNetworkServiceGenerator, at EndPoints' host for the device's
 * environment and region) against the back-office stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TNUserRepoTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        CommonDatabase.get(context).close()
        // Drops the singleton after closing it, so the next test opens a new database.
        CommonDatabase.destroyInstance()
    }

    @Test
    fun aVehicleLookupGetsTheCompanysVehiclesThatMatch() {
        // The company key, as the back office's config gives it to a registered device.
        CommonDatabase.get(context).configDao().add(Config("production", "COMMON", "company.key", "hf-5b2e8c41d07a", source = "REMOTE"))
        // Utils reads the company key from the config row just stored; the !! below fails the test
        // if it cannot find it.
        val utils = Utils(context)

        // use stops the server at the end of the block, including when an assertion fails.
        BackOffice.start(Paths.get("stubs/backoffice/sample-data.json")).use {
            val found = TNUserRepo().lookupVehicles("xt42", utils.companyKey()!!, utils.environment(), TNUserManager.getRegion(context), utils.deviceImei())
            var response: ApiResponse? = null
            // observeForever needs no lifecycle owner, so a bare test can collect the value.
            found.observeForever { response = it }
            val until = System.currentTimeMillis() + 15000
            while (response == null && System.currentTimeMillis() < until) {
                Thread.sleep(50)
                // Idling delivers on the main thread a value that was posted from the network
                // thread.
                shadowOf(Looper.getMainLooper()).idle()
            }

            // A timeout leaves response null, so this fails with a null code rather than hanging.
            assertEquals(CommsConstants.ApiResponseCodes.SUCCESS, response?.responseCode)
            // Only the vehicle named "Truck 2" in the company's data matches the text "xt42".
            @Suppress("UNCHECKED_CAST")
            assertEquals(listOf("Truck 2"), (response?.responseObject as List<Vehicle>).map { it.name })
        }
    }
}
