/*
 * Re-verifies the driver saved on the account selected in the shared TNLoginViewModel: it shows
 * that driver's stored name, checks the typed password against the server, and on success saves
 * the returned user and password in AccountManager. Control runs from performLogin to
 * authenticateNewDriver, then to one of the onLogin* handlers. Each handler reports back through
 * onComplete(aBlocked, aOffline), and that result decides whether updateSelectedVehicle runs
 * before TNLoginActivity.loginAndClose. A CONFLICT response asks the user to confirm, then retries
 * with a request that clears sessions. apiKey is loaded in the background in onActivityCreated and
 * must be set before updateSelectedVehicle reads it.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.AccountManager
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants.ApiResponseCodes
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.user.User
import com.galritro.apac.common.vehicle.Vehicle

import org.jetbrains.anko.doAsync

class TNLoginFragment : Fragment() {

    companion object {
        fun newInstance() =
            TNLoginFragment()
    }

    /**
     * Stays null until the background load in onActivityCreated finishes; updateSelectedVehicle
     * requires it to be set.
     */
    private var apiKey: String? = null
    private lateinit var viewModel: TNLoginViewModel

    private lateinit var utils: Utils
    private lateinit var accountManager: AccountManager

    /**
     * Kept so later methods can look up the password field after onCreateView has returned.
     */
    private lateinit var parentView: View

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        parentView = inflater.inflate(R.layout.tnlogin_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Activity's ViewModel is shared between Fragments
        viewModel = ViewModelProviders.of(activity!!)[TNLoginViewModel::class.java]

        accountManager = AccountManager.get(activity)
        utils = Utils(activity!!)

        // The user is stored as JSON under "user.data", the same key onLoginSuccess overwrites, so
        // the name shown is the one saved by the last successful login on this account.
        val user = TNUserManager.getUserFromJSON(accountManager.getUserData(viewModel.selectedAccount, "user.data"))
        parentView.findViewById<TextView>(R.id.driverNameText).text = "${user.firstName} ${user.lastName}"

        // Runs off the main thread; the null check skips the fetch when apiKey is already set.
        doAsync {
            if (apiKey == null) {
                apiKey = utils.companyKey()!!
            }
        }
    }

    /**
     * The outcomes of authenticateNewDriver map as follows: (false, false) refreshes the vehicle
     * and then logs in; (false, true) logs in at once without the refresh; a blocked result does
     * nothing, so the driver stays on this screen. password!! holds because a blank password
     * returns before any callback can run.
     */
    fun performLogin() {
        val editText = parentView.findViewById<CustomInputText>(R.id.passwordText)
        val password: String? = editText?.text
        authenticateNewDriver(password) { aBlocked, aOffline ->
            if (!aBlocked && !aOffline) {
                updateSelectedVehicle {
                    (activity as TNLoginActivity).loginAndClose(password!!)
                }
            } else if (!aBlocked && aOffline) {
                (activity as TNLoginActivity).loginAndClose(password!!)
            }
        }
    }

    /**
     * onComplete is reached on every path: when there is no selected vehicle, on a null response
     * and for any response code. Only SUCCESS saves the fetched vehicle, and there onComplete
     * waits inside the Runnable until the dialog is hidden; the other codes call it straight away.
     */
    internal fun updateSelectedVehicle(onComplete: () -> Unit) {
        val currentVehicle = TNUserManager.getSelectedVehicle(activity!!, viewModel.selectedAccount)
        if (currentVehicle != null) {
            val loadingDialog = showLoadingDialog(activity!!, resources.getString(R.string.updating_vehicle))
            // Re-fetches the stored vehicle by its id, so the saved copy is replaced with the
            // server's current data.
            viewModel.fetchVehicle(currentVehicle.id, apiKey!!, utils.environment(), TNUserManager.getRegion(activity!!), utils.deviceImei())
                .observe(this, Observer { response ->
                    if (response == null) {
                        onComplete()
                    } else {
                        when (response.responseCode) {
                            ApiResponseCodes.SUCCESS -> {
                                hideLoadingDialog(loadingDialog, Runnable {
                                    val vehicle = response.responseObject as Vehicle
                                    TNUserManager.setSelectedVehicle(activity!!, vehicle, viewModel.selectedAccount, true)
                                    onComplete()
                                }, getString(R.string.success))
                            }

                            ApiResponseCodes.COMMS_ERROR -> {
                                hideLoadingDialog(loadingDialog, Runnable {
                                }, getString(R.string.offline))
                                onComplete()
                            }

                            ApiResponseCodes.UNAUTHORIZED -> {
                                hideLoadingDialog(loadingDialog, Runnable {
                                }, getString(R.string.error))
                                onComplete()
                            }

                            else -> {
                                hideLoadingDialog(loadingDialog, Runnable {
                                }, getString(R.string.error))
                                onComplete()
                            }
                        }
                    }
                })
        } else {
            onComplete()
        }
    }

    /**
     * Returns false without ever calling onComplete when the password is null or blank. Otherwise
     * it returns true as soon as the request starts, before any result is known. The user name is
     * the selected account's name, which must be non-null.
     */
    private fun authenticateNewDriver(password: String?, onComplete: (aBlocked: Boolean, aOffline: Boolean) -> Unit): Boolean {
        val userName = viewModel.selectedAccount?.name!!

        if (password.isNullOrBlank()) {
            showMsgDialog(activity!!, getString(R.string.error), getString(R.string.empty_password_msg))
            parentView.findViewById<CustomInputText>(R.id.passwordText).setShowValidationError()
            return false
        }

        val loadingDialog = showLoadingDialog(activity!!, resources.getString(R.string.verifying_driver))
        viewModel.authenticateUserFromRemote(userName, password, utils.environment(), TNUserManager.getRegion(activity!!), utils.deviceImei()).observe(this, Observer { apiResponse ->
            if (apiResponse != null) {
                when (apiResponse.responseCode) {
                    ApiResponseCodes.SUCCESS -> {
                        onLoginSuccess(loadingDialog, apiResponse, password, onComplete)
                    }

                    ApiResponseCodes.UNAUTHORIZED -> {
                        onLoginUnauthorized(loadingDialog, apiResponse, onComplete)
                    }

                    ApiResponseCodes.CONFLICT -> {
                        onLoginConflict(loadingDialog, apiResponse, userName, password, onComplete)
                    }

                    else -> {
                        onLoginError(loadingDialog, onComplete)
                    }
                }
            } else {
                // A null response is treated like a comms failure: not blocked and offline, so
                // performLogin goes straight to loginAndClose.
                onComplete(false, true)
            }
        })
        return true
    }

    /**
     * The Runnable runs after the dialog is hidden with the success message. It saves the server's
     * user JSON and the typed password on the account, then reports (false, false).
     */
    internal fun onLoginSuccess(verifyingDriverDialog: Dialog, apiResponse: ApiResponse, password: String?, onComplete: (aBlocked: Boolean, aOffline: Boolean) -> Unit) {
        hideLoadingDialog(verifyingDriverDialog, Runnable {
            val user = apiResponse.responseObject as User
            accountManager.setUserData(viewModel.selectedAccount, "user.data", TNUserManager.getJSONFromUser(user))
            accountManager.setPassword(viewModel.selectedAccount, password)

            onComplete(false, false)
        }, getString(R.string.success))
    }

    /**
     * The message is built from the server's maxAttempts and failedAttempts.
     */
    internal fun onLoginUnauthorized(verifyingDriverDialog: Dialog, apiResponse: ApiResponse, onComplete: (aBlocked: Boolean, aOffline: Boolean) -> Unit) {
        hideLoadingDialog(verifyingDriverDialog, Runnable {
            showMsgDialog(activity!!, getString(R.string.error), Utils.getUserLoginErrorMsg(activity!!, apiResponse.maxAttempts, apiResponse.failedAttempts))
        }, getString(R.string.invalid))

        // This is called at once rather than in the Runnable; the blocked flag makes performLogin
        // stop there.
        onComplete(true, false)
    }

    /**
     * Any code that is not handled elsewhere ends up here and is reported as offline, which
     * performLogin still turns into a login without the vehicle refresh.
     */
    internal fun onLoginError(verifyingDriverDialog: Dialog, onComplete: (aBlocked: Boolean, aOffline: Boolean) -> Unit) {
        hideLoadingDialog(verifyingDriverDialog, Runnable {
        }, getString(R.string.offline))
        onComplete(false, true)
    }

    /**
     * Shows the server's errorMessage in a confirm dialog. onComplete is only reached through the
     * Runnable given to showConfirmDialog, which sends a second request that clears existing
     * sessions.
     */
    private fun onLoginConflict(verifyingDriverDialog: Dialog, apiResponse: ApiResponse, userName: String, password: String?, onComplete: (aBlocked: Boolean, aOffline: Boolean) -> Unit) {
        hideLoadingDialog(verifyingDriverDialog, Runnable {
            showConfirmDialog(activity!!, getString(R.string.alert), apiResponse.errorMessage,
                getString(R.string._continue), getString(R.string._back), null,
                Runnable {
                    val billingErrDialog = showLoadingDialog(activity!!, resources.getString(R.string.verifying_driver))
                    // password!! holds because authenticateNewDriver rejected null or blank
                    // passwords before the first request. The result goes through the same success
                    // and unauthorized handlers; any other code, including another CONFLICT, is
                    // handled as an error.
                    viewModel.authenticateUserFromRemoteWithClearSessions(userName, password!!, utils.environment(), TNUserManager.getRegion(activity!!), utils.deviceImei()).observe(this        , Observer { response ->
                        if (response != null) {
                            when (response.responseCode) {
                                ApiResponseCodes.SUCCESS -> {
                                    onLoginSuccess(billingErrDialog, response, password, onComplete)
                                }

                                ApiResponseCodes.UNAUTHORIZED -> {
                                    onLoginUnauthorized(billingErrDialog, response, onComplete)
                                }

                                else -> {
                                    onLoginError(billingErrDialog, onComplete)
                                }
                            }
                        }
                    })
                })
        }, getString(R.string.alert))
    }
}
