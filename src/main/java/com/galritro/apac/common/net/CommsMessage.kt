/*
 * Carries one message (id, optional headers, routing key and raw body bytes), stamped with its
 * creation time.
 */
package com.galritro.apac.common.net

import org.joda.time.DateTime

class CommsMessage(val id: String) {
    var headers: Map<String, Any?>? = null

    var eventAt = DateTime.now().toString()
    var routingKey: String? = null

    var body: ByteArray? = null
}
