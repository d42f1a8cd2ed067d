package com.galritro.apac.common.device

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager

import au.net.welnorix.cbor.model.MapItem
import au.net.welnorix.cbor.model.SimpleItem

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.gps.GpsData
import com.galritro.apac.common.ivu.IVUMessage
import com.galritro.apac.common.region.REGION_AU
import com.galritro.apac.common.region.REGION_MX
import com.galritro.apac.common.region.REGION_UK
import com.galritro.apac.common.region.REGION_US
import com.galritro.apac.common.ulmopro.UlmoUtils
import com.galritro.apac.common.vehicle.Vehicle
import com.galritro.apac.common.vehicle.VehicleType
import com.galritro.apac.common.vehicle.VehicleTypesParser

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Request code handed back to the permission result callback.
 */
const val REQUEST_PERMISSIONS = 0

/**
 * Function to send messages to Shell about IVU.
 *
 * @param ctx: The application context.
 * @param message: The IVUMessage data model class.
 */
fun sendIVUCommand(ctx: Context, message: IVUMessage) {
    // Both branches send the message as a JSON string under the same extra key; only the action
    // and delivery differ.
    if (!UlmoUtils.isRunningOnUlmoPro(ctx)) {
        val ivuIntent = Intent("com.galritro.ivu.action.SEND_MSG").apply {
            putExtra("ivu.request.extra", message.toJson().toString())
        }

        startServiceNow(ctx, ivuIntent, SHELL_APP_PACKAGE)
    } else {
        Timber.d("Sending IVU request for Ulmo Pro")

        // On Ulmo Pro the intent uses the older action, sets no package, and is started with plain
        // startService.
        val ivuIntent = Intent("welnorix.AF.Android.ivu.action.SEND_MSG").apply {
            putExtra("ivu.request.extra", message.toJson().toString())
        }

        ctx.startService(ivuIntent)
    }
}

/**
 * Starts a service immediately and also starts a foreground service for API that's oreo and above.
 *
 * @param ctx The application context.
 * @param intent The service intent to start.
 */
fun startServiceNow(ctx: Context, intent: Intent) {
    startServiceNow(ctx, intent, ctx.packageName)
}

/**
 * Starts a service immediately and also starts a foreground service for API that's oreo and above.
 *
 * @param ctx The application context.
 * @param intent The service intent to start.
 * @param targetPackage The package the intent is restricted to.
 */
fun startServiceNow(ctx: Context, intent: Intent, targetPackage: String = ctx.packageName) {
    // Setting the package makes the intent explicit. On O and later the started service must call
    // startForeground soon after, or the system stops it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        intent.setPackage(targetPackage)
        ctx.startForegroundService(intent)
    } else {
        intent.setPackage(targetPackage)
        ctx.startService(intent)
    }
}

/**
 * Starts a service immediately and does the above startServiceNow method for new apps and will
 * have ULMO handlers for old apps.
 *
 * @param context The application context.
 * @param newAppAction The new app service action to start.
 * @param oldAppAction The old app service action to start (will be used for ULMO apps).
 */
@JvmOverloads
fun checkAndStartServiceNow(context: Context, newAppAction :String, oldAppAction :String, targetPackage: String = context.packageName) {
    val isRunningOnUlmoPro = UlmoUtils.isRunningOnUlmoPro(context)
    // The action is picked once here, and the branch below repeats the same Ulmo Pro check.
    val intent = if (isRunningOnUlmoPro) Intent(oldAppAction) else Intent(newAppAction)

    if (isRunningOnUlmoPro) {
        context.startService(intent)
    } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setPackage(targetPackage)
            context.startForegroundService(intent)
        } else {
            intent.setPackage(targetPackage)
            context.startService(intent)
        }
    }
}

/**
 * Checks if the device supports a camera. If so, true is returned, otherwise false.
 */
