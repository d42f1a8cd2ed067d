/*
 * Adds a new driver account to the device. createNewDriver checks the typed user name and password
 * and rejects names already stored as "com.tnau.auth" accounts. It then asks the shared
 * TNLoginViewModel to authenticate remotely and sends the observed ApiResponse to a handler chosen
 * by response code. On success the account is saved in AccountManager with the user JSON and auth
 * token, added to the view model's recent accounts, and logged in through the hosting
 * TNLoginActivity. A conflict response offers a retry that clears sessions, and that retry feeds
 * the same success, unauthorized and error handlers. onActivityCreated must run before
 * createNewDriver, because it sets the account manager, view model and utils that the flow reads.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.user.User

class TNNewDriverFragment : Fragment() {

    companion object {
        fun newInstance() = TNNewDriverFragment()
    }

    private lateinit var parentView: View

    /**
     * Cap used by removeExcessAccounts: when exactly 10 driver accounts exist, the one with the
     * oldest last login is removed before the new one is added, so the store goes back to 10.
     */
    private val MAX_RECENT_DRIVERS = 10

    private lateinit var accountManager: AccountManager
    internal lateinit var viewModel: TNLoginViewModel
    internal lateinit var utils : Utils

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        parentView = inflater.inflate(R.layout.tnnew_driver_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        accountManager = AccountManager.get(activity)
        // Scoped to the activity, so recentAccounts and selectedAccount are the same instance the
        // activity and its other fragments hold.
        viewModel = ViewModelProviders.of(activity!!).get(TNLoginViewModel::class.java)
        utils = Utils(activity!!)
    }

    /**
     * Returns true once the remote request has started, not when login succeeds; the outcome
     * arrives later through the observer. False means validation stopped the flow and a message
     * dialog is already showing.
     */
    fun createNewDriver() : Boolean {
        val userName = parentView.findViewById<CustomInputText>(R.id.userNameText)?.text
        val password = parentView.findViewById<CustomInputText>(R.id.passwordText)?.text

        // Username must be non empty and contain no spaces
        if (userName == null || userName.isBlank()
                || userName.contains(" ")) {
            showMsgDialog(activity!!, getString(R.string.error),
                    getString(R.string.invalid_username_msg))

            // Show errors on user name
            (parentView.findViewById<CustomInputText>(R.id.userNameText).setShowValidationError())
            return false
        }

        // Do we already have an account with that name
        for (driver in accountManager.getAccountsByType("com.tnau.auth")) {
            if (driver.name == userName) {
                showMsgDialog(activity!!, getString(R.string.user_already_exists),
                        getString(R.string.user_already_exists_msg))

                return false
            }
        }

        // Password must not be empty
        if (password == null || password.isBlank()) {
            showMsgDialog(activity!!, getString(R.string.error),
                    getString(R.string.empty_password_msg))

            // Show errors on password
            (parentView.findViewById<CustomInputText>(R.id.passwordText).setShowValidationError())
            return false
        }

        // This dialog handle is passed to whichever handler runs, and that handler hides it before
        // showing its own result.
        val verifyingDriverDialog = showLoadingDialog(activity!!,
                resources.getString(R.string.verifying_driver))

        // Attempt to authenticate driver
        viewModel.authenticateUserFromRemote(userName,
                password,
                utils.environment(),
                TNUserManager.getRegion(activity!!),
                utils.deviceImei()).observe(this,
                Observer<ApiResponse> { apiResponse ->
                    apiResponse ?: return@Observer
                    // Null emissions are ignored above. Any code other than SUCCESS, CONFLICT or
                    // UNAUTHORIZED gets the generic network error message.
                    when (apiResponse.responseCode) {
                        CommsConstants.ApiResponseCodes.SUCCESS -> {
                            onLoginSuccess(verifyingDriverDialog, apiResponse, userName, password)
                        }
                        CommsConstants.ApiResponseCodes.CONFLICT -> {
                            onLoginConflict(verifyingDriverDialog, apiResponse, userName, password)
                        }
                        CommsConstants.ApiResponseCodes.UNAUTHORIZED -> {

                            onLoginUnauthorized(verifyingDriverDialog, apiResponse)
                        }
                        else -> {
                            onLoginError(verifyingDriverDialog)
                        }
                    }
                })
        return true
    }

    @SuppressWarnings("unchecked")
    internal fun onLoginSuccess(verifyingDriverDialog: Dialog, apiResponse: ApiResponse,
                                userName: String, password: String) {

        val titleString = getString(R.string.success)

        hideLoadingDialog(verifyingDriverDialog, {
            // The success response is assumed to carry a User; any other responseObject type
            // throws ClassCastException inside the hide callback.
            val user = apiResponse.responseObject as User

            // Remove any excess accounts
            removeExcessAccounts()

            // Eviction runs before this account is added, so the new driver is never the one
            // removed.
            val account = Account(userName, "com.tnau.auth")
            val accountKeys = Bundle()
            // removeExcessAccounts later reads this JSON back to compare lastLoginTime values.
            accountKeys.putString("user.data",
                    TNUserManager.getJSONFromUser(user))

            accountManager.addAccountExplicitly(account, password, accountKeys)
            // The token is stored under the "Full access" type; if user.auth is null, a null token
            // is stored.
            accountManager.setAuthToken(account, "Full access",
                    user.auth?.token)

            // Account has been added, update the ViewModel's state for Account
            val recentAccounts = viewModel.recentAccounts.value
            // If the LiveData holds no list, nothing is added and null is posted again.
            recentAccounts?.add(account)
            viewModel.recentAccounts.postValue(recentAccounts)
            viewModel.selectedAccount = account

            // Now log that Account in
            val activity: TNLoginActivity = activity as TNLoginActivity
            activity.loginAndClose(password)
        }, titleString)
    }

    /**
     * The message is built from the server's maxAttempts and failedAttempts, so the driver sees
     * how many tries remain.
     */
    internal fun onLoginUnauthorized(verifyingDriverDialog: Dialog, apiResponse: ApiResponse) {

        val titleString = getString(R.string.invalid)

        hideLoadingDialog(verifyingDriverDialog, {
            showMsgDialog(activity!!, getString(R.string.error),
                    Utils.getUserLoginErrorMsg(activity!!,
                            apiResponse.maxAttempts,
                            apiResponse.failedAttempts))
        }, titleString)
    }

    internal fun onLoginError(verifyingDriverDialog: Dialog) {

        val titleString = getString(R.string.error)

        hideLoadingDialog(verifyingDriverDialog, {
            showMsgDialog(activity!!, getString(R.string.error),
                    getString(R.string.network_error_msg))
        }, titleString)
    }

    /**
     * Shows the server's conflict message in a confirm dialog; only the continue action carries a
     * Runnable, which retries with session clearing.
     */
    private fun onLoginConflict(verifyingDriverDialog: Dialog, apiResponse: ApiResponse,
                                userName: String, password: String): Unit {

        val titleString = getString(R.string.alert)

        hideLoadingDialog(verifyingDriverDialog, {

            showConfirmDialog(activity!!, getString(R.string.alert),
                    apiResponse.errorMessage,
                    getString(R.string._continue),
                    getString(R.string._back),
                    null,
                    Runnable {

                        // A new loading dialog shadows the outer one, which the enclosing hide
                        // call has already closed.
                        val verifyingDriverDialog = showLoadingDialog(activity!!,
                                resources.getString(R.string.verifying_driver))

                        // Attempt to authenticate driver again, now with kill sessions
                        viewModel.authenticateUserFromRemoteWithClearSessions(userName,
                                password,
                                utils.environment(),
                                TNUserManager.getRegion(activity!!),
                                utils.deviceImei()).observe(this,
                                Observer<ApiResponse> { apiResponse ->
                                    apiResponse ?: return@Observer
                                    // This observer has no CONFLICT branch, so a second conflict
                                    // falls through to onLoginError.
                                    when (apiResponse.responseCode) {
                                        CommsConstants.ApiResponseCodes.SUCCESS -> {

                                            onLoginSuccess(verifyingDriverDialog, apiResponse,
                                                    userName, password)
                                        }
                                        CommsConstants.ApiResponseCodes.UNAUTHORIZED -> {

                                            onLoginUnauthorized(verifyingDriverDialog, apiResponse)
                                        }
                                        else -> {

                                            onLoginError(verifyingDriverDialog)
                                        }
                                    }
                                })
                    })
        }, titleString)
    }

    /**
     * Scans all driver accounts for the smallest lastLoginTime in their stored user JSON and
     * removes that account. It acts only when the count equals MAX_RECENT_DRIVERS.
     */
    private fun removeExcessAccounts() {
        val accounts = accountManager.getAccountsByType("com.tnau.auth")
        if (accounts.size == MAX_RECENT_DRIVERS) {

            var oldestAccount: Account? = null
            var oldestTime: Long = 0

            for (driver in accounts) {

                // The first account seeds the minimum. Later accounts replace it only when
                // strictly older, so ties keep the earlier one. For example, times 5, 3, 3 select
                // the second account.
                if (oldestAccount == null) {
                    oldestAccount = driver
                    val userData = accountManager.getUserData(driver, "user.data")
                    val user = TNUserManager.getUserFromJSON(userData)
                    oldestTime = user.lastLoginTime.time

                } else {
                    val userData = accountManager.getUserData(driver, "user.data")
                    val user = TNUserManager.getUserFromJSON(userData)
                    val time = user.lastLoginTime.time
                    if (time < oldestTime) {
                        oldestTime = time
                        oldestAccount = driver
                    }
                }
            }

            if (oldestAccount != null) {
                accountManager.removeAccount(oldestAccount, null, null)

                // Delete this from the ViewModel's Accounts
                viewModel.selectedAccount = null
                val recentDrivers = viewModel.recentAccounts.value
                // The same Account is removed from the in-memory list so the view model stays in
                // step with AccountManager; a null list stays null.
                recentDrivers?.remove(oldestAccount)
                viewModel.recentAccounts.postValue(recentDrivers)
            }
        }
    }
}
