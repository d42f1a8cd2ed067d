/*
 * Callback contract for a messaging client: it receives the publisher on init, connection changes
 * and incoming messages, and it can request config or registration.
 */
package com.galritro.apac.common.net

import org.json.JSONException

interface CommsNotify {

    @Throws(JSONException::class)
    fun onMessage(msg: CommsMessage)

    fun onInit(p: CommsPublisher)

    fun onDisconnect()

    @Throws(JSONException::class)
    fun onConnect(sendReg: Boolean): Boolean

    fun requestConfig(externalServices : ArrayList<String> = arrayListOf())

    fun requestConfigOnRequestedService(serviceCode: String, externalServices : ArrayList<String> = arrayListOf())

    @Throws(JSONException::class)
    fun requestRegistration()
}