fun isCameraSupported(): Boolean {
    val camera: Camera?
    try {
        // Camera.open() returns null when there is no back-facing camera. Releasing it at once
        // keeps the camera free for other apps.
        camera = Camera.open()
        camera?.release()
    }
    catch (e: Exception) {
        Timber.e("Error checking for camera support")
        // This also returns false when the camera exists but cannot be opened, for example while
        // another app holds it.
        return false
    }
    return camera != null
}

/**
 * Returns the app icon/logo drawable given a package name.
 *
 * @param context The application context.
 * @param packageName The package name of the app to find.
 * @return Logo or Icon in Drawable, if both fails, then a default icon.
 */
fun getAppIcon(context: Context, packageName: String): Drawable {
    // Return a default icon if package name is empty
    if (packageName.isBlank()) return context.resources.getDrawable(R.drawable.ic_block)

    // Whitespace-only names were already handled above. This tries the logo, then the icon, then
    // falls back to ic_block.
    return try {
        // Try to get application logo first
        context.packageManager.getApplicationLogo(packageName)
    } catch (e: Exception) {
        try {
            // If logo retrieval fails, try to get application icon
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: Exception) {
            // If both attempts fail, return a default icon
            context.resources.getDrawable(R.drawable.ic_block)
        }
    }
}

/**
 * Gets if device admin is enabled or not. This can be found on any app.
 *
 * @param context The application context.
 * @return true if enabled, and false otherwise.
 */
fun getDeviceAdminStatus(context: Context): Boolean {
    return try {
        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Matches by substring of the component string, so any admin component in the shell
        // package counts.
        val packageItemInfos = devicePolicyManager.activeAdmins?.filter { componentName ->
            componentName.toString().contains("com.galritro.apac.shell")
        }

        // A null activeAdmins throws here and is caught, so the result is false.
        packageItemInfos!!.isNotEmpty()
    } catch (e: Exception) {
        false
    }
}

/**
 * Device and settings answers for the app, read from the common database's configs table (see
 * ConfigConstants) and from the device itself. The context is used only when a member is called,
 * so an Activity can build one in a property initialiser, before onCreate.
 */
class Utils(val context: Context) {

    /**
     * Photo sizes a service can ask for in its "image.size" config, by name.
     */
    enum class IMAGE_SIZE {
        SMALL,
        MEDIUM,
        LARGE,
        XLARGE
    }

    companion object {
        /**
         * Lower-case model names, as deviceModel() gives them, of the devices the Ulmo Pro apps
         * run on.
         */
        const val MODEL_MITAC_RUGGED = "mitac rugged"
        const val MODEL_MITAC = "mitac"

        /**
         * Name of the file whose presence marks the first install, before the device is set up.
         */
        const val FIRST_INSTALL_FLAG = "first.install"

        /**
         * The default JPEG quality of photos when a service sets no "image.quality".
         */
        const val DEFAULT_IMAGE_QUALITY = 80

        /**
         * True on the devices where the Shell is installed as the device owner: those models.
         */
        fun isShellDefaultOwner(): Boolean {
            return Build.MODEL.lowercase(Locale.ROOT).contains(MODEL_MITAC)
        }

        /**
         * A random id in the upper-case form of the device ids, for a device that has none.
         */
        fun getRandomId(): String {
            return UUID.randomUUID().toString().uppercase(Locale.ROOT)
        }

        /**
         * The lower-case region of the device ("au", "us", "uk" or "mx"), as TNUserManager keeps it
         * once detected, which decides units such as mph for "us" and "uk".
         */
        fun getUserCountry(context: Context): String {
            return TNUserManager.getRegion(context).lowercase(Locale.ROOT)
        }

        /**
         * The message for a refused login. The server sends maxAttempts and failedAttempts with a
         * 401; both are 0 when it does not count attempts.
         */
        fun getUserLoginErrorMsg(context: Context, maxAttempts: Int, failedAttempts: Int): String {
            val message = context.getString(R.string.invalid_credentials_msg)
            if (maxAttempts <= 0) {
                return message
            }
            val attemptsLeft = maxAttempts - failedAttempts
            return if (attemptsLeft > 0) {
                message + "\n\n" + context.getString(R.string.login_attempts_left_msg, attemptsLeft)
            } else {
                context.getString(R.string.account_locked_msg)
            }
        }

        /**
         * The vehicle as lists show it: "name (registration)", or just one of them when the other
         * is empty or both are the same.
         */
        fun getVehicleDisplayText(vehicle: Vehicle): String {
            return when {
                vehicle.registration.isEmpty() -> vehicle.name
                vehicle.name.isEmpty() || vehicle.name == vehicle.registration -> vehicle.registration
                else -> "${vehicle.name} (${vehicle.registration})"
            }
        }

        /**
         * The country name of a region code; an unknown code is shown as it is.
         */
        fun getRegionDisplayTxt(region: String): String {
            return when (region) {
                REGION_AU -> "Australia"
                REGION_US -> "United States"
                REGION_UK -> "United Kingdom"
                REGION_MX -> "Mexico"
                else -> region
            }
        }
    }

