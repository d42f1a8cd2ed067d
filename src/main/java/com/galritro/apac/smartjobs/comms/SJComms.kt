/*
 * Connects the app to a message publisher that it receives through callbacks. At construction it
 * works out a base HTTP endpoint from the device environment and the user's region. Once onInit
 * has supplied a publisher, the send and request methods wrap runsheet events, attachment events,
 * driver events, registration requests and config requests as CommsMessages and hand them to it.
 * Bodies are JSON or gzipped CBOR, filled in with the device id, GPS and time, and routed by
 * application name. An incoming message whose type is "welnorix.runsheet" and whose body type is
 * UPDATED becomes a broadcast Intent carrying the runsheet id.
 */
package com.galritro.apac.smartjobs.comms

import android.content.Context
import android.content.Intent

import au.net.welnorix.cbor.CborBuilder
import au.net.welnorix.cbor.model.MapItem
import au.net.welnorix.cbor.model.NumberItem

import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.net.CommonProtocol
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsPublisher
import com.galritro.apac.common.settings.EndPoints
import com.galritro.apac.smartjobs.SJApplication

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.text.Charsets

import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class SJComms @JvmOverloads constructor(private val context: Context, private val commonProtocol: CommonProtocol = CommonProtocol(context)) :
    CommsNotify {

    private val commonUtils: Utils = (context.applicationContext as SJApplication).commonUtils
    private val appGps: AppGps = (this.context.applicationContext as SJApplication).appGps

    /**
     * Set only in onInit, so any publish before that throws UninitializedPropertyAccessException.
     */
    private lateinit var publisher: CommsPublisher
    var baseUrl: String = ""

    init {
        baseUrl = ""

        val env = commonUtils.environment()
        val region = TNUserManager.getRegion(this.context)
        Timber.d("ENV IS $env REGION IS $region")

        // Computed once here; nothing else in this class reads or changes baseUrl.
        baseUrl = EndPoints.getNextGenEndPoint(env, region)
        Timber.d("BASE HTTP URL IS $baseUrl")
    }

    override fun onInit(p: CommsPublisher) {
        this.publisher = p
    }

    @Throws(JSONException::class)
    override fun onConnect(sendReg: Boolean): Boolean {
        Timber.d("Connected")
        // Registration goes out before config, and only when sendReg is true; the same flag is
        // returned to the caller.
        if (sendReg)
        {
            requestRegistration()
            requestConfig()
        }

        return sendReg
    }

    override fun onDisconnect() {
        Timber.d("Disconnected")
    }

    @Throws(JSONException::class)
    override fun onMessage(msg: CommsMessage) {
        Timber.d("MSG RECEIVED: %s", msg.routingKey)

        // If headers is null or has no messageType, toString() yields "null", which matches no
        // branch below, so the message is dropped.
        val msgType = msg.headers?.get("messageType").toString()
        Timber.i("CommonNotify::onMessage() - comms message: $msgType, routing key ${msg.routingKey!!}")

        // The type is lowercased before matching, so "Welnorix.Runsheet" also matches.
        when (msgType.lowercase(Locale.getDefault())) {
            "welnorix.runsheet" -> {
                val res = JSONObject(msg.body?.toString(Charsets.UTF_8))
                // Any body type other than UPDATED is ignored without a broadcast.
                if (res.has("type") && res.get("type") == "UPDATED") {
                    val intent = Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE")
                    intent.putExtra("receive.action", "update.run")
                    // getJSONObject and getString throw JSONException when runsheet or id is
                    // missing, and onMessage declares that exception.
                    intent.putExtra("runsheet.id", res.getJSONObject("runsheet").getString("id"))
                    context.sendBroadcast(intent)
                    return
                }
            }
        }
    }

    @Throws(JSONException::class)
    override fun requestRegistration() {
        publisher.publish(commonProtocol.registrationReq())
    }

    override fun requestConfig(externalServices: ArrayList<String>) {
        // The externalServices argument is ignored; the request always names only SMARTJOBS.
        publisher.publish(commonProtocol.configReq(arrayOf("SMARTJOBS")))
    }

    override fun requestConfigOnRequestedService(
        serviceCode: String,
        externalServices: ArrayList<String>,
    ) {
        // Only these two service codes trigger a config request; any other code does nothing.
        if(serviceCode == "SMARTJOBS" || serviceCode == "SMARTJOBS_CUSTOMER")
            requestConfig(externalServices)
    }

    @Throws(JSONException::class)
    fun sendEvent(request: AsyncWebServiceRequest) {
        publisher.publish(runsheetEventCommsMsg(request))

    }

    fun sendAttachmentEvent(request: AsyncWebServiceRequest) {
        publisher.publish(attachmentEventCommsMsg(request))
    }

    fun sendDriverEvent(userId: Long, eventType: String) {
        publisher.publish(driverEventCommsMsg(userId, eventType))
    }

    @Throws(JSONException::class)
    private fun runsheetEventCommsMsg(request: AsyncWebServiceRequest): CommsMessage {
        // Each message gets a fresh random UUID as its id.
        val msg = CommsMessage(id = UUID.randomUUID().toString())
        val content = JSONObject(request.content)
        content.put("DeviceId", commonUtils.deviceImei() )
        content.put("EventDateTime", DateTime.now().toString())
        val gps = commonUtils.toJsonGps(AppGps.currentGps())
        // The At key is dropped from the GPS JSON before it is embedded.
        gps.remove("At");
        content.put("GPS", gps)
        content.put("Odo", appGps.getOdo())
        msg.body = content.toString().toByteArray(charset = Charsets.UTF_8)
        // httpMethod carries the request URL, and httpOneWay marks the call as one-way.
        msg.headers = mapOf(
            "applicationName" to commonUtils.applicationName(),
            "applicationVersion" to "1.7.7",
            "messageType" to "welnorix.runsheets",
            "messageVersion" to "1.0.0",
            "messageFormat" to request.mimeType,
            "apiKey" to SJApplication.webServiceApiKey,
            "httpMethod" to request.requestURL,
            "httpOneWay" to "true",
        )

        // For example, an application name of "SmartJobs" gives the routing key
        // "smartjobs.runsheets".
        msg.routingKey = commonUtils.applicationName().lowercase(Locale.getDefault()) + ".runsheets"
        Timber.d("Sending event : $content")
        return msg
    }

    private fun attachmentEventCommsMsg(request: AsyncWebServiceRequest): CommsMessage {
        val msg = CommsMessage(id = UUID.randomUUID().toString())
        // Single-letter keys are added to the request's CBOR map: G for GPS, T for the timestamp,
        // D for the device and U for the user.
        val content: MapItem = request.cborContent

        content.put("G", commonUtils.toCborGps(AppGps.currentGps()));
        val dt = DateTime.now()
        content.put("T", _toCborTimestamp(dt.getMillis()));
        content.put("D", commonUtils.deviceImei());
        val user = TNUserManager.getLoggedInUser(context = commonUtils.context)
        // U is written only when a user is logged in; otherwise the map goes out without it.
        if (user != null) {
            content.put("U", _toCborID(user.id));
        }

        // The map is CBOR-encoded and gzipped, which matches the messageFormat header below.
        msg.body = CborBuilder().add(content).buildGzip()

        msg.headers = mapOf(
            "applicationName" to commonUtils.applicationName(),
            "applicationVersion" to "1.7.7",
            "messageType" to "welnorix.runsheets",
            "messageVersion" to "1.0.0",
            "messageFormat" to "application/cbor+gzip",
            "apiKey" to SJApplication.webServiceApiKey,
            "httpMethod" to request.requestURL,
            "httpOneWay" to "true",
        )

        msg.routingKey = commonUtils.applicationName().lowercase(Locale.getDefault()) + ".runsheets"
        Timber.d("Sending Attachment event ")
        return msg;
    }

    private fun driverEventCommsMsg(userId: Long, eventType: String): CommsMessage {
        val msg = CommsMessage(id = UUID.randomUUID().toString())
        val content = JSONObject();
        // When userId is 0 or negative the body stays as "{}", and it is still published.
        if (userId > 0) {
            try {
                content.put("GPS", commonUtils.toJsonGps(AppGps.currentGps()))
                content.put("Odo", appGps.getOdo())
                content.put("RecordType", "DE")
                content.put("DriverId", userId)
                content.put("Action", eventType)
                val cal: Calendar = Calendar.getInstance()
                val tz: TimeZone = cal.timeZone
                content.put("Timezone", tz.id)
                val eventDate = Date()
                content.put("EventDateTime", commonUtils.dateTimeFormatter.format(eventDate));
                content.put("DeviceId", commonUtils.deviceImei())
            } catch (e: JSONException) {
                Timber.e(e);
            }
        }
        msg.body = content.toString().toByteArray(charset = Charsets.UTF_8);
        // Unlike the runsheet messages, these headers carry a separate messageId UUID, distinct
        // from msg.id, and no apiKey or httpMethod.
        msg.headers = mapOf(
            "messageId" to UUID.randomUUID().toString(),
            "applicationName" to commonUtils.applicationName(),
            "applicationVersion" to "1.7.7",
            "messageType" to "welnorix.de",
            "messageVersion" to "1.0.0",
            "messageFormat" to "application/json",
        )

        // For example, "SmartJobs" gives the routing key "smartjobs.de".
        msg.routingKey = commonUtils.applicationName().lowercase(Locale.getDefault()) + "." + "de"
        Timber.d("Sending Driver event ");
        return msg;
    }

    // CBOR tag 39 marks the value as an identifier
    private fun _toCborID(id: Long): NumberItem {
        val idItem = NumberItem(id)
        idItem.tag = 39
        return idItem
    }

    // CBOR tag 1: epoch-based date/time in seconds
    private fun _toCborTimestamp(ts: Long): NumberItem {
        // Integer division drops the milliseconds, so 12345 ms becomes 12 seconds, as tag 1
        // expects.
        val tsItem = NumberItem(ts / 1000)
        tsItem.tag = 1
        return tsItem
    }
}
