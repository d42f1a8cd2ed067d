/*
 * Lets the user change the password of the account selected in the shared login view model.
 * onCreateView inflates the form, and onActivityCreated binds the AccountManager, the
 * activity-scoped view model and Utils, so performChangePassword must run only after both. It
 * checks the three fields locally, including the old password against the one AccountManager
 * stores, then sends the change through the view model and observes the returned LiveData. On
 * success it stores the new password and the token, logs the user out, and switches the host
 * activity to another fragment.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.AccountManager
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
import com.galritro.apac.common.net.CommsConstants.ApiResponseCodes.*
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showMsgDialog

import kotlinx.android.synthetic.main.tnchange_password_fragment.view.*

class TNChangePasswordFragment : Fragment() {

    companion object {
        fun newInstance() = TNChangePasswordFragment()
    }

    // Kept from onCreateView so performChangePassword can read the text fields; reading it before
    // inflation throws because it is lateinit.
    private lateinit var parentView: View
    private lateinit var accountManager: AccountManager
    // Scoped to the activity, so it shares selectedAccount with the other login fragments of the
    // same activity.
    private lateinit var viewModel: TNLoginViewModel
    private lateinit var utils: Utils

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        parentView = inflater.inflate(R.layout.tnchange_password_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        accountManager = AccountManager.get(getActivity())
        viewModel = ViewModelProviders.of(activity!!).get(TNLoginViewModel::class.java)
        utils = Utils(activity!!)
    }

    // Returns false after showing an error dialog when a check fails. Returns true once the
    // request is sent, which does not mean the password changed; that result reaches the observer
    // later.
    fun performChangePassword(): Boolean {

        val selectedAccName : String? = viewModel.selectedAccount?.name
        val oldPassword : String? = parentView.oldPasswordText?.text
        val newPassword : String? = parentView.newPasswordText?.text
        val confirmNewPassword : String? = parentView.confirmNewPasswordText?.text

        /*
         * Verify the password fields
         */
        if (oldPassword.isNullOrBlank()) {
            showMsgDialog(
                activity!!,
                getString(R.string.error),
                getString(R.string.blank_password_msg)
            )
            parentView.oldPasswordText.setShowValidationError()
            return false
        } else if (oldPassword != accountManager.getPassword(viewModel.selectedAccount)) {
            showMsgDialog(
                activity!!,
                getString(R.string.invalid_password),
                getString(R.string.incorrect_password_msg)
            )
            parentView.oldPasswordText.setShowValidationError()
            return false
        }

        // isNullOrBlank smart-casts newPassword to non-null for the length test. "abc" fails the
        // length test, "abcd" passes, and four spaces fail as blank.
        if (newPassword.isNullOrBlank() || newPassword.length < 4) {
            showMsgDialog(
                activity!!,
                getString(R.string.invalid_new_password),
                getString(R.string.invalid_length_new_password)
            )
            parentView.newPasswordText.setShowValidationError()
            parentView.confirmNewPasswordText.setShowValidationError()
            return false
        } else if (confirmNewPassword.isNullOrBlank() || confirmNewPassword.length < 4) {
            showMsgDialog(
                activity!!,
                getString(R.string.invalid_new_password),
                getString(R.string.invalid_length_new_password)
            )
            parentView.newPasswordText.setShowValidationError()
            parentView.confirmNewPasswordText.setShowValidationError()
            return false
        }
        else if (newPassword != confirmNewPassword) {
            showMsgDialog(
                activity!!,
                getString(R.string.unmatched_password),
                getString(R.string.unmatched_password_msg)
            )
            parentView.newPasswordText.setShowValidationError()
            parentView.confirmNewPasswordText.setShowValidationError()
            return false
        }

        // The handle is kept so that every response branch can close this same dialog.
        val dlg = showLoadingDialog(activity!!, resources.getString(R.string.change_password))
        // The !! on the auth token throws if no logged-in user token is available.
        viewModel.changeUserPassword(
            selectedAccName!!,
            oldPassword!!,
            newPassword!!,
            TNUserManager.getAuthTokenOfLoggedInUser(activity!!)!!,
            utils.environment(),
            TNUserManager.getRegion(activity!!),
            utils.deviceImei()
        ).observe(
            this,
            Observer<ApiResponse> { apiResponse ->
                when(apiResponse?.responseCode) {
                    SUCCESS -> {
                        // The follow-up steps are passed as a Runnable to hideLoadingDialog
                        // instead of running straight away.
                        hideLoadingDialog(dlg, Runnable {
                            // The token must be read before logOutUser runs below, so it can be
                            // re-stored on the account after the session ends.
                            var authToken = TNUserManager.getAuthTokenOfLoggedInUser(activity!!)
                            accountManager.setPassword(viewModel.selectedAccount, newPassword)
                            // The token read above is saved under the "Full access" token type for
                            // the selected account.
                            accountManager.setAuthToken(viewModel.selectedAccount, "Full access", authToken)
                            TNUserManager.logOutUser(activity!!)
                            // Once this message is dismissed, the host is cast to TNLoginActivity
                            // and shows fragment type 1 with the back stack cleared; any other
                            // host activity makes the cast throw.
                            showMsgDialog(activity!!, getString(R.string.password_changed), getString(R.string.password_changed_msg), null, Runnable {
                                (activity as TNLoginActivity).showFragment(fragmentType = 1, clearBackStack = true)
                            })
                        }, getString(R.string.success))
                    }

                    // Here the server rejected the credentials even though the old password
                    // matched the stored one.
                    UNAUTHORIZED -> {
                        hideLoadingDialog(dlg, Runnable { showMsgDialog(activity!!, getString(R.string.error), getString(R.string.invalid_credentials_msg))}, getString(R.string.invalid))
                    }

                    // The request failed at the network level, so nothing about the account is
                    // changed.
                    COMMS_ERROR -> {
                        hideLoadingDialog(dlg, Runnable { showMsgDialog(activity!!, getString(R.string.error), getString(R.string.network_error_msg))}, getString(R.string.error))
                    }
                    else -> {}
                }

            }
        )
        return true
    }
}
