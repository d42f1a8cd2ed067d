/*
 * Keeps the logged-in user, a short list of cached vehicles, and device, region and
 * shared-attribute values in Android AccountManager accounts, each stored as strings or Gson JSON
 * in the account's user data. The logged-in user is found by scanning "com.tnau.auth" accounts for
 * the first whose "user.data" JSON has isLoggedIn set, and the vehicle and token functions all
 * start from that lookup. A separate "com.tnau.internal" account holds device id, serial, SIM and
 * region, and those values are detected and written lazily the first time they are read with
 * createAccount true. A third account type holds one shared attributes JSON string. Several entry
 * points return empty results or do nothing while Utils reports the first-install flag.
 */
package com.galritro.apac.common.authentication

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.region.RegionUtils
import com.galritro.apac.common.user.User
import com.galritro.apac.common.vehicle.Vehicle

/**
 * Holds no state of its own: every companion function fetches AccountManager again and re-parses
 * the stored JSON, so each call sees whatever is currently saved.
 */
class TNUserManager {
    companion object {
        /**
         * When a vehicle that is not yet stored gets selected and the list already holds this
         * many, index 0 is dropped before the new one is appended, so a list of 5 stays at 5.
         */
        private const val MAX_VEHICLE_CACHE_COUNT = 5

        /**
         * Null when no auth account has user data with isLoggedIn true.
         */
        fun getLoggedInUser(context: Context): User? {
            val accountManager = AccountManager.get(context)
            return getLoggedInAccount(accountManager).second
        }

        fun showLoginScreenForResult(activity: Activity, directVehicleSelection: Boolean = false) {
            val intent = Intent(activity, TNLoginActivity::class.java)
            if (directVehicleSelection) {
                intent.putExtra("login.direct.vehicle.selection", true)
            }
            // The result comes back to this activity's onActivityResult with request code
            // LOGIN_SCREEN_REQUEST_CODE.
            activity.startActivityForResult(intent, LOGIN_SCREEN_REQUEST_CODE)
        }

        /**
         * Leaves the account and its token in place and only rewrites user.data with isLoggedIn
         * false, so getLoggedInAccount skips this account afterwards; does nothing when nobody is
         * logged in.
         */
        fun logOutUser(context: Context) {
            val accountManager = AccountManager.get(context)
            val pair = getLoggedInAccount(accountManager)
            val account = pair.first
            val user = pair.second

            if (user != null) {
                user.isLoggedIn = false
                accountManager.setUserData(account, "user.data", getJSONFromUser(user))
            }
        }

        /**
         * Clears isSelected on every stored vehicle but keeps the list itself.
         */
        fun resetSelectedVehicle(context: Context) {
            if (getLoggedInUser(context) != null) {
                val accountManager = AccountManager.get(context)
                val account = getLoggedInAccount(accountManager).first

                // getSelectedVehicle returns null both when no vehicle is flagged and when more
                // than one is, and in either case the list is not rewritten.
                if (getSelectedVehicle(context) != null) {
                    val jsonVehicles = accountManager.getUserData(account, "vehicles")
                    jsonVehicles?.let {
                        val vehicles = getVehiclesFromJSON(it)
                        for (vehicle in vehicles) {
                            vehicle.isSelected = false
                        }
                        accountManager.setUserData(account, "vehicles", getJSONFromVehicles(vehicles))
                    }
                }
            }
        }

        /**
         * Callers must pass userAccount or have a logged-in user, otherwise the !! below throws.
         */
        fun setSelectedVehicle(context: Context, vehicle: Vehicle, userAccount: Account? = null, updateLocalVehicle: Boolean = false) {
            val accountManager = AccountManager.get(context)
            val account = userAccount ?: getLoggedInAccount(accountManager).first!!

            val jsonVehicles= accountManager.getUserData(account, "vehicles")
            if (jsonVehicles != null) {
                val vehicles = getVehiclesFromJSON(jsonVehicles)
                var selectedOne = false
                // Exactly the entries whose id matches end up flagged and all others are cleared;
                // with updateLocalVehicle the stored entry is first updated from the argument
                // through copy.
                for (existingVehicle in vehicles) {
                    if (existingVehicle.id == vehicle.id) {
                        if (updateLocalVehicle) {
                            existingVehicle.copy(vehicle)
                        }
                        existingVehicle.isSelected = true
                        selectedOne = true
                    } else {
                        existingVehicle.isSelected = false
                    }
                }

                // Example: stored ids A,B,C,D,E with E selected, selecting F finds no match, so A
                // is removed and B,C,D,E,F is saved with only F flagged.
                if (selectedOne) {
                    accountManager.setUserData(account, "vehicles", getJSONFromVehicles(vehicles))
                } else {
                    // Add the vehicle to the new list
                    val newVehicles = ArrayList(vehicles)
                    if (vehicles.size >= MAX_VEHICLE_CACHE_COUNT) {
                        newVehicles.removeAt(0)
                    }
                    vehicle.isSelected = true
                    newVehicles.add(vehicle)

                    // Save the new list of vehicle to JSON
                    accountManager.setUserData(account, "vehicles", getJSONFromVehicles(newVehicles))
                }
            } else {
                // No list saved yet for this account, so the new list holds only this vehicle.
                vehicle.isSelected = true
                // Add the vehicle to the new list
                val newVehicles = arrayListOf(vehicle)

                // Save the new list of vehicle to JSON
                accountManager.setUserData(account, "vehicles", getJSONFromVehicles(newVehicles))
            }
        }

        /**
         * Returns the single flagged vehicle, or null when there is no account, no saved list, no
         * flagged entry, or more than one.
         */
        fun getSelectedVehicle(context: Context, userAccount: Account? = null): Vehicle? {
            val accountManager = AccountManager.get(context)
            val account = userAccount ?: getLoggedInAccount(accountManager).first

            var selectedVehicle: Vehicle? = null
            account?.let { actualAccount ->
                val jsonVehicles= accountManager.getUserData(actualAccount, "vehicles")
                if (jsonVehicles != null) {
                    val vehicles = getVehiclesFromJSON(jsonVehicles)

                    var selectedOne = false
                    for (vehicle in vehicles) {
                        if (vehicle.isSelected) {
                            // Example: A flagged, B not, C flagged gives A first, then C finds
                            // selectedOne already true, so the result becomes null and the loop
                            // stops.
                            if (selectedOne) {
                                selectedVehicle = null
                                break
                            }

                            // flag as selected one
                            selectedOne = true

                            // check & cache selected vehicle
                            selectedVehicle = vehicle
                        }
                    }
                }
            }
            return selectedVehicle
        }

        /**
         * Null (no logged-in user or no list saved) is kept apart from an empty list.
         */
        fun getStoredVehicles(context: Context): List<Vehicle>? {
            val accountManager = AccountManager.get(context)
            val account = getLoggedInAccount(accountManager).first
            val jsonVehicles = account?.let { accountManager.getUserData(it, "vehicles") }
            jsonVehicles?.let {
                return getVehiclesFromJSON(it)
            }
            return null
        }

        /**
         * Reads the token from the serialized user JSON, not from AccountManager's token cache.
         */
        fun getAuthTokenOfLoggedInUser(context: Context): String? {
            val accountManager = AccountManager.get(context)
            val user = getLoggedInAccount(accountManager).second

            return user?.auth?.token
        }

        /**
         * Invalidates the cached "Full access" token in AccountManager and also clears the copy
         * inside the user JSON, so both sources agree afterwards.
         */
        fun invalidateAuthTokenOfLoggedInUser(context: Context) {
            val accountManager = AccountManager.get(context)
            val pair = getLoggedInAccount(accountManager)
            val account = pair.first
            val user = pair.second

            // getLoggedInAccount returns both parts non-null or both null, which is why user!!
            // below relies on account being non-null.
            if (account != null) {
                // peek tnau auth token
                val authToken = accountManager.peekAuthToken(account, "Full access")

                //invalidate the auth token
                accountManager.invalidateAuthToken("com.tnau.auth", authToken)

                //set new one to null
                user?.auth?.token = null

                // save to user data
                accountManager.setUserData(account, "user.data", getJSONFromUser(user!!))
            }
        }

        /**
         * Returns the stored user as it was before any token request; getAuthToken is given no
         * callback, so its result is not awaited here.
         */
        fun checkAuthTokenLoginIfNeeded(activity: Activity): User? {
            val accountManager = AccountManager.get(activity)
            val pair = getLoggedInAccount(accountManager)
            val account = pair.first
            val user = pair.second

            // The elvis branch fires only when account is null, because both paths of this let
            // return a non-null value (Unit or the future), so the login screen opens only when
            // nobody is logged in.
            account?.let { actualAccount ->
                // check saved auth token
                val authToken = accountManager.peekAuthToken(actualAccount, "Full access")
                if (authToken == null) {
                    accountManager.getAuthToken(account, "Full access", null, activity, null, null)
                }
            } ?: showLoginScreenForResult(activity, false)

            return user
        }

        /**
         * Accounts without user.data are skipped, and the first one in getAccountsByType order
         * that is logged in wins.
         */
        private fun getLoggedInAccount(accountManager: AccountManager): Pair<Account?, User?> {
            val accounts = accountManager.getAccountsByType("com.tnau.auth")
            for (account in accounts) {
                accountManager.getUserData(account, "user.data")?.let {
                    val user = getUserFromJSON(it)
                    if (user.isLoggedIn) {
                        return Pair(account, user)
                    }
                }

            }

            return Pair(null, null)
        }

        /**
         * Only the first internal account is ever used; any further ones are ignored.
         */
        private fun getInternalAccount(accountManager: AccountManager): Account? {
            val accounts = accountManager.getAccountsByType("com.tnau.internal")
            if (accounts.isNotEmpty()) {
                return accounts[0]
            }
            return null
        }

        /**
         * Only non-null values are put into the bundle, and the boolean result of
         * addAccountExplicitly is not checked, so a call for an account that already exists leaves
         * its data unchanged.
         */
        private fun createInternalAccount(accountManager: AccountManager, deviceId: String?, regionSource: String?,
                                          region: String?, serialNumber: String? = null, simNumber: String? = null) {
            val account = Account("GalriTro Shared",
                    "com.tnau.internal")
            val userData = Bundle()

            if(deviceId != null) {
                userData.putString("device.id", deviceId)
            }

            if(serialNumber != null) {
                userData.putString("device.serial", serialNumber)
            }

            if (simNumber != null) {
                userData.putString("device.sim", simNumber)
            }

            if (regionSource != null) {
                userData.putString("key.region.source", regionSource)
            }

            if (region != null) {
                userData.putString("key.region", region)
            }

            accountManager.addAccountExplicitly(account, "INTERNAL", userData)
        }

        fun removeInternalAccount(context: Context) {
            val accountManager = AccountManager.get(context)
            val account = getInternalAccount(accountManager)
            account?.let { accountManager.removeAccountExplicitly(it) }
        }

        /**
         * Counts as existing only when device.id or key.region is non-empty, so an account that
         * holds just serial or SIM is treated as not existing.
         */
        private fun isInternalAccountExisted(accountManager: AccountManager, account: Account?): Boolean {
            val jsonBundle = accountManager.getUserData(account, "device.id")
            val jsonBundle1 = accountManager.getUserData(account, "key.region")
            return (!TextUtils.isEmpty(jsonBundle) || !TextUtils.isEmpty(jsonBundle1))
        }

        private fun updateInternalAccountWithDeviceId(accountManager: AccountManager, account: Account, deviceId: String?) {
            accountManager.setUserData(account, "device.id", deviceId)
        }

        private fun updateInternalAccountWithDeviceSerial(accountManager: AccountManager, account: Account, serial: String?) {
            accountManager.setUserData(account, "device.serial", serial)
        }

        private fun updateInternalAccountWithDeviceSim(accountManager: AccountManager, account: Account, serial: String?) {
            accountManager.setUserData(account, "device.sim", serial)
        }

        private fun updateInternalAccountWithRegion(accountManager: AccountManager, account: Account,
                                                    regionSource: String?, region: String?) {
            accountManager.setUserData(account, "key.region.source", regionSource)
            accountManager.setUserData(account, "key.region", region)
        }

        /**
         * Reads device.id from the internal account and, when createAccount is true and the value
         * is missing, generates one with getAndroidID and stores it along with serial and SIM.
         */
        fun getInternalDeviceId(context: Context, imei: String? = null, createAccount: Boolean = true,
                                serialNumber: String? = null, simNumber: String? = null): String {
            val utils = Utils(context)
            if (utils.firstInstallFlagExists()) {
                return ""
            }

            var deviceId: String? = ""
            var isInternalAccountExisted = false
            val accountManager = AccountManager.get(context)
            val account = getInternalAccount(accountManager)
            if (account != null) {
                deviceId = accountManager.getUserData(account, "device.id")
                isInternalAccountExisted = isInternalAccountExisted(accountManager, account)
            }

            // Read-only mode never writes anything and maps a missing id to an empty string.
            if (!createAccount) {
                return if (deviceId != null) deviceId else ""
            }

            // Neither id nor region is stored yet, so the account is created with the id, serial
            // and SIM, and no region.
            if (!isInternalAccountExisted) {
                deviceId = getAndroidID(context, imei)
                createInternalAccount(accountManager, deviceId, null, null, serialNumber, simNumber)
            }
            else if (TextUtils.isEmpty(deviceId)) {
                val accountExisting = getInternalAccount(accountManager)
                accountExisting?.let {
                    deviceId = getAndroidID(context, imei)
                    updateInternalAccountWithDeviceId(accountManager, accountExisting, if (deviceId != null) deviceId!! else "")
                    updateInternalAccountWithDeviceSerial(accountManager, accountExisting, if (serialNumber != null) serialNumber else "")
                    updateInternalAccountWithDeviceSim(accountManager, accountExisting, if (simNumber != null) simNumber else "")
                }
            }

            return if (deviceId != null) deviceId!! else ""
        }

        /**
         * Works the same way as getInternalDeviceId but for the (source, region) pair, detecting
         * it through RegionUtils.detectRegion when it is missing.
         */
        fun getRegionInfo(context: Context, createAccount: Boolean = true) : Pair<String, String> {
            val utils = Utils(context)
            if (utils.firstInstallFlagExists()) {
                return Pair("", "")
            }

            var regionSource: String? = ""
            var region: String? = ""
            var isInternalAccountExisted = false
            val accountManager = AccountManager.get(context)
            val account = getInternalAccount(accountManager)
            if (account != null) {
                regionSource = accountManager.getUserData(account, "key.region.source")
                region = accountManager.getUserData(account, "key.region")
                isInternalAccountExisted = isInternalAccountExisted(accountManager, account)
            }

            if (!createAccount) {
                return Pair(if (regionSource != null) regionSource else "",
                        if (region != null) region else "")
            }

            // The account is created with region data only; device id, serial and SIM are filled
            // in later by getInternalDeviceId's second branch.
            if (!isInternalAccountExisted) {
                val pair = RegionUtils.detectRegion(context)
                regionSource = pair.first
                region = pair.second
                createInternalAccount(accountManager, null, regionSource, region)
            }
            else if (TextUtils.isEmpty(region)) {
                val pair = RegionUtils.detectRegion(context)
                regionSource = pair.first
                region = pair.second
                val accountExisting = getInternalAccount(accountManager)
                accountExisting?.let {
                    updateInternalAccountWithRegion(accountManager, accountExisting, if (regionSource != null) regionSource else "",
                            if (region != null) region else "")
                }
            }

            return Pair(if (regionSource != null) regionSource else "",
                    if (region != null) region else "")
        }

        fun getRegion(context: Context, createAccount: Boolean = true) : String {
            return getRegionInfo(context, createAccount).second
        }

        /**
         * Does nothing when there is no internal account at all; the create branch runs only for
         * an account that exists but holds neither device id nor region.
         */
        fun updateRegion(context: Context, regionSource: String, region: String) {
            val utils = Utils(context)
            if (utils.firstInstallFlagExists()) {
                return
            }

            val accountManager = AccountManager.get(context)
            val account = getInternalAccount(accountManager)
            account?.let {
                val isInternalAccountExisted = isInternalAccountExisted(accountManager, account)
                if (!isInternalAccountExisted) {
                    createInternalAccount(accountManager, null, regionSource, region)
                }
                else {
                    updateInternalAccountWithRegion(accountManager, account, regionSource, region)
                }
            }
        }

        /**
         * Needs both source and region to be non-empty, a stricter test than
         * isInternalAccountExisted, and it skips the first-install check.
         */
        fun hasRegion(context: Context): Boolean {
            val accountManager = AccountManager.get(context)
            val account = getInternalAccount(accountManager)
            if (account != null) {
                val regionSource = accountManager.getUserData(account, "key.region.source")
                val region = accountManager.getUserData(account, "key.region")
                return (!TextUtils.isEmpty(regionSource) && !TextUtils.isEmpty(region))
            }
            return false
        }

        /**
         * Uses a fixed name and type, so at most one such account can be added.
         */
        private fun createAttributesSharingAccount(accountManager: AccountManager, jsonAttributes: String) {
            val account = Account("GalriTro Attributes Sharing",
                    "com.tnau.attributes.sharing")
            val userData = Bundle()

            userData.putString("shared.attributes", jsonAttributes)

            accountManager.addAccountExplicitly(account, "ATTRIBUTESSHARING", userData)
        }

        fun removeAttributesSharingAccount(context: Context) {
            val accountManager = AccountManager.get(context)
            val account = getAttributesSharingAccount(accountManager)
            account?.let { accountManager.removeAccountExplicitly(it) }
        }

        private fun getAttributesSharingAccount(accountManager: AccountManager): Account? {
            val accounts = accountManager.getAccountsByType("com.tnau.attributes.sharing")
            if (accounts.isNotEmpty()) {
                return accounts[0]
            }
            return null
        }

        private fun isAttributesSharingAccountExisted(accountManager: AccountManager, account: Account?): Boolean {
            val jsonBundle = accountManager.getUserData(account, "shared.attributes")
            return !TextUtils.isEmpty(jsonBundle)
        }

        private fun updateAttributesSharingAccountWithJson(accountManager: AccountManager, account: Account, jsonAttributes: String?) {
            accountManager.setUserData(account, "shared.attributes", jsonAttributes)
        }

        /**
         * Returns an empty string while the first-install flag is set or when no attributes
         * account exists.
         */
        fun getSharedJsonAttributes(context: Context): String {
            val utils = Utils(context)
            if (utils.firstInstallFlagExists()) {
                return ""
            }

            var jsonAttributes: String = ""
            val accountManager = AccountManager.get(context)
            val account = getAttributesSharingAccount(accountManager)

            if (account != null) {
                jsonAttributes = accountManager.getUserData(account, "shared.attributes")
            }

            return jsonAttributes
        }

        /**
         * Creates the account when it is missing or its stored string is empty, and otherwise
         * overwrites the stored JSON.
         */
        fun insertOrUpdateSharedJsonAttributes(context: Context, jsonAttributes: String) {
            val utils = Utils(context)
            if (utils.firstInstallFlagExists()) {
                return
            }

            val accountManager = AccountManager.get(context)
            val account = getAttributesSharingAccount(accountManager)

            if (account == null || !isAttributesSharingAccountExisted(accountManager, account)) {
                createAttributesSharingAccount(accountManager, jsonAttributes)
            }
            else {
                // Looks up the same first account again before writing.
                getAttributesSharingAccount(accountManager)?.let {
                    updateAttributesSharingAccountWithJson(accountManager, it, jsonAttributes)
                }
            }
        }

        fun getUserFromJSON(jsonString: String): User {
            return Gson().fromJson(jsonString, User::class.java)
        }

        fun getJSONFromUser(user: User): String {
            return Gson().toJson(user)
        }

        /**
         * The anonymous TypeToken subclass keeps the List<Vehicle> element type, which Gson would
         * otherwise lose to erasure.
         */
        fun getVehiclesFromJSON(jsonString: String): List<Vehicle> {
            return Gson().fromJson(jsonString, object : TypeToken<List<Vehicle>>() {

            }.type)
        }

        fun getJSONFromVehicles(vehicles: List<Vehicle>): String {
            return Gson().toJson(vehicles)
        }

        /**
         * When Utils.isShellDefaultOwner is true, a non-empty imei is returned as is.
         */
        fun getAndroidID(context: Context, imei: String?): String? {
            var refID = imei
            if (Utils.isShellDefaultOwner()) {
                if (!refID.isNullOrEmpty()) {
                    return refID.toString()
                }
            }

            // On API levels above P, ANDROID_ID is upper-cased and used, with Utils.getRandomId as
            // fallback, and the imei is ignored; at P or below the imei is kept if non-null, even
            // when empty, and a random id is used only for null.
            refID = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.uppercase() ?: Utils.getRandomId()
            } else {
                if (refID == null) Utils.getRandomId() else refID
            }

            return refID
        }

        /**
         * Null when no internal account exists; unlike getInternalDeviceId, there is no
         * first-install check.
         */
        fun getShellSerialNumber(context: Context): String? {
            val accountManager = AccountManager.get(context)
            return getInternalAccount(accountManager)?.let { accountManager.getUserData(it, "device.serial") }
        }

        fun getShellSimNumber(context: Context): String? {
            val accountManager = AccountManager.get(context)
            return getInternalAccount(accountManager)?.let { accountManager.getUserData(it, "device.sim") }
        }

        /**
         * Writes straight to the first internal account found, without creating one or checking
         * the first-install flag.
         */
        fun setShellSimNumber(context: Context, simcardNumber: String) {
            val accountManager = AccountManager.get(context)
            return accountManager.setUserData(getInternalAccount(accountManager), "device.sim", simcardNumber)
        }

        fun setShellSerialNumber(context: Context, serial: String) {
            val accountManager = AccountManager.get(context)
            return accountManager.setUserData(getInternalAccount(accountManager), "device.serial", serial)
        }
    }
}
