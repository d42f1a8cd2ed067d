/*
 * Runs the app's vehicle, trailer, user, location and runsheet lookups asynchronously and sends
 * each result to up to two optional receivers: a LiveData holding an ApiResponse, and a
 * script-side LuaRetrofitInterface listener. Each public method builds a Retrofit Call with the
 * application API key and passes it to makeCallAsyncJsonArray or makeCallAsyncJsonObject. Those
 * enqueue the call and route the outcome to onAsyncCallResponse or onAsyncCallFailure. These set a
 * result code on a fresh ApiResponse for each call, post it, and notify the listener through
 * LuaCallback. Callers get no return value, so results arrive only through these receivers.
 */
package com.galritro.apac.smartjobs.comms.retrofit

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.net.TNNetworkServiceGenerator
import com.galritro.apac.smartjobs.SJApplication

import okhttp3.Request

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class ObservableRetrofitRequest {

    companion object {
        /**
         * Shared instance, built on first access of the companion; the services below are created
         * once at that point.
         */
        val instance = ObservableRetrofitRequest()
    }

    /**
     * Each service is bound to the base URL read at construction, with a 60 second timeout, so a
     * later change to SJApplication.webServiceUrl does not reach these already-built services.
     */
    private val vehicleService: VehicleService = TNNetworkServiceGenerator.createService(VehicleService::class.java, SJApplication.webServiceUrl, timeoutInSec = 60L)
    private val userService: UserService = TNNetworkServiceGenerator.createService(UserService::class.java, SJApplication.webServiceUrl, timeoutInSec = 60L)
    private val runsheetService: RunsheetService = TNNetworkServiceGenerator.createService(RunsheetService::class.java, SJApplication.webServiceUrl, timeoutInSec = 60L)
    private val locationService: LocationService = TNNetworkServiceGenerator.createService(LocationService::class.java, SJApplication.webServiceUrl, timeoutInSec = 60L)

    @JvmOverloads
    fun getVehiclesAsync(locationId: String? = null, vehicleCode: String? = null, direction: String? = null, partialName: String? = null, partialExt: String? = null, observable: MutableLiveData<ApiResponse>? = null, rli: LuaRetrofitInterface? = null) {
        // The listener is wrapped so that its exceptions are logged instead of escaping into the
        // Retrofit callback.
        var callback: LuaCallback? = null
        if(rli != null)
            callback = LuaCallback(rli)
        makeCallAsyncJsonArray(vehicleService.getVehicles(locationId, vehicleCode, direction, partialName, partialExt, SJApplication.webServiceApiKey), observable, callback)
    }

    @JvmOverloads
    fun getTrailersAsync(partialName: String? = null, observable: MutableLiveData<ApiResponse>? = null, rli: LuaRetrofitInterface? = null) {
        var callback: LuaCallback? = null
        if(rli != null)
            callback = LuaCallback(rli)
        makeCallAsyncJsonArray(vehicleService.getTrailers(partialName, SJApplication.webServiceApiKey), observable, callback)
    }

    @JvmOverloads
    fun getUsersAsync(partialName: String? = null, partialExt: String? = null, observable: MutableLiveData<ApiResponse>? = null, rli: LuaRetrofitInterface? = null) {
        var callback: LuaCallback? = null
        if(rli != null)
            callback = LuaCallback(rli)
        makeCallAsyncJsonArray(userService.getUsers(partialName, partialExt, SJApplication.webServiceApiKey), observable, callback)
    }

    @JvmOverloads
    fun getLocationsAsync(observable: MutableLiveData<ApiResponse>? = null, rli: LuaRetrofitInterface? = null) {
        var callback: LuaCallback? = null
        if(rli != null)
            callback = LuaCallback(rli)
        makeCallAsyncJsonArray(locationService.getLocations(SJApplication.webServiceApiKey), observable, callback)
    }

    @JvmOverloads
    fun getRunsheetList(params: String, observable: MutableLiveData<ApiResponse>? = null, rli: LuaRetrofitInterface? = null) {
        var callback: LuaCallback? = null
        if(rli != null)
            callback = LuaCallback(rli)
        // params must be a JSON object string, or parsing throws before any request is made. A
        // missing key yields null, which Retrofit omits, so {"vehicleId":"V1","embed":"stops"}
        // queries only vehicleId=V1 and embed=stops.
        val content = JsonParser().parse(params).asJsonObject
        makeCallAsyncJsonArray(runsheetService.getRunsheetList(content.get("vehicleId")?.asString, content.get("deviceId")?.asString, content.get("userId")?.asString, content.get("locationId")?.asString, content.get("statuses")?.asString, content.get("embed")?.asString, SJApplication.webServiceApiKey), observable, callback)
    }

    @JvmOverloads
    fun getRunsheet(params: String, observable: MutableLiveData<ApiResponse>? = null, rli: LuaRetrofitInterface? = null) {
        var callback: LuaCallback? = null
        if(rli != null)
            callback = LuaCallback(rli)
        // runsheetId fills the URL path and Retrofit rejects a null path value, so that key must
        // be present; embed and ext are optional.
        val content = JsonParser().parse(params).asJsonObject
        makeCallAsyncJsonObject(runsheetService.getRunsheet(content.get("runsheetId")?.asString, content.get("embed")?.asString, content.get("ext")?.asString, SJApplication.webServiceApiKey), observable, callback)
    }

    /**
     * Used by every list endpoint: enqueue returns at once, and one of the two callbacks fires
     * later for this call.
     */
    private fun makeCallAsyncJsonArray(callAsync: Call<JsonArray>, observable: MutableLiveData<ApiResponse>? = null, luaListener: LuaCallback? = null) {
        // A new ApiResponse is made per call, so concurrent requests never share or overwrite each
        // other's result object.
        val apiResponse = ApiResponse(null, null)

        callAsync.enqueue(object : Callback<JsonArray> {
            override fun onResponse(jsonArrayCall: Call<JsonArray>, jsonArrayResponse: Response<JsonArray>) {
                onAsyncCallResponse(jsonArrayResponse, apiResponse, observable, luaListener)
            }

            override fun onFailure(jsonArrayCall: Call<JsonArray>, t: Throwable) {
                onAsyncCallFailure(t, apiResponse, jsonArrayCall.request(), observable, luaListener)
            }
        })
    }

    /**
     * Follows the same flow as makeCallAsyncJsonArray, for endpoints that return a single JSON
     * object; the callback parameter names are reused from it.
     */
    private fun makeCallAsyncJsonObject(callAsync: Call<JsonObject>, observable: MutableLiveData<ApiResponse>? = null, luaListener: LuaCallback? = null) {
        val apiResponse = ApiResponse(null, null)

        callAsync.enqueue(object : Callback<JsonObject> {
            override fun onResponse(jsonArrayCall: Call<JsonObject>, jsonArrayResponse: Response<JsonObject>) {
                onAsyncCallResponse(jsonArrayResponse, apiResponse, observable, luaListener)
            }

            override fun onFailure(jsonArrayCall: Call<JsonObject>, t: Throwable) {
                onAsyncCallFailure(t, apiResponse, jsonArrayCall.request(), observable, luaListener)
            }
        })
    }

    /**
     * Handles failures where no HTTP response arrived, such as timeouts or connection errors.
     * Whatever the cause, the listener hears onTimeout with the request URL, and the observer gets
     * COMMS_ERROR with a null responseObject.
     */
    private fun onAsyncCallFailure(t: Throwable, apiResponse: ApiResponse, request: Request, observable: MutableLiveData<ApiResponse>? = null, luaListener: LuaCallback? = null) {
        Timber.e("Error - $t")
        if(luaListener != null) {
            luaListener.onTimeout(request.url().toString())
        }
        apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
        if(observable != null) {
            observable.postValue(apiResponse)
        }
    }

    /**
     * Handles any HTTP reply. isSuccessful covers codes 200 to 299; other codes go to the else
     * branch, where the listener hears onError before the observer is posted.
     */
    private fun onAsyncCallResponse(response: Response<*>, apiResponse: ApiResponse, observable: MutableLiveData<ApiResponse>? = null, luaListener: LuaCallback? = null) {
        if (response.isSuccessful) {
            Timber.d("Response received: " + response.body())
            apiResponse.responseCode = CommsConstants.ApiResponseCodes.SUCCESS
            // responseObject is the Gson-parsed JsonArray or JsonObject, or null when the body was
            // empty.
            apiResponse.responseObject = response.body()
            if (observable != null) {
                observable.postValue(apiResponse)
            }
            // The listener gets the body's JSON text, or an empty string when the body is null,
            // plus the URL of the final request.
            if (luaListener != null) {
                luaListener.onResponseReceived(response.body()?.toString() ?: "", response.raw().request().url().toString())
            }
        } else {
            if (luaListener != null) {
                luaListener.onError(response.raw().code(), response.errorBody()?.toString()
                        ?: "", response.raw().request().url().toString(), "")
            }

            // Maps the code for the observer: 401 becomes UNAUTHORIZED, and any other code
            // reaching here, for example 404 or 500, becomes COMMS_ERROR.
            when (response.code()) {
                200 -> {
                    Timber.e("No response was returned")
                    apiResponse.responseCode = CommsConstants.ApiResponseCodes.EMPTY_RESPONSE
                    if (observable != null) {
                        observable.postValue(apiResponse)
                    }
                }
                401 -> {
                    Timber.e("INVALID")
                    apiResponse.responseCode = CommsConstants.ApiResponseCodes.UNAUTHORIZED
                    if (observable != null) {
                        observable.postValue(apiResponse)
                    }
                }
                else -> {
                    Timber.e("Error Response Code: %s", response.code())
                    apiResponse.responseCode = CommsConstants.ApiResponseCodes.COMMS_ERROR
                    if (observable != null) {
                        observable.postValue(apiResponse)
                    }
                }
            }
        }
    }

    /**
     * Forwards each event to the script listener inside try/catch. A listener that throws is
     * logged and cannot stop the observer post that follows it in the error and failure paths.
     */
    private inner class LuaCallback internal constructor(internal var listenerProxy: LuaRetrofitInterface) {
        fun onResponseReceived(response: String, url: String) {
            try {
                listenerProxy.onResponseReceived(response, url)
            } catch (t: Throwable) {
                Timber.e(t, "Registered message receiver threw an unexpected exception")
            }
        }

        fun onTimeout(url: String) {
            try {
                listenerProxy.onTimeout(url)
            } catch (t: Throwable) {
                Timber.e(t, "Registered message receiver threw an unexpected exception")
            }
        }

        fun onError(statusCode: Int, statusReason: String, url: String, jsonBody: String) {
            try {
                listenerProxy.onError(statusCode, statusReason, url, jsonBody)
            } catch (t: Throwable) {
                Timber.e(t, "Registered message receiver threw an unexpected exception")
            }
        }
    }

    /**
     * Contract for script-side receivers; each event carries the request URL, and onError also
     * carries the HTTP status code.
     */
    interface LuaRetrofitInterface {
        fun onResponseReceived(response: String, url: String)
        fun onTimeout(url: String)
        fun onError(statusCode: Int, statusReason: String, url: String, jsonBody: String)
    }
}
