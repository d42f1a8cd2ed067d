package com.galritro.apac.common.login

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.ACCOUNT_TYPE
import com.galritro.apac.common.authentication.ARG_ACCOUNT_NAME
import com.galritro.apac.common.authentication.ARG_IS_ADDING_NEW_ACCOUNT
import com.galritro.apac.common.authentication.AUTHTOKEN_TYPE_FULL_ACCESS
import com.galritro.apac.common.authentication.AccountAuthenticatorAppCompatActivity
import com.galritro.apac.common.authentication.KEY_USER_DATA
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.login.ui.tnlogin.TNChangePasswordFragment
import com.galritro.apac.common.login.ui.tnlogin.TNDriverFragment
import com.galritro.apac.common.login.ui.tnlogin.TNLoginFragment
import com.galritro.apac.common.login.ui.tnlogin.TNNewDriverFragment
import com.galritro.apac.common.login.vm.SCREEN_CHANGE_PASSWORD
import com.galritro.apac.common.login.vm.SCREEN_DRIVER_LIST
import com.galritro.apac.common.login.vm.SCREEN_LOGIN
import com.galritro.apac.common.login.vm.SCREEN_NEW_DRIVER
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.user.User

import java.util.Date

/**
 * The drivers' login screen, started for result (LOGIN_SCREEN_REQUEST_CODE) by
 * TNUserManager.showLoginScreenForResult and by the account authenticator. It starts on the list
 * of the drivers on this device (SCREEN_DRIVER_LIST); New driver, a driver's name or their change
 * password button open the other screens on top of it, and its action button runs the shown
 * screen's action. It owns the TNLoginViewModel its fragments share. A driver logged in ends it
 * with RESULT_OK; Back on the driver list ends it cancelled.
 */
class TNLoginActivity : AccountAuthenticatorAppCompatActivity() {

