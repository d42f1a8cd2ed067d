package com.galritro.apac.common.net

import android.content.Context

import com.galritro.apac.common.device.Utils

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the device's own messages to the back office, published to the `welnorix` exchange:
 *
 * - registration request: routing key `device.registration`, messageType `welnorix.registration`,
 *   body `{"RecordType":"REG","DeviceId","Application","Package","Model","EventDateTime","ReplyTo"}`;
 * - config request: routing key `device.config`, messageType `welnorix.config.request`, body
 *   `{"RecordType":"CONFIG","DeviceId","Services":[codes],"EventDateTime","ReplyTo"}`;
 * - MDM response: routing key = the command's ReplyTo, messageType `mdm.response`, body the
 *   response with RecordType, DeviceId and EventDateTime added.
 *
 * ReplyTo is the device id, the routing key the device's queue is bound to, so the answer (a
 * `welnorix.config` message) comes back to this device. Bodies are UTF-8 JSON.
 */
class CommonProtocol(context: Context) {

    private val utils = Utils(context)

    fun registrationReq(): CommsMessage {
        val msg = message("device.registration", "welnorix.registration")
        val body = JSONObject()
        body.put("RecordType", "REG")
        body.put("DeviceId", utils.deviceImei())
        body.put("Application", utils.applicationName())
        body.put("Package", utils.applicationPackage())
        body.put("Model", utils.deviceModel())
        // This is the message's own eventAt, which publish also stores on the record, so the body
        // and the record agree.
        body.put("EventDateTime", msg.eventAt)
        body.put("ReplyTo", utils.deviceImei())
        msg.body = body.toString().toByteArray(Charsets.UTF_8)
        return msg
    }

    /**
     * Asks for the configuration of the given services (service codes such as "SMARTJOBS").
     */
    fun configReq(services: Array<String>): CommsMessage {
        val msg = message("device.config", "welnorix.config.request")
        val body = JSONObject()
        body.put("RecordType", "CONFIG")
        body.put("DeviceId", utils.deviceImei())
        // An empty array still sends "Services": [].
        body.put("Services", JSONArray(services.toList()))
        body.put("EventDateTime", msg.eventAt)
        body.put("ReplyTo", utils.deviceImei())
        msg.body = body.toString().toByteArray(Charsets.UTF_8)
        return msg
    }

    /**
     * Adds its fields to the caller's response object itself, replacing any RecordType, DeviceId
     * or EventDateTime already there.
     */
    fun mdmResponse(recordType: String, replyTo: String, response: JSONObject): CommsMessage {
        // Routed by the command's ReplyTo, so the answer goes where the command asked.
        val msg = message(replyTo, "mdm.response")
        response.put("RecordType", recordType)
        response.put("DeviceId", utils.deviceImei())
        response.put("EventDateTime", msg.eventAt)
        msg.body = response.toString().toByteArray(Charsets.UTF_8)
        return msg
    }

    private fun message(routingKey: String, messageType: String): CommsMessage {
        // A fresh UUID per message becomes its AMQP message id, so two calls with the same body
        // still make two messages.
        val msg = CommsMessage(UUID.randomUUID().toString())
        msg.routingKey = routingKey
        // publish stores these as header rows and takes messageFormat as the record's MIME type.
        msg.headers = mapOf(
            "applicationName" to utils.applicationName(),
            "messageType" to messageType,
            "messageVersion" to "1.0.0",
            "messageFormat" to "application/json"
        )
        return msg
    }
}
