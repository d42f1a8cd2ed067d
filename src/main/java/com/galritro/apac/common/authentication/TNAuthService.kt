/*
 * Bound service that gives the account framework a new TNUserAuthenticator's binder on each bind.
 */
package com.galritro.apac.common.authentication

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TNAuthService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        val authenticator = TNUserAuthenticator(this)
        return authenticator.iBinder
    }
}
