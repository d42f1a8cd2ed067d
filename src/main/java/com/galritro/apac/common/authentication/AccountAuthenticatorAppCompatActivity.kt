/*
 * Gives AppCompat activities the account authenticator flow: the AccountAuthenticatorResponse is
 * read from the launch intent, the caller is told the request is continuing, and finish reports a
 * result or a cancellation. buildIntent and putAccountName build the launch intent that carries
 * the response, account type, token type and account name. setAccountAuthenticatorResult must be
 * called before finish for a result to reach the caller.
 */
package com.galritro.apac.common.authentication

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class AccountAuthenticatorAppCompatActivity : AppCompatActivity() {

    companion object {
        val EXTRA_ACCOUNT_NAME = "authAccount"
        val EXTRA_ACCOUNT_TYPE = "accountType"
        val EXTRA_AUTH_TOKEN_TYPE = "app:authTokenType"

        private val EXTRA_FRAGMENT_CLASS = "app:contentFragment"

        fun buildIntent(
            context: Context,
            response: AccountAuthenticatorResponse,
            accountType: String,
            authTokenType: String
        ): Intent {
            return Intent(context, AccountAuthenticatorAppCompatActivity::class.java)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                .putExtra(EXTRA_ACCOUNT_TYPE, accountType)
                .putExtra(EXTRA_AUTH_TOKEN_TYPE, authTokenType)
        }

        fun putAccountName(intent: Intent, accountName: String): Intent {
            return intent.putExtra(EXTRA_ACCOUNT_NAME, accountName)
        }
    }

    private var mAccountAuthenticatorResponse: AccountAuthenticatorResponse? = null

    private var mResultBundle: Bundle? = null

    fun setAccountAuthenticatorResult(result: Bundle) {
        mResultBundle = result
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        mAccountAuthenticatorResponse =
            intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        // onRequestContinued tells AccountManager the request is still in progress while the user
        // interacts.
        mAccountAuthenticatorResponse?.onRequestContinued()
    }

    override fun finish() {
        // With no result bundle set, the caller gets ERROR_CODE_CANCELED; clearing the response
        // afterwards means a second finish call sends nothing.
        mAccountAuthenticatorResponse?.also { response ->
            mResultBundle?.also {
                response.onResult(it)
            } ?: response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled")
            mAccountAuthenticatorResponse = null
        }
        super.finish()
    }
}
