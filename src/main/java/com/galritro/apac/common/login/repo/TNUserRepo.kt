/*
 * Wraps the app's remote calls for login, password change, vehicle lookup and device registration,
 * and also publishes driver events. Each network method builds a Retrofit service for the endpoint
 * chosen from env and region, then enqueues one asynchronous call. It returns a LiveData at once,
 * and that LiveData later receives a result posted from the callback. The login, password and
 * vehicle calls map HTTP outcomes onto ApiResponse codes in the same way, while registerDevice
 * reports a DeviceRegisterResult instead. Only registerDevice reads the env field, so that field
 * must be set before the call; sendEvent uses no service and hands a message to the CommonNotify
 * publisher.
 */
package com.galritro.apac.common.login.repo

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galritro.apac.common.authentication.DeviceService
import com.galritro.apac.common.authentication.UserAuthCredentials
import com.galritro.apac.common.authentication.UserPasswordCredentials
import com.galritro.apac.common.authentication.UserRemoteService
import com.galritro.apac.common.authentication.VehicleRemoteService
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.DeviceRegister
import com.galritro.apac.common.net.DeviceRegisterRepsonse
import com.galritro.apac.common.net.TNNetworkServiceGenerator
import com.galritro.apac.common.settings.EndPoints
import com.galritro.apac.common.user.User
import com.galritro.apac.common.vehicle.Vehicle

import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Keeps no state apart from env, and each call makes its own service, ApiResponse and LiveData, so
 * overlapping calls never share a result object.
 */
class TNUserRepo {

    /**
     * Result of registerDevice: on success message keeps its empty default, and on failure it
     * carries the error body text or the throwable's message.
     */
    data class DeviceRegisterResult(val message:String="", val success:Boolean)

    /**
     * Read only by registerDevice. The other methods take env as a parameter and ignore this
     * field, so assign it before registering a device.
     */
    var env:String = ""

    /**
     * Posts SUCCESS with the User as responseObject when a body arrives, and EMPTY_RESPONSE for a
     * 200 with no body. A 401 gives UNAUTHORIZED with the attempt counts, and a 409 whose error is
     * account_is_currently_logged gives CONFLICT with the server message. Transport failures and
     * every other status give COMMS_ERROR.
     */
    fun loginUser(username:String, password:String, env:String, region: String, deviceId:String?): LiveData<ApiResponse> {
        val data = MutableLiveData<ApiResponse>()

        val endpoint = EndPoints.getNextGenEndPoint(env, region)
        // A fresh service is built on each call, with deviceId passed to the generator; no token
        // is passed here, unlike in changeUserPassword.
        val service = TNNetworkServiceGenerator.createService(UserRemoteService::class.java, endpoint, deviceId = deviceId) as UserRemoteService
        val credentials = UserAuthCredentials(username, password, "vendor.example")
        val call = service.login(credentials)
        // Whichever callback runs fills in this single object and posts it; it starts with a null
        // code and a null object.
        val apiResponse = ApiResponse(null, null)
        call.enqueue(object : Callback<User> {
            override fun onFailure(call: Call<User>, t: Throwable) {
                Timber.e("Error - $t")
                apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                data.postValue(apiResponse)
            }

            override fun onResponse(call: Call<User>, response: Response<User>) {
                // body() is null for any non-2xx status, so the status checks below separate a
                // bodiless 200 from the error statuses.
                val responseInner = response.body()
                if (responseInner != null) {
                    Timber.i("User Returned: $responseInner")
                    Timber.d(responseInner.licenceState)
                    apiResponse.responseCode = CommsConstants.ApiResponseCodes.SUCCESS
                    apiResponse.responseObject = response.body()
                    data.postValue(apiResponse)
                } else {
                    if ( 200 == response.code()) {
                        Timber.e("no user was returned")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.EMPTY_RESPONSE
                        data.postValue(apiResponse)
                    } else if ( 401 == response.code()) {
                        Timber.e("no user was returned")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.UNAUTHORIZED
                        // The error body is parsed as JSON. Text that is not JSON falls back to an
                        // empty object, so both counts then read 0.
                        val responseReader = response.errorBody()!!.charStream()
                        val responseData = responseReader.readText()
                        val responseObject = try { JSONObject(responseData) } catch (e: JSONException) { JSONObject() }

                        // optInt returns 0 for a missing or non-numeric key; for example,
                        // {"failedAttempts":2,"maxAttempts":5} sets failedAttempts to 2 and
                        // maxAttempts to 5.
                        val attempts = responseObject.optInt(("failedAttempts"))
                        val maxAttempts = responseObject.optInt(("maxAttempts"))

                        apiResponse.failedAttempts = attempts
                        apiResponse.maxAttempts = maxAttempts
                        data.postValue(apiResponse)
                    } else if (409 == response.code()){
                        Timber.e("Conflict")
                        val responseReader = response.errorBody()!!.charStream()
                        val responseData = responseReader.readText()
                        val responseObject = try { JSONObject(responseData) } catch (e: JSONException) { JSONObject() }

                        val error = responseObject.optString("error")
                        // Only this error string maps to CONFLICT. A 409 with any other error, or
                        // with none, becomes COMMS_ERROR and the server message is not kept.
                        if ( "account_is_currently_logged" == error ) {
                            Timber.e("account is currently logged")
                            apiResponse.responseCode = CommsConstants.ApiResponseCodes.CONFLICT
                            // Takes the server's message field, or optString's default when that
                            // field is absent.
                            apiResponse.errorMessage = responseObject.optString("message")
                            data.postValue(apiResponse)
                        } else {
                            apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                            data.postValue(apiResponse)
                        }
                    } else {
                        Timber.e("Error Response Code: ${response.code()}")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                        data.postValue(apiResponse)
                    }
                }
            }
        })

        return data
    }

