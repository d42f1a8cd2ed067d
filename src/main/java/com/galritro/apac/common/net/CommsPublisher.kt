/*
 * Outbound side: publishes messages, adds bindings by value and reconnects.
 */
package com.galritro.apac.common.net

interface CommsPublisher {
    fun publish(msg: CommsMessage)
    fun addBinding(value: String)
    fun reconnect()
}
