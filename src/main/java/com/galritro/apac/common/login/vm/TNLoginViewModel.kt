/*
 * Screen state and pass-through calls for the login flow. Each network method hands its arguments
 * unchanged to the matching TNUserRepo method and returns that call's LiveData<ApiResponse> for
 * the UI to observe. The fields hold UI state: which screen is showing, the recent accounts and
 * the chosen account.
 */
package com.galritro.apac.common.login.vm

import android.accounts.Account
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galritro.apac.common.login.repo.TNUserRepo
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.user.User

class TNLoginViewModel : ViewModel() {

    /**
     * Public and mutable, and every method reads it at call time, so swapping it redirects all
     * later calls.
     */
    var repo: TNUserRepo = TNUserRepo()
    /**
     * Holds one of the SCREEN_* codes from TNLoginViewModelKt and starts on the driver list.
     */
    var currentScreen: Int = SCREEN_DRIVER_LIST
    var recentAccounts: MutableLiveData<ArrayList<Account>> = MutableLiveData()
    var selectedAccount: Account? = null

    fun authenticateUserFromRemote(
        username: String,
        password: String,
        env: String,
        region: String,
        deviceId: String?
    ): LiveData<ApiResponse> =
        repo.loginUser(username, password, env, region, deviceId)

    /**
     * Takes the same arguments as authenticateUserFromRemote but goes to the repo's clear-sessions
     * login.
     */
    fun authenticateUserFromRemoteWithClearSessions(
        username: String,
        password: String,
        env: String,
        region: String,
        deviceId: String?
    ): LiveData<ApiResponse> =
        repo.loginUserWithClearSessions(username, password, env, region, deviceId)

    fun changeUserPassword(
        username: String,
        oldPassword: String,
        newPassword: String,
        token: String,
        env: String,
        region: String,
        deviceId: String?
    ): LiveData<ApiResponse> =
        repo.changeUserPassword(username, oldPassword, newPassword, token, env, region, deviceId)

    fun lookupVehicles(
        partialText: String,
        apiKey: String,
        env: String,
        region: String,
        deviceId: String?
    ): LiveData<ApiResponse> =
        repo.lookupVehicles(partialText, apiKey, env, region, deviceId)

    fun fetchVehicle(
        id: Long,
        apiKey: String,
        env: String,
        region: String,
        deviceId: String?
    ): LiveData<ApiResponse> =
        repo.fetchVehicle(id, apiKey, env, region, deviceId)

    /**
     * vehicleId defaults to null but comes before trigger, so a caller that leaves it out must
     * name trigger and declaredOdometer; nothing is returned to observe.
     */
    fun sendEvent(
        context: Context,
        user: User?,
        eventType: String,
        vehicleId: Long? = null,
        trigger: String,
        declaredOdometer: Double?
    ) {

        repo.sendEvent(
            context,
            user,
            eventType,
            vehicleId,
            trigger,
            declaredOdometer
        )
    }
}