    /**
     * Same request flow and result mapping as loginUser, but it calls loginWithClearSessions and
     * has no 409 branch, so a conflict here is reported as COMMS_ERROR.
     */
    fun loginUserWithClearSessions(username:String, password:String, env:String, region: String, deviceId:String?): LiveData<ApiResponse> {
        val data = MutableLiveData<ApiResponse>()

        val endpoint = EndPoints.getNextGenEndPoint(env, region)
        val service = TNNetworkServiceGenerator.createService(UserRemoteService::class.java, endpoint, deviceId = deviceId) as UserRemoteService
        val credentials = UserAuthCredentials(username, password, "vendor.example")
        val call = service.loginWithClearSessions(credentials)
        val apiResponse = ApiResponse(null, null)
        call.enqueue(object : Callback<User> {
            override fun onFailure(call: Call<User>, t: Throwable) {
                Timber.e("Error - $t")
                apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                data.postValue(apiResponse)
            }

            override fun onResponse(call: Call<User>, response: Response<User>) {
                val responseInner = response.body()
                if (responseInner != null) {
                    Timber.i("User Returned: $responseInner")
                    Timber.d(responseInner.licenceState)
                    apiResponse.responseCode = CommsConstants.ApiResponseCodes.SUCCESS
                    apiResponse.responseObject = response.body()
                    data.postValue(apiResponse)
                } else {
                    if ( 200 == response.code()) {
                        Timber.e("no user was returned")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.EMPTY_RESPONSE
                        data.postValue(apiResponse)
                    } else if ( 401 == response.code()) {
                        Timber.e("no user was returned")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.UNAUTHORIZED
                        val responseReader = response.errorBody()!!.charStream()
                        val responseData = responseReader.readText()
                        val responseObject = try { JSONObject(responseData) } catch (e: JSONException) { JSONObject() }

                        val attempts = responseObject.optInt(("failedAttempts"))
                        val maxAttempts = responseObject.optInt(("maxAttempts"))

                        apiResponse.failedAttempts = attempts
                        apiResponse.maxAttempts = maxAttempts
                        data.postValue(apiResponse)
                    } else {
                        Timber.e("Error Response Code: ${response.code()}")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                        data.postValue(apiResponse)
                    }
                }
            }
        })

        return data
    }

