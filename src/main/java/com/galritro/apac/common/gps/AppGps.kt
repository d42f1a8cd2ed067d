/*
 * Picks one of two GPS sources and forwards their data to every registered GpsNotify. If the
 * external tracking app is installed, it launches that app and takes fixes from GPSListener;
 * otherwise, when internalGpsEnabled is true, it uses the device LocationManager plus NMEA
 * sentences and publishes a sample once a second. A watchdog drops back to the device GPS when
 * tracking fixes stop arriving for more than five seconds. A package broadcast receiver switches
 * modes when the tracking app is added or removed. The last location is kept in companion fields
 * shared by all instances, and destroy() undoes every registration made in init.
 */
package com.galritro.apac.common.gps

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import android.os.Handler

import androidx.core.content.ContextCompat

import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.location.GPSListener
import com.galritro.apac.common.location.LocationUpdateCallback
import com.galritro.apac.common.location.MovementListener
import com.galritro.apac.common.location.MovementUpdateCallback

import java.lang.reflect.Method

import timber.log.Timber

class AppGps @JvmOverloads constructor(
  private val ctx: Context,
  private val internalGpsEnabled: Boolean = true
) : LocationListener {

  /**
   * ArrayList keeps duplicates, so a callback registered twice is notified twice, and each remove
   * drops only one occurrence.
   */
  private val gpsCallbacks = ArrayList<GpsNotify>()

  //region GPS DATA
  var lastNumSat = 0
  var lastMovementData: MovementData? = null
  private var locationManager: LocationManager

  val UPDATE_TIME_INTERVAL = ONE_SECOND

  // 5 secs is thresold we use for GPS timeout
  val TRACKING_TIMEOUT = FIVE_SECONDS
  /**
   * 5000 − 1000 = 4000 ms between watchdog checks.
   */
  val TRACKING_TIMEOUT_CHECK_INTERVAL = TRACKING_TIMEOUT - 1 * ONE_SECOND
  var trackingEnabled = false
  /**
   * Stays −1 until the first fix; startTracking resets it to now so the watchdog measures from
   * launch.
   */
  var lastGpsReceivedAt = -1L
  var lastMovementReceivedAt = -1L
  var lastHdop = GpsData.HDOP_INVALID
  private var standaloneLocationSender: Runnable? = null

  private val gpsListener: GPSListener
  private val movementListener: MovementListener
  /**
   * Typed Any because it holds an OnNmeaMessageListener on API 24+ and a GpsStatus.NmeaListener
   * below that; stopLocationManager casts it to match.
   */
  var nmeaListener: Any? = null
  //endregion

  fun registerCallback(gpsNotify: GpsNotify) {
    gpsCallbacks.add(gpsNotify)
  }

  fun unRegisterCallback(gpsNotify: GpsNotify) {
    gpsCallbacks.remove(gpsNotify)
  }

  /**
   * Handler() binds to the Looper of the constructing thread, so the object must be created on a
   * thread that has one.
   */
  var handler: Handler = Handler()

  private val checkRunnable = Runnable {
    checkTrackingTimeout()
  }

  /**
   * Retried every five seconds until the fine location permission is granted.
   */
  private val permissionsRunnable = Runnable {
    startLocationManager()
  }

  private val packageInstallListener: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // For a "package:<name>" data URI this yields just the package name; all other packages are
      // ignored.
      val packageName = intent?.data?.encodedSchemeSpecificPart
      if (packageName == "com.galritro.apac.tracking") {
        if (intent?.action == Intent.ACTION_PACKAGE_ADDED) {
          Timber.d("TRACKING JUST GOT INSTALLED")
          startTracking()
        } else if (intent?.action == Intent.ACTION_PACKAGE_REMOVED) {
          // Use internal GPS
          if (internalGpsEnabled) {
            Timber.d("TRACKING JUST GOT UNINSTALLED")
            startStandalone()
          }
        }
      }

    }
  }

  init {
    locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    gpsListener = GPSListener(ctx)
    gpsListener.callback = object : LocationUpdateCallback {
      override fun locationUpdated(gpsData: GpsData?) {
        // Timestamps are updated before the null check, so even an empty update keeps the watchdog
        // from timing out.
        lastGpsReceivedAt = System.currentTimeMillis()
        lastNMEATime = System.currentTimeMillis()

        if (gpsData != null) {
          lastGPSLocation = gpsData
          // A tracking fix that arrives while in standalone mode switches back to tracking.
          if (gpsData.source == "SOURCE_TRACKING" && !trackingEnabled) {
            Timber.d("RECEIVED GPS FROM TRACKING (WHILE USING STANDALONE)")
            startTracking()
          }

          fireGPSCallbacks(gpsData)
        }
      }
    }

    movementListener = MovementListener(ctx)
    movementListener.callback = object : MovementUpdateCallback {
      override fun movementUpdated(movementData: MovementData?) {
        lastMovementReceivedAt = System.currentTimeMillis()

        if (movementData != null) {
          lastMovementData = movementData
          fireMovementCallbacks(movementData)
        }
      }
    }

    // Initial mode: tracking if installed, else standalone if allowed, else no source at all.
    val utils = Utils(ctx)
    if (utils.isApplicationInstalled("com.galritro.apac.tracking")) {
      Timber.d("TRACKING IS INSTALLED")
      startTracking()
    } else if (internalGpsEnabled) {
      Timber.d("TRACKING IS NOT INSTALLED")
      startStandalone()
    }

    val filter = IntentFilter()
    filter.addAction(Intent.ACTION_PACKAGE_ADDED)
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
    filter.addDataScheme("package")
    try {
      // A failed registration is only printed, and install or removal events are then not
      // followed.
      ctx.registerReceiver(packageInstallListener, filter)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun fireGPSCallbacks(gpsData: GpsData) {
    gpsCallbacks.forEach { callback -> callback.onGPS(gpsData) }
  }

  private fun fireMovementCallbacks(movementData: MovementData) {
    gpsCallbacks.forEach { callback -> callback.onMovement(movementData) }
  }

  private fun startStandalone() {
    Timber.d("STARTING STANDALONE")
    trackingEnabled = false
    // Stops the watchdog so it cannot call startStandalone again.
    handler.removeCallbacks(checkRunnable)
    startLocationManager()
  }

  private fun startTracking() {
    // The start is delayed 2000 ms when running inside the shell package and happens at once
    // otherwise.
    val delay: Long = if (ctx.packageName == "com.galritro.apac.shell") 2000 else 0

    Handler().postDelayed(object : Runnable {
      override fun run() {
        Timber.d("STARTING TRACKING SERVICE")
        stopLocationManager()
        lastGpsReceivedAt = System.currentTimeMillis()
        // When this code runs inside the tracking app itself, it does not launch its own activity.
        if (ctx.packageName != "com.galritro.apac.tracking") {
          ctx.startActivity(
              Intent().apply {
                component = ComponentName(
                    "com.galritro.apac.tracking",
                    "com.galritro.apac.tracking.TrackingActivity"
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("EXTERNAL_APP", true)
              }
          )
        }

        trackingEnabled = true

        scheduleTrackingCheck() // If TRACKING so start normal checking

      }
    }, delay)
  }

  private fun scheduleTrackingCheck() {
    handler.postDelayed(checkRunnable, TRACKING_TIMEOUT_CHECK_INTERVAL)
  }

  /**
   * The check chain ends once tracking is off. Example: last fix at t=0, check at 4000 finds 4000
   * ≤ 5000 and reschedules, check at 8000 finds 8000 > 5000 and switches to standalone.
   */
  private fun checkTrackingTimeout() {
    if (trackingEnabled && internalGpsEnabled) {
      val now = System.currentTimeMillis()
      if (now - lastGpsReceivedAt > TRACKING_TIMEOUT) {
        Timber.d("TRACKING GPS TIMED OUT! STARTING STANDALONE")
        startStandalone()
      } else {
        scheduleTrackingCheck()
      }
    }
  }
  @SuppressLint("MissingPermission")
  private fun stopLocationManager() {
    // Unregisters in the same way the listener was registered: directly on API 24+, by reflection
    // below; a reflection failure is logged and ignored.
    locationManager.removeUpdates(this)
    if (nmeaListener != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        locationManager.removeNmeaListener(nmeaListener as OnNmeaMessageListener)
      } else {
        try {
          val m: Method = LocationManager::class.java.getMethod(
              "removeNmeaListener", GpsStatus.NmeaListener::class.java
          )
          m.invoke(locationManager, nmeaListener)
        } catch (e: java.lang.Exception) {
          e.printStackTrace()
          Timber.e("Cannot remove NMEA Listener from reflection!" + e.message)
        }
      }
    }

    // Cancels the one-second sender loop and any pending permission retry.
    handler.removeCallbacks(standaloneLocationSender)
    handler.removeCallbacks(permissionsRunnable)
  }
  @SuppressLint("MissingPermission")
  private fun startLocationManager() {

    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // Created once and reused, so removeCallbacks can find the same Runnable instance.
      if (standaloneLocationSender == null) {
        standaloneLocationSender = object : Runnable {
          override fun run() {
            // NOTE: Just in case, we also do another check here before firing this
            if (!trackingEnabled) {
              sendLocation()
              handler.postDelayed(this, ONE_SECOND)
            }
          }
        }
      }

      // Clearing earlier registrations first keeps repeated calls from stacking GPS listeners or
      // parallel sender loops.
      stopLocationManager()
      // GPS
      locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          UPDATE_TIME_INTERVAL,
          0f,
          this
      )

      // NMEA
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // call new method for OnNmeaMessageListener
        // The two listener types take their arguments in opposite order, and both forward them as
        // (timestamp, nmea).
        nmeaListener = OnNmeaMessageListener { nmea, timestamp ->
          proccessNMEA(
              timestamp,
              nmea
          )
        }
        locationManager.addNmeaListener(nmeaListener as OnNmeaMessageListener)
      } else { // use reflection to call addNmeaListener method
        nmeaListener = GpsStatus.NmeaListener { timestamp, nmea ->
          proccessNMEA(
              timestamp,
              nmea
          )
        }
        try {
          val m: Method = LocationManager::class.java.getMethod(
              "addNmeaListener", GpsStatus.NmeaListener::class.java
          )
          m.invoke(locationManager, nmeaListener)
        } catch (e: java.lang.Exception) {
          e.printStackTrace()
          Timber.e("Cannot add NMEA Listener from reflection!" + e.message)
        }
      }

      // The first publish happens after one second, and the Runnable then reposts itself.
      handler.postDelayed(standaloneLocationSender, ONE_SECOND)
    } else {
      Timber.i(">>>> LOCATION PERMISSIONS NOT GRANTED YET WILL CHECK IN 5 SECONDS <<<<")
      handler.postDelayed(permissionsRunnable, FIVE_SECONDS)
    }
  }


  /**
   * Republishes the stored fix with freshly computed validity, so callbacks get a steady 1 Hz
   * stream even without new fixes.
   */
  private fun sendLocation() {
    val gpsData = currentGps()
    fireGPSCallbacks(gpsData)
  }

  /**
   * Only GGA sentences change satellites and HDOP, because parseNMEA returns null for others and
   * the previous values stay. Every sentence refreshes lastNMEATime, which currentGps compares
   * with the wall clock.
   */
  private fun proccessNMEA(timestamp: Long, nmea: String?) {
    nmea?.let { parseNMEA(it) }?.let {
      lastNumSat = it.first
      lastHdop = it.second
    }
    lastNMEATime = timestamp
  }

  /**
   * Only stores the fix with the latest satellite count and HDOP; the sender loop delivers it to
   * callbacks.
   */
  override fun onLocationChanged(location: Location?) {
    lastGPSLocation = GpsData(location, lastNumSat, lastHdop)
  }

  /**
   * Provider status changes are not acted on.
   */
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

  }

  override fun onProviderEnabled(provider: String?) {

  }

  override fun onProviderDisabled(provider: String?) {

  }

  /**
   * Reads DISTANCE in meters from the first row of the tracking app's provider and divides by
   * 1000, so 12345 becomes 12.345 km. The result is 0.0 when the app is absent, the cursor is null
   * or it has no rows.
   */
  fun getOdo(): Double {
    // Odometer in meters, converted to KM before returning
    var odo = 0.0

    // Get from TRACKING is installed
    val installed = Utils(ctx).isApplicationInstalled("com.galritro.apac.tracking")

    if (installed) {
      Timber.d("TRACKING is installed, Getting odo via content provider")

      // Get DATA from content provide
      val cursor: Cursor? = ctx.contentResolver.query(OdometerData.CONTENT_URI, null, null, null, null)
      if (cursor != null && cursor.moveToNext()) {
        odo = cursor.getLong(cursor.getColumnIndex("DISTANCE")).toDouble() // Get in meters

      }
      cursor?.close()
    } else {
      Timber.d("TRACKING is NOT installed, unable to get odo")
    }

    // Convert to KM
    odo /= 1000

    return odo
  }

  /**
   * Formats the kilometre value with GpsData.twoDecimalDigitFormat.
   */
  fun getOdoString(): String {
    return GpsData.twoDecimalDigitFormat.format(getOdo())
  }

  /**
   * Stops both listeners, the watchdog, the device GPS and the receiver; an unregister failure is
   * printed and ignored. Registered callbacks are not cleared.
   */
  fun destroy() {
    gpsListener.destroy()
    movementListener.destroy()
    handler.removeCallbacks(checkRunnable)
    stopLocationManager()
    try {
      ctx.unregisterReceiver(packageInstallListener)
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  companion object {

    /**
     * Process-wide state written by GPSListener updates, onLocationChanged and proccessNMEA, and
     * read through currentGps().
     */
    var lastGPSLocation: GpsData? = null
    var lastNMEATime = -1L

    @JvmStatic
    fun currentGps(): GpsData {
      var locationData = lastGPSLocation
      if (locationData == null) {
        locationData = GpsData(null, 0, 99f)
      }
      val location = locationData.location
      if (location != null) {
        locationData.setIsValid(location.time.isGpsValidAge() && lastNMEATime.isGpsValidAge())
      }
      return locationData
    }
  }
}
