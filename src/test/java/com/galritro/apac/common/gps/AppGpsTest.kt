/*
 * Sends position and movement broadcasts as the tracking app does. It checks that AppGps keeps the
 * fix as the current one and marks tracking as on, that a registered GpsNotify gets the movement,
 * and that a SpeedController gets the fix and reports the over speed. A second test sets the SIM
 * country to the US and checks that GpsData's text shows the speed in mph.
 */
package com.galritro.apac.common.gps

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.TelephonyManager
import com.galritro.apac.common.speed.SpeedChangeListener
import com.galritro.apac.common.speed.SpeedController
import com.galritro.apac.common.speed.SpeedEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppGpsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun trackingBroadcastsReachAppGpsAndItsCallbacksAndSpeedAssistSeesTheOverSpeed() {
        val appGps = AppGps(context)
        val overSpeeds = mutableListOf<SpeedEvent>()
        // Limit 60 and offset 5, as the comment below reads them; the listener records only
        // over-speed events.
        val speedAssist = SpeedController(60f, 5f, 10000, object : SpeedChangeListener {
            override fun onOverSpeed(event: SpeedEvent) { overSpeeds.add(event) }
            override fun onOverSpeedTimeExceed(event: SpeedEvent) {}
            override fun onSpeedUnderLimit(event: SpeedEvent) {}
            override fun onSpeedUnavailable() {}
        }, "test")
        val movements = mutableListOf<MovementData>()
        // The SpeedController is registered as a callback like the GpsNotify, so the same
        // broadcasts feed both.
        appGps.registerCallback(speedAssist)
        appGps.registerCallback(object : GpsNotify {
            override fun onGPS(gpsData: GpsData) {}
            override fun onMovement(movementData: MovementData) { movements.add(movementData) }
        })

        // As the tracking app sends them: 25 m/s is 90 km/h, over 60 plus the offset of 5.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.86; longitude = 151.2; speed = 25f; time = System.currentTimeMillis()
        }
        val gps = GpsData(location, 8, 1f).apply { source = GpsData.SOURCE_TRACKING }
        context.sendBroadcast(Intent("com.galritro.gps.action.POSITION_UPDATE").putExtra(GpsData.EXTRA_GALRITRO_GPS_DATA, gps))
        val moving = MovementData().apply { setVehicleStateMoving() }
        context.sendBroadcast(Intent("com.galritro.gps.action.MOVEMENT_UPDATE").putExtra(MovementData.EXTRA_TN_MOVEMENT_DATA, moving))
        // Broadcasts are delivered on the main looper; idling it runs the receivers before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()

        // The latest fix is read statically through AppGps.currentGps, not through the instance.
        assertSame(location, AppGps.currentGps().location)
        assertTrue(appGps.trackingEnabled)
        assertEquals(MovementData.VehicleState.MOVING, movements.single().currentState)
        // 90 km/h is above 65, the limit plus its offset, hence OVER_OFFSET_SPEED.
        assertEquals(SpeedController.Status.OVER_OFFSET_SPEED, speedAssist.status)
        // The event carries km/h: 25 m/s × 3.6 = 90.
        assertEquals(90f, overSpeeds.single().speed, 0.01f)
        appGps.destroy()
    }

    @Test
    fun inTheUsTheSpeedShowsInMph() {
        // Only the SIM country is set, and that alone switches the units.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setSimCountryIso("us")
        val gps = GpsData(Location(LocationManager.GPS_PROVIDER).apply { speed = 25f }, 8, 1f)

        // 25 m/s is 90 km/h, or about 55.92 mph, shown with one decimal as 55.9. The full text is
        // passed as the failure message.
        assertTrue(gps.toString(context), gps.toString(context).contains(": 55.9 mph\n"))
    }
}