    private var textToSpeech: TextToSpeech? = null

    /**
     * Formats and parses the date-times sent to the back office, ISO 8601 with the offset, for
     * example 2019-03-06T15:22:00+11:00. A new formatter each time, as SimpleDateFormat is not
     * thread-safe.
     */
    val dateTimeFormatter: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    val isCameraSupported: Boolean
        get() = com.galritro.apac.common.device.isCameraSupported()

    /**
     * The global config (no company, no user) of the current environment.
     */
    private fun config(scope: String, key: String): String? {
        return CommonDatabase.get(context).configDao().findConfig(environment(), scope, key)?.value
    }

    /**
     * The back-office environment (ENV_PRODUCTION, ENV_STAGING, ENV_TEST or ENV_QA). It is the
     * COMMON "environment" config stored for ENV_ALL, as the environment selector writes it; on an
     * Ulmo Pro without one, the app manager's; else production.
     */
    fun environment(): String {
        return CommonDatabase.get(context).configDao().findConfig(ENV_ALL, COMMON, ENVIRONMENT)?.value
            ?: (if (UlmoUtils.isRunningOnUlmoPro(context)) UlmoUtils.getEnv(context) else null)
            ?: ENV_PRODUCTION
    }

    fun firstInstallFlagExists(): Boolean {
        return File(context.filesDir, FIRST_INSTALL_FLAG).exists()
    }

    /**
     * The id the back office knows the device by: the "device.imei" config when set, else the
     * device's own. Above Android P an app can't read the IMEI, so that is the upper-case
     * ANDROID_ID; below it the IMEI, which throws a SecurityException without READ_PHONE_STATE.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun deviceImei(): String? {
        config(COMMON, DEVICE_IMEI)?.let { return it }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.uppercase(Locale.ROOT)
        }
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephonyManager.imei else telephonyManager.deviceId
    }

    fun deviceId(): String? = config(COMMON, DEVICE_ID)

    /**
     * Build.MODEL in lower case, for example "tc55".
     */
    fun deviceModel(): String = Build.MODEL.lowercase(Locale.ROOT)

    /**
     * The app's label, for example "SmartJobs"; its lower case starts the app's routing keys.
     */
    fun applicationName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    fun applicationPackage(): String = context.packageName

    /**
     * The company's API key, sent as the token of back-office calls.
     */
    fun companyKey(): String? = config(COMMON, COMPANY_KEY)

    /**
     * The company's slug; messages for the company carry it in their routing key.
     */
    fun companySlug(): String? = config(COMMON, COMPANY_SLUG)

    fun vehicleId(): String? = config(COMMON, VEHICLE_ID)

    fun vehicleName(): String? = config(COMMON, VEHICLE_NAME)

    fun vehicleRegistration(): String? = config(COMMON, VEHICLE_REGISTRATION)

    fun vehicleState(): String? = config(COMMON, VEHICLE_STATE)

