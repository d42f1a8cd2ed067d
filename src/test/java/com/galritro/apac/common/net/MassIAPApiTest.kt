/*
 * Calls MassIAPApi, built by TNNetworkServiceGenerator for the production AU next-gen endpoint,
 * against a BackOffice server. The server runs on the sample data plus two added sections: the
 * devices of vehicle 41 and the stats of its device. The company key is taken from that same data,
 * so a call is accepted only with that key.
 */
package com.galritro.apac.common.net

import backoffice.BackOffice
import com.galritro.apac.common.settings.EndPoints
import com.google.gson.JsonParser
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MassIAPApiTest {

    @Test
    fun aVehiclesDevicesAndADevicesStatsComeFromTheBackOfficesDataWithTheCompanysKey() {
        val data = BackOffice.read(Paths.get("stubs/backoffice/sample-data.json"))
        // Vehicle 41 gets a single device, IAP-41; no other vehicle is given any devices.
        data.add("vehicleDevices", JsonParser.parseString("""{"41": {"devices": [{"id": "IAP-41"}]}}"""))
        // IAP-41 gets one stats entry, which the second call below must return as it was stored.
        data.add("deviceStats", JsonParser.parseString("""{"IAP-41": [{"axleGroup": 1, "mass": 6.5}]}"""))
        // The key the server checks against is the company key in the data it serves.
        val key = data.getAsJsonObject("company").get("key").asString
        BackOffice.start(data).use {
            val api = TNNetworkServiceGenerator.createService(MassIAPApi::class.java, EndPoints.getNextGenEndPoint("production", "AU"))

            assertEquals(200, api.getVehicleDevices("41", key).execute().code())
            // The body is compared in its compact form, without spaces, because of how its
            // toString renders it.
            assertEquals("""[{"axleGroup":1,"mass":6.5}]""", api.getStats("IAP-41", key).execute().body().toString())
            // Vehicle 42 has no devices, which gives 404; a wrong key gives 401 even for a known
            // device.
            assertEquals(listOf(404, 401), listOf(api.getVehicleDevices("42", key).execute().code(), api.getStats("IAP-41", "other").execute().code()))
        }
    }
}
