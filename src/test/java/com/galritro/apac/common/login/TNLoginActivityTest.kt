/*
 * Drives the login screen under Robolectric against one BackOffice server, which is started from
 * the sample data and shared by every test in the class. Each test opens the screen the way an app
 * does, through TNUserManager.showLoginScreenForResult from a bare activity, and then works the
 * rows, fields and buttons. It then checks the accounts of type "com.tnau.auth" in AccountManager,
 * their password, their "user.data" JSON and their token, along with the dialogs shown.
 * Back-office answers arrive on other threads, so await pumps the main looper until a condition
 * holds. The database is closed and its instance dropped after each test.
 */
package com.galritro.apac.common.login

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import backoffice.BackOffice
import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.ui.CustomInputText
import java.nio.file.Paths
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The driver login screen as the app opens it (TNUserManager.showLoginScreenForResult), signing
 * in against the back-office stand-in with the drivers of its sample data.
 */
@RunWith(RobolectricTestRunner::class)
class TNLoginActivityTest {

    companion object {
        private var backOffice: BackOffice? = null

        @AfterClass
        @JvmStatic
        fun stopBackOffice() {
            // Runs once, after the last test of the class, so every test in between shares the
            // same running server.
            backOffice?.stop()
            backOffice = null
        }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val accountManager = AccountManager.get(context)

    /**
     * Started by the first test, once Robolectric has put its TLS provider (Conscrypt) first: the
     * stand-in's HTTPS server takes the default one, and the JDK's can't start behind Conscrypt.
     */
    @Before
    fun startBackOffice() {
        // The null check makes only the first test start the server; the path is resolved against
        // the test's working directory.
        if (backOffice == null) backOffice = BackOffice.start(Paths.get("stubs/backoffice/sample-data.json"))
    }

    @After
    fun closeDatabase() {
        // Closes the open database before the singleton is dropped, so the next CommonDatabase.get
        // does not find this test's instance.
        CommonDatabase.get(context).close()
        CommonDatabase.destroyInstance()
    }

    @Test
    fun aNewDriverWithTheRightPasswordIsSignedInWithAnAccountAndTheScreenClosesOk() {
        // A plain activity that is set up, so its shadow can record the intent that TNUserManager
        // starts from it.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        TNUserManager.showLoginScreenForResult(caller)
        val started = shadowOf(caller).nextStartedActivityForResult
        // The login screen must be started for a result with request code 10001.
        assertEquals(10001, started.requestCode)
        // Builds the login activity from the recorded intent, so it gets the same extras as it
        // would on a device.
        val login = Robolectric.buildActivity(TNLoginActivity::class.java, started.intent).setup().get()

        enterNewDriver(login, "aturner", "alex-drives-1")
        // Sign-in finishes only after the back office answers, so the screen's finish is awaited
        // rather than checked at once.
        await { login.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // single() fails unless sign-in created exactly one account of this type.
        val account = accountManager.getAccountsByType("com.tnau.auth").single()
        assertEquals("aturner", account.name)
        assertEquals("alex-drives-1", accountManager.getPassword(account))
        // The user is stored as JSON under "user.data" and read back the same way the app reads
        // it.
        val user = TNUserManager.getUserFromJSON(accountManager.getUserData(account, "user.data"))
        assertEquals(11L, user.id)
        assertTrue(user.isLoggedIn)
        assertTrue(user.auth?.token?.isNotEmpty() == true)
        // The same token must also be stored as the account's auth token of type "Full access".
        assertEquals(user.auth?.token, accountManager.peekAuthToken(account, "Full access"))
        assertEquals(11L, TNUserManager.getLoggedInUser(context)?.id)
    }

    @Test
    fun aDriverOnTheListSignsInAgainWithTheirPasswordAndGetsANewToken() {
        // The first sign-in creates the account and the driver's row; logging out leaves both in
        // place for the second sign-in below.
        signInNewDriver("aturner", "alex-drives-1")
        val firstToken = TNUserManager.getAuthTokenOfLoggedInUser(context)
        TNUserManager.logOutUser(context)

        val login = openLoginScreen()
        // Tapping the name on an existing row picks that driver, so only the password is typed.
        driverRow(login, "aturner").findViewById<TextView>(R.id.driverNameText).performClick()
        login.findViewById<CustomInputText>(R.id.passwordText).text = "alex-drives-1"
        login.findViewById<Button>(R.id.loginActionBtn).performClick()
        await { login.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        val account = accountManager.getAccountsByType("com.tnau.auth").single()
        val token = accountManager.peekAuthToken(account, "Full access")
        // Signing in again must issue a token that differs from the first one.
        assertNotEquals(firstToken, token)
        assertEquals(token, TNUserManager.getAuthTokenOfLoggedInUser(context))
        assertEquals(11L, TNUserManager.getLoggedInUser(context)?.id)
    }

    @Test
    fun aWrongPasswordShowsTheAttemptsLeftAndAddsNoAccount() {
        val login = openLoginScreen()
        enterNewDriver(login, "aturner", "not-my-password")
        // The refusal comes from the back office, so the test waits for a dialog to show instead
        // of idling once.
        await { dialogText() != null }

        // The sample company locks a driver after 5 failed attempts.
        assertEquals(
            context.getString(R.string.invalid_credentials_msg) + "\n\n" + context.getString(R.string.login_attempts_left_msg, 4),
            dialogText()
        )
        assertFalse(login.isFinishing)
        // A failed attempt must not create an account.
        assertEquals(0, accountManager.getAccountsByType("com.tnau.auth").size)
    }

    @Test
    fun anEmptyUserNameIsRefusedBeforeAskingTheBackOffice() {
        val login = openLoginScreen()
        enterNewDriver(login, "", "alex-drives-1")
        // A single idle is enough, because the empty name is refused on the main thread without a
        // network round trip.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(context.getString(R.string.invalid_username_msg), dialogText())
        assertFalse(login.isFinishing)
        assertEquals(0, accountManager.getAccountsByType("com.tnau.auth").size)
    }

    @Test
    fun aSignedInDriverChangesTheirPasswordAndIsLoggedOff() {
        signInNewDriver("snguyen", "sam-drives-2")

        val login = openLoginScreen()
        // Each driver row has its own change-password button; it switches the screen to the old,
        // new and confirm fields used below.
        driverRow(login, "snguyen").findViewById<View>(R.id.changePwdBtn).performClick()
        login.findViewById<CustomInputText>(R.id.oldPasswordText).text = "sam-drives-2"
        login.findViewById<CustomInputText>(R.id.newPasswordText).text = "sam-drives-3"
        login.findViewById<CustomInputText>(R.id.confirmNewPasswordText).text = "sam-drives-3"
        login.findViewById<Button>(R.id.loginActionBtn).performClick()
        // Waits for this particular message, since an earlier dialog could already be showing
        // while the request runs.
        await { dialogText() == context.getString(R.string.password_changed_msg) }

        val account = accountManager.getAccountsByType("com.tnau.auth").single()
        // The stored password follows the change.
        assertEquals("sam-drives-3", accountManager.getPassword(account))
        // A password change also logs the driver off.
        assertNull(TNUserManager.getLoggedInUser(context))
        // OK on the message goes back to the driver list.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.okBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The title text shows which view the screen is in; after OK it must read the drivers list
        // title again.
        assertEquals(context.getString(R.string.drivers), login.findViewById<TextView>(R.id.loginTitleText).text.toString())
    }

    @Test
    fun aDriverLoggedOffOnTheListAndDeletedLosesTheAccount() {
        signInNewDriver("aturner", "alex-drives-1")

        val login = openLoginScreen()
        // Log off asks for confirmation, so the confirm button of the newest dialog is clicked
        // before idling.
        driverRow(login, "aturner").findViewById<Button>(R.id.logOffBtn).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.confirmOkBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(TNUserManager.getLoggedInUser(context))
        // last() takes the most recent logged-out broadcast; it throws if none was sent.
        val loggedOut = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last { it.action == ACTION_DRIVER_LOGGED_OUT }
        // The broadcast carries the driver's id, 11 for this sample driver, or -1 if the extra is
        // missing.
        assertEquals(11L, loggedOut.getLongExtra(TN_USER_ID, -1))

        // The row stays on the list after logging off, so it can still be found and deleted.
        driverRow(login, "aturner").findViewById<Button>(R.id.deleteBtn).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.confirmOkBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Deleting a logged-off driver removes their account entirely.
        assertEquals(0, accountManager.getAccountsByType("com.tnau.auth").size)
    }

    /** The login screen as TNUserManager opens it from an app screen. */
    private fun openLoginScreen(): TNLoginActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        TNUserManager.showLoginScreenForResult(caller)
        // The intent is taken with nextStartedActivity here, because the request code is already
        // checked in the first test.
        return Robolectric.buildActivity(TNLoginActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
    }

    /** New driver, their user name and password, and the action button. */
    private fun enterNewDriver(login: TNLoginActivity, username: String, password: String) {
        // Switches the screen to entering a driver who has no row yet.
        login.findViewById<Button>(R.id.newDriverBtn).performClick()
        login.findViewById<CustomInputText>(R.id.userNameText).text = username
        login.findViewById<CustomInputText>(R.id.passwordText).text = password
        login.findViewById<Button>(R.id.loginActionBtn).performClick()
    }

    private fun signInNewDriver(username: String, password: String) {
        val login = openLoginScreen()
        enterNewDriver(login, username, password)
        // Waits until the screen finishes, so the account exists before the caller goes on; the
        // activity itself is then dropped.
        await { login.isFinishing }
    }

    /** The driver list's row of the driver with this user name. */
    private fun driverRow(login: TNLoginActivity, username: String): View {
        // Throws if there is no account, or more than one, with this name.
        val account = accountManager.getAccountsByType("com.tnau.auth").single { it.name == username }
        val user = TNUserManager.getUserFromJSON(accountManager.getUserData(account, "user.data"))
        // Rows are tagged with the user's id, so the id from the stored JSON finds the row through
        // findViewWithTag.
        return login.findViewById<ViewGroup>(R.id.recentDriversContainer).findViewWithTag(user.id)
    }

    /**
     * Null until a dialog has been shown, or when the latest dialog has no msgTxt view.
     */
    private fun dialogText(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.msgTxt)?.text?.toString()

    /** Runs the main looper, its clock going on, until the condition holds (REST answers come in on other threads). */
    private fun await(condition: () -> Boolean) {
        // The limit is 15 seconds of wall-clock time, because the answers arrive on real threads.
        val until = System.currentTimeMillis() + 15000
        while (!condition()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out")
            // idleFor moves the looper's clock forward by 100 ms, so posts that are delayed run as
            // well as those due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives the network threads time to answer between two idles.
            Thread.sleep(20)
        }
    }
}
