/*
 * Answers the system AccountManager for these accounts and never checks a password itself. It
 * hands back either the cached token, or an intent that loginIntent builds with the authenticator
 * response, account type and token type. Only the full-access token type is served; any other type
 * gets an error-message bundle.
 */
package com.galritro.apac.common.authentication

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.galritro.apac.common.login.TNLoginActivity

/**
 * The account authenticator of the GalriTro account types (ACCOUNT_TYPE, and the internal and
 * attribute-sharing accounts, which are only added explicitly). Adding an account, or a token for
 * an account that has none cached, goes through the login screen.
 */
class TNUserAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?
    ): Bundle {
        // Returning the intent under KEY_INTENT makes AccountManager start the login screen, and
        // the response inside it lets that screen report the new account back.
        val intent = loginIntent(response, accountType, authTokenType)
        intent.putExtra(ARG_IS_ADDING_NEW_ACCOUNT, true)
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, intent) }
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account,
        authTokenType: String?,
        options: Bundle?
    ): Bundle {
        // Any other type, null included, fails at once without looking up a token.
        if (authTokenType != AUTHTOKEN_TYPE_FULL_ACCESS) {
            return Bundle().apply { putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType") }
        }

        // peekAuthToken only reads the cached token and never prompts; null and empty both count
        // as no token.
        val authToken = AccountManager.get(context).peekAuthToken(account, authTokenType)
        if (!authToken.isNullOrEmpty()) {
            // Name, type and token together form the success result that AccountManager passes on
            // to the caller.
            return Bundle().apply {
                putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
                putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                putString(AccountManager.KEY_AUTHTOKEN, authToken)
            }
        }

        // No token cached: the driver logs in again.
        val intent = loginIntent(response, account.type, authTokenType)
        // The account name tells the login screen which existing account to log in again, whereas
        // addAccount sets ARG_IS_ADDING_NEW_ACCOUNT instead.
        intent.putExtra(ARG_ACCOUNT_NAME, account.name)
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, intent) }
    }

    override fun getAuthTokenLabel(authTokenType: String?): String {
        // Any other type is returned as its own label; a null type becomes the text "null" through
        // the string template.
        return if (authTokenType == AUTHTOKEN_TYPE_FULL_ACCESS) AUTHTOKEN_TYPE_FULL_ACCESS_LABEL else "$authTokenType"
    }

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle {
        // Reports false for any feature list, so a request for these accounts with required
        // features matches none.
        return Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
    }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle {
        throw UnsupportedOperationException()
    }

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? {
        return null
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? {
        return null
    }

    private fun loginIntent(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?): Intent {
        return Intent(context, TNLoginActivity::class.java)
            .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
            .putExtra(ARG_ACCOUNT_TYPE, accountType)
            .putExtra(ARG_AUTH_TYPE, authTokenType)
    }
}