    private lateinit var viewModel: TNLoginViewModel
    private lateinit var accountManager: AccountManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tnlogin_activity)

        viewModel = ViewModelProviders.of(this).get(TNLoginViewModel::class.java)
        accountManager = AccountManager.get(this)
        // The ViewModel outlives recreation, so the accounts are read from AccountManager only
        // once and the list survives rotation.
        if (viewModel.recentAccounts.value == null) {
            viewModel.recentAccounts.value = ArrayList(accountManager.getAccountsByType(ACCOUNT_TYPE).asList())
        }

        findViewById<Button>(R.id.loginBackBtn).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.newDriverBtn).setOnClickListener { showFragment(SCREEN_NEW_DRIVER) }
        findViewById<Button>(R.id.loginActionBtn).setOnClickListener {
            // The action button is hidden on the driver list, so that screen needs no case here.
            when (val fragment = supportFragmentManager.findFragmentById(R.id.loginFragmentContainer)) {
                is TNNewDriverFragment -> fragment.createNewDriver()
                is TNLoginFragment -> fragment.performLogin()
                is TNChangePasswordFragment -> fragment.performChangePassword()
            }
        }
        // Keeps the title and buttons in step when Back pops a screen.
        supportFragmentManager.addOnBackStackChangedListener { showScreen() }

        // After recreation the FragmentManager restores the fragments and the back stack itself.
        // Adding them again would stack duplicates.
        if (savedInstanceState == null) {
            // The driver list goes in first, so the screens opened on top of it go back to it.
            showFragment(SCREEN_DRIVER_LIST)
            // The authenticator asks for a token of a driver (ARG_ACCOUNT_NAME) or for a new one.
            val accountName = intent.getStringExtra(ARG_ACCOUNT_NAME)
            if (accountName != null) {
                viewModel.selectedAccount = accountManager.getAccountsByType(ACCOUNT_TYPE).firstOrNull { it.name == accountName }
                // An account name that isn't on this device leaves the driver list shown.
                viewModel.selectedAccount?.let { showFragment(SCREEN_LOGIN) }
            } else if (intent.getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
                showFragment(SCREEN_NEW_DRIVER)
            }
        } else {
            showScreen()
        }
    }

    /**
     * Shows the screen of fragmentType (a SCREEN_* value). The driver list is the first screen;
     * every other screen goes back to the one it was opened from, or, with clearBackStack, the
     * back stack is emptied first.
     */
    fun showFragment(fragmentType: Int, clearBackStack: Boolean = false) {
        if (clearBackStack) {
            // With a null name and POP_BACK_STACK_INCLUSIVE every entry is popped, which brings
            // back the driver list.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val fragment = when (fragmentType) {
            SCREEN_NEW_DRIVER -> TNNewDriverFragment.newInstance()
            SCREEN_LOGIN -> TNLoginFragment.newInstance()
            SCREEN_CHANGE_PASSWORD -> TNChangePasswordFragment.newInstance()
            else -> TNDriverFragment.newInstance()
        }
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.loginFragmentContainer, fragment)
        // The driver list is never on the back stack, so Back on it finishes the activity
        // cancelled.
        if (fragmentType != SCREEN_DRIVER_LIST) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
        // Runs the commit now, so showScreen below finds the new fragment in the container, not
        // the old one.
        supportFragmentManager.executePendingTransactions()
        showScreen()
    }

    /**
     * Logs the selected driver in with password and closes the screen with RESULT_OK. The password
     * must be the one stored for the driver: the one the server just accepted, or, when the
     * server could not be reached, the one of their last login.
     */
    fun loginAndClose(password: String) {
        val account = viewModel.selectedAccount ?: return
        // The stored password is the only check here. A wrong one shows a dialog and keeps the
        // screen open.
        if (password != accountManager.getPassword(account)) {
            showMsgDialog(this, getString(R.string.invalid_password), getString(R.string.incorrect_password_msg))
            return
        }

        // The logged-in flag and the login time are written to the account before the broadcast
        // and the result go out.
        val user = TNUserManager.getUserFromJSON(accountManager.getUserData(account, KEY_USER_DATA))
        user.isLoggedIn = true
        user.lastLoginTime = Date()
        accountManager.setUserData(account, KEY_USER_DATA, TNUserManager.getJSONFromUser(user))
        // The token is null when the user data holds no auth.
        accountManager.setAuthToken(account, AUTHTOKEN_TYPE_FULL_ACCESS, user.auth?.token)

        sendBroadcast(Intent(ACTION_DRIVER_LOGGED_IN).putExtra(TN_USER_ID, user.id))
        viewModel.sendEvent(this, user, "LogonDriver", TNUserManager.getSelectedVehicle(this, account)?.id, "user", null)

        // Hands the account name, type and token back to whoever asked the authenticator for a
        // token.
        setAccountAuthenticatorResult(Bundle().apply {
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            putString(AccountManager.KEY_AUTHTOKEN, user.auth?.token)
        })
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Sends the driver's log-off event; the driver list has already logged them off.
     */
    fun sendLogoutEvent(user: User, vehicleId: Long?) {
        viewModel.sendEvent(this, user, "LogoffDriver", vehicleId, "user", null)
    }

    /**
     * Title and buttons of the screen the container shows.
     */
    private fun showScreen() {
        // Read from the container, not from the last showFragment call, so it is right after Back
        // and after recreation.
        viewModel.currentScreen = when (supportFragmentManager.findFragmentById(R.id.loginFragmentContainer)) {
            is TNNewDriverFragment -> SCREEN_NEW_DRIVER
            is TNLoginFragment -> SCREEN_LOGIN
            is TNChangePasswordFragment -> SCREEN_CHANGE_PASSWORD
            else -> SCREEN_DRIVER_LIST
        }
        val screen = viewModel.currentScreen
        findViewById<TextView>(R.id.loginTitleText).setText(
            when (screen) {
                SCREEN_NEW_DRIVER -> R.string.new_driver
                SCREEN_LOGIN -> R.string._login
                SCREEN_CHANGE_PASSWORD -> R.string.change_password_title
                else -> R.string.drivers
            }
        )
        findViewById<View>(R.id.newDriverBtn).visibility = if (screen == SCREEN_DRIVER_LIST) View.VISIBLE else View.GONE
        val actionButton = findViewById<Button>(R.id.loginActionBtn)
        actionButton.visibility = if (screen == SCREEN_DRIVER_LIST) View.GONE else View.VISIBLE
        actionButton.setText(if (screen == SCREEN_CHANGE_PASSWORD) R.string._change else R.string._login)
    }
}