    /**
     * Takes the vehicle the logged-in driver selected (TNUserManager, shared by the apps) as this
     * app's vehicle: its id, name, registration and state become the vehicle configs. Nothing
     * changes while no vehicle is selected.
     */
    fun setVehicleIfSetByUser() {
        val vehicle = TNUserManager.getSelectedVehicle(context) ?: return
        val configDao = CommonDatabase.get(context).configDao()
        val env = environment()
        val now = DateTime.now().toString()
        for ((key, value) in listOf(VEHICLE_ID to vehicle.id.toString(), VEHICLE_NAME to vehicle.name,
                VEHICLE_REGISTRATION to vehicle.registration, VEHICLE_STATE to vehicle.registrationState)) {
            configDao.delete(env, COMMON, key)
            configDao.add(Config(environment = env, scope = COMMON, key = key, value = value, createdAt = now, source = SOURCE_USER))
        }
    }

    /**
     * The vehicle types by category, from the "vehicle.types" config, else the built-in table.
     */
    @Throws(JSONException::class)
    fun vehicleTypes(): JSONObject {
        return JSONObject(config(COMMON, GLOBAL_VEHICLE_TYPES) ?: VehicleTypesParser.DEFAULT_VEHICLE_TYPES)
    }

    /**
     * The current vehicle type, from the "VehicleTypeSettings" config, else none (id -1).
     */
    @Throws(JSONException::class)
    fun vehicleType(): JSONObject {
        return JSONObject(config(COMMON, GLOBAL_VEHICLE_TYPE) ?: VehicleType.DEFAULT_VEHICLETYPE_JSON)
    }

    /**
     * The photo size the service (scope) configures, SMALL when it sets none.
     */
    fun imageSize(scope: String): IMAGE_SIZE {
        return config(scope, PHOTO_IMAGE_SIZE)?.let { IMAGE_SIZE.valueOf(it) } ?: IMAGE_SIZE.SMALL
    }

    /**
     * The JPEG quality (0 to 100) of the service's (scope's) photos.
     */
    fun imageQuality(scope: String): Int {
        return config(scope, PHOTO_IMAGE_QUALITY)?.toInt() ?: DEFAULT_IMAGE_QUALITY
    }

    fun isApplicationInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Speaks the text, replacing anything still being spoken. The engine starts on the first
     * call and speaks once it is ready.
     */
    fun requestTextToSpeech(text: String) {
        val tts = textToSpeech
        if (tts != null) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
            return
        }
        textToSpeech = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
            } else {
                Timber.e("Text to speech unavailable: $status")
            }
        }
    }

    fun closeTextToSpeech() {
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
    }

    /**
     * The picker values for a date-time in the dateTimeFormatter form.
     */
    @Throws(ParseException::class)
    fun generateDateTimePickerValues(dateTime: String): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = dateTimeFormatter.parse(dateTime)!!
        return calendar
    }

    /**
     * The position as the back office reads it: GpsData.createLocationJSON plus the fix time in
     * epoch milliseconds ("At", null without a location) and "valid".
     */
    fun toJsonGps(gps: GpsData): JSONObject {
        val json = GpsData.createLocationJSON(gps)
        json.put("At", gps.location?.time ?: JSONObject.NULL)
        json.put("valid", gps.isValid)
        return json
    }

    /**
     * The same fields as toJsonGps, as a CBOR map.
     */
    fun toCborGps(gps: GpsData): MapItem {
        val json = toJsonGps(gps)
        val map = MapItem()
        for (key in json.keys()) {
            when (val value = json.get(key)) {
                is Boolean -> map.put(key, value)
                is Int -> map.put(key, value)
                is Long -> map.put(key, value)
                is Number -> map.put(key, value.toDouble())
                else -> map.put(key, SimpleItem.NULL)
            }
        }
        return map
    }

    /**
     * Ends the process and starts the app's launch activity again half a second later.
     */
    fun restartApp() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent)
        }
        Process.killProcess(Process.myPid())
    }
}