    fun changeUserPassword(username:String, oldPassword: String, newPassword: String, token: String, env:String, region:String, deviceId:String?): LiveData<ApiResponse> {
        val data = MutableLiveData<ApiResponse>()
        val endpoint = EndPoints.getNextGenEndPoint(env, region)
        // The token goes to the service generator along with deviceId, so only this call is built
        // with it.
        val service = TNNetworkServiceGenerator.createService(UserRemoteService::class.java, endpoint, deviceId = deviceId, token = token) as UserRemoteService
        val credentials = UserPasswordCredentials(username, oldPassword, newPassword, "vendor.example")
        val call = service.changePassword(credentials)
        val apiResponse = ApiResponse(null, null)
        // On success the String body becomes responseObject. A 401 posts UNAUTHORIZED without
        // reading attempt counts from the error body.
        call.enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                Timber.e("Error - %s",t.toString())
                apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                data.postValue(apiResponse)
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                val responseInner = response.body()
                if (responseInner != null) {
                    Timber.d("User Returned: $responseInner")
                    apiResponse.responseCode = CommsConstants.ApiResponseCodes.SUCCESS
                    apiResponse.responseObject = response.body()
                    data.postValue(apiResponse)
                } else {
                    if ( 200 == response.code()) {
                        Timber.e("no user was returned")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.EMPTY_RESPONSE
                        data.postValue(apiResponse)
                    } else if ( 401 == response.code()) {
                        Timber.e("INVALID")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.UNAUTHORIZED
                        data.postValue(apiResponse)
                    } else {
                        Timber.e("Error Response Code: ${response.code()}")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                        data.postValue(apiResponse)
                    }
                }
            }
        })
        return data
    }

    /**
     * Searches for vehicles matching partialText, passing a fixed 20 and apiKey to the service.
     */
    fun lookupVehicles(partialText: String, apiKey: String, env:String, region: String, deviceId:String?): LiveData<ApiResponse> {
        val data = MutableLiveData<ApiResponse>()

        val endpoint = EndPoints.getNextGenEndPoint(env, region)
        val service = TNNetworkServiceGenerator.createService(VehicleRemoteService::class.java, endpoint, deviceId = deviceId) as VehicleRemoteService
        val call = service.lookupVehicles(partialText, 20, apiKey)
        val apiResponse = ApiResponse(null, null)
        call.enqueue(object : Callback<List<Vehicle>> {
            override fun onFailure(call: Call<List<Vehicle>>, t: Throwable) {
                Timber.e("Error - $t")
                apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                data.postValue(apiResponse)
            }

            override fun onResponse(call: Call<List<Vehicle>>, response: Response<List<Vehicle>>) {
                val responseInner = response.body()
                // Any parsed list counts as SUCCESS, an empty one included; only a null body with
                // status 200 is reported as EMPTY_RESPONSE.
                if (responseInner != null) {
                    Timber.d("User Returned: $responseInner")
                    apiResponse.responseCode = CommsConstants.ApiResponseCodes.SUCCESS
                    apiResponse.responseObject = response.body()
                    data.postValue(apiResponse)
                } else {
                    if ( 200 == response.code()) {
                        Timber.e("no user was returned")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.EMPTY_RESPONSE
                        data.postValue(apiResponse)
                    } else if ( 401 == response.code()) {
                        Timber.e("INVALID")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.UNAUTHORIZED
                        data.postValue(apiResponse)
                    } else {
                        Timber.e("Error Response Code: ${response.code()}")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                        data.postValue(apiResponse)
                    }
                }
            }
        })

        return data
    }

    /**
     * Loads one vehicle by id and maps results as lookupVehicles does: SUCCESS with the Vehicle,
     * EMPTY_RESPONSE for a bodiless 200, UNAUTHORIZED for 401 and COMMS_ERROR otherwise.
     */
    fun fetchVehicle(id: Long, apiKey: String, env:String, region: String, deviceId:String?): LiveData<ApiResponse> {
        val data = MutableLiveData<ApiResponse>()

        val endpoint = EndPoints.getNextGenEndPoint(env, region)
        val service = TNNetworkServiceGenerator.createService(VehicleRemoteService::class.java, endpoint, deviceId = deviceId) as VehicleRemoteService
        val call = service.fetchVehicle(id, apiKey)
        val apiResponse = ApiResponse(null, null)
        call.enqueue(object : Callback<Vehicle> {
            override fun onFailure(call: Call<Vehicle>, t: Throwable) {
                Timber.e("Error - $t")
                apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                data.postValue(apiResponse)
            }

            override fun onResponse(call: Call<Vehicle>, response: Response<Vehicle>) {
                val vehicle = response.body()
                if (vehicle != null) {
                    Timber.d("Vehicle Returned: $vehicle")
                    apiResponse.responseCode = CommsConstants.ApiResponseCodes.SUCCESS
                    apiResponse.responseObject = response.body()
                    data.postValue(apiResponse)
                } else {
                    if ( 200 == response.code()) {
                        Timber.e("no vehicle was returned")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.EMPTY_RESPONSE
                        data.postValue(apiResponse)
                    } else if ( 401 == response.code()) {
                        Timber.e("UNAUTHORIZED")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.UNAUTHORIZED
                        data.postValue(apiResponse)
                    } else {
                        Timber.e("Error Response Code: ${response.code()}")
                        apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                        data.postValue(apiResponse)
                    }
                }
            }
        })

        return data
    }

    /**
     * Registers the device with the given code. The result reports success, or the server's error message on failure.
     */
    fun registerDevice(code: String, region: String, imei:String, companyId: String? = null, workOrder: String? = null): LiveData<DeviceRegisterResult> {
        val data = MutableLiveData<DeviceRegisterResult>()

        val endpoint = EndPoints.getNextGenEndPoint(env, region)
        // The imei is used both as the service's deviceId and inside the request body.
        val service = TNNetworkServiceGenerator.createService(DeviceService::class.java, endpoint, deviceId = imei) as DeviceService

        // The event time is the device's current time, given by Joda's DateTime.toString as an
        // ISO-8601 string with its offset.
        val eventTime = org.joda.time.DateTime.now().toString()
        val body = DeviceRegister(imei, code, eventTime, companyId, region, workOrder)
        // Only one of onFailure and onResponse runs for each enqueued call, so the returned
        // LiveData receives one result.
        service.register(body).enqueue(object : Callback<DeviceRegisterRepsonse>{
            override fun onFailure(call: Call<DeviceRegisterRepsonse>, t: Throwable) {
                // postValue, as the other calls here: the callback does not run on the main
                // thread where Retrofit has no Android platform (on this build's Robolectric host).
                data.postValue(DeviceRegisterResult(message = t.message ?: "Unknown Error", success = false))
            }

            override fun onResponse(call: Call<DeviceRegisterRepsonse>, response: Response<DeviceRegisterRepsonse>) {
                // isSuccessful is true for any 2xx status, and the success body is never read, so
                // its content does not change the outcome.
                if ( response.isSuccessful ) {
                    data.postValue(DeviceRegisterResult(success = true))
                } else {
                    // The raw error body text becomes the message. string() consumes the body, so
                    // it can only be read once.
                    val errorMessage = response.errorBody()?.string() ?: "Unkown Error"

                    data.postValue(DeviceRegisterResult(message = errorMessage, success = false))
                }

            }
        })

        return data
    }

    /**
     * Publishes a driver event message. Without a user the message is still sent, with an empty JSON body.
     */
    fun sendEvent(context: Context, user: User?, eventType: String, vehicleId: Long? = null, trigger: String, declaredOdometer: Double?) {
        // The CommsMessage id and the messageId header come from two separate random UUIDs, so
        // their values differ.
        val message = CommsMessage(UUID.randomUUID().toString())
        val payload = JSONObject()
        // A new Utils and a new AppGps are built from the context on every call.
        val rubiconUtils = Utils(context)
        val appGps = AppGps(context)
        // The payload is filled only for a non-null user. RecordType is always DE and DriverId
        // comes from that user's id.
        user?.let {
            try {
                // GPS is the current fix from AppGps.currentGps, converted by Utils.toJsonGps; Odo
                // is read from the AppGps instance created above.
                payload.put("GPS", rubiconUtils.toJsonGps(AppGps.currentGps()))
                payload.put("Odo", appGps.getOdo())
                payload.put("RecordType", "DE")
                payload.put("DriverId", it.id)
                payload.put("Action", eventType)
                payload.put("TriggeredBy", trigger)

                val cal = Calendar.getInstance()
                val tz = cal.timeZone

                // Timezone records the id of the device's default zone, taken from Calendar.
                payload.put("Timezone", tz.id)

                // A LogoffDriver triggered by vehicle is stamped one second before now. For
                // example, at 10:00:05.000 the formatted EventDateTime is taken from 10:00:04.000,
                // while any other event uses the current time.
                val time = if(eventType == "LogoffDriver" && trigger == "vehicle") Date(Date().time.minus(1000)) else Date()

                payload.put("EventDateTime", rubiconUtils.dateTimeFormatter.format((time)))
                payload.put("DeviceId", rubiconUtils.deviceImei())

                // DeclaredOdometer is added only when a value is given, and a null leaves the key
                // out of the payload.
                declaredOdometer?.let { odo ->
                    payload.put("DeclaredOdometer", odo)
                }
            } catch (e:JSONException) {
                // A JSONException stops filling the payload, but the message is still published
                // with the fields already put.
                Timber.e(e)
            } finally {
                // Releases the AppGps whether or not a put threw; this finally block runs only
                // inside the user branch.
                appGps.destroy()
            }
        }

        // The JSON text is encoded with the platform default charset, which is UTF-8 on Android.
        message.body = payload.toString().toByteArray()
        val headers = HashMap<String, String>()
        headers["messageId"] = UUID.randomUUID().toString()
        headers["applicationName"] = rubiconUtils.applicationName()
        headers["applicationVersion"] = "1.9.10"
        headers["messageType"] = "welnorix.de"
        headers["messageVersion"] = "1.0.0"
        headers["messageFormat"] = "application/json"
        // A missing vehicleId is sent as an empty value, so the vehicleId header key is always
        // present.
        headers["vehicleId"] = vehicleId?.toString() ?: ""

        message.headers = headers

        // The routing key is the lowercased application name followed by .de; for example, a name
        // of Abc gives abc.de.
        message.routingKey = "${rubiconUtils.applicationName().lowercase()}.de"

        // If no publisher is set, the ?. call skips publishing, and the event is dropped without
        // any error.
        CommonNotify.publisher?.publish(message)
    }
}
