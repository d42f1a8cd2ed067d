/*
 * Robolectric tests for reading vehicle types. Without a GLOBAL_VEHICLE_TYPES config row, the
 * parser uses its own table; once such a row is stored in CommonDatabase, only the row's JSON is
 * used. A GLOBAL_VEHICLE_TYPE row sets the current vehicle type. The database singleton is closed
 * and destroyed after each test, so the next test starts without the rows stored here.
 */
package com.galritro.apac.common.vehicle

import android.content.Context
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.COMMON
import com.galritro.apac.common.device.ENV_PRODUCTION
import com.galritro.apac.common.device.GLOBAL_VEHICLE_TYPE
import com.galritro.apac.common.device.GLOBAL_VEHICLE_TYPES
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VehicleTypesParserTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        CommonDatabase.get(context).close()
        CommonDatabase.destroyInstance()
    }

    @Test
    fun readsTheVehicleTypesOfTheConfigElseItsOwnTable() {
        // With no config row stored, the parser's own table gives the B Triple truck a limit of
        // 90.
        assertEquals(90, VehicleTypesParser(context).findVehicleByName(VehicleType.TYPE_TRUCK, "B Triple").speedLimit)

        // Shows type conversion: speedLimit comes as the string "80" and is read as the int 80,
        // and the whole number 17 in axleGroupWeights becomes 17f.
        CommonDatabase.get(context).configDao().add(Config(ENV_PRODUCTION, COMMON, GLOBAL_VEHICLE_TYPES,
            """{"Truck": [{"name": "Tanker", "abbr": "TK", "id": 41, "axles": [5, 6], "tmc": 2, "speedLimit": "80", "totalMass": 42.5, "axleGroupWeights": [6.5, 17, 17]}], "Bus": []}"""))
        val parser = VehicleTypesParser(context)

        assertEquals(setOf("Truck", "Bus"), parser.categories.toSet())
        val tanker = parser.findVehicleById(VehicleType.TYPE_TRUCK, 41)
        assertEquals(listOf("Truck", "Tanker", "TK", 2, 80, 42.5f), listOf(tanker.category, tanker.name, tanker.abbr, tanker.tmc, tanker.speedLimit, tanker.totalMass))
        assertEquals(listOf(5, 6), tanker.axles.toList())
        assertEquals(listOf(6.5f, 17f, 17f), tanker.axleGroupWeights.toList())
        // Once the config lists vehicle types, the parser's own table is no longer used, so B
        // Triple is absent.
        assertNull(parser.findVehicleByName(VehicleType.TYPE_TRUCK, "B Triple"))
    }

    @Test
    fun theCurrentVehicleTypeIsTheOneOfItsOwnConfig() {
        CommonDatabase.get(context).configDao().add(Config(ENV_PRODUCTION, COMMON, GLOBAL_VEHICLE_TYPE,
            """{"category": "Truck", "name": "B Triple", "abbr": "B Triple", "id": 7, "speedLimit": "90"}"""))

        val current = VehicleType.getCurrentVehicleType(context)

        // The label joins category and name with " - ", and the speed limit string "90" is read as
        // 90.
        assertEquals(listOf(7, "Truck - B Triple", 90), listOf(current.id, current.label, current.speedLimit))
    }
}
