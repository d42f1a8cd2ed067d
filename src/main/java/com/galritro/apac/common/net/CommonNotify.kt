/*
 * Receives messages from a comms channel, acknowledges guaranteed-delivery ones over HTTP, and
 * dispatches by messageType header to either MDM command handling or configuration storage. MDM
 * commands (intent broadcast, SQL on app databases, status, ping, log capture, logoff, update and
 * reboot) each build a JSON reply whose payload sits under "RspData" with a "Status" field.
 * Replies are published through a shared CommsPublisher that must be set by onInit first, since
 * every publish uses a safe call and is skipped while it is null. Configuration messages are
 * written to CommonDatabase and may trigger change broadcasts or config requests on the wrapped
 * CommsNotify.
 */
package com.galritro.apac.common.net

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.logs.MdmLogger
import com.galritro.apac.common.settings.EndPoints

import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Wraps another CommsNotify: some MDM commands (status, update, reboot) are handed to it when it
 * is a ManagerCommsNotify, and config request callbacks go to it rather than to this class's own
 * empty overrides.
 */
class CommonNotify(val context: Context, private val commsNotify: CommsNotify) : CommsNotify {
    companion object {
        /**
         * Shared by all instances and marked volatile so a publisher set by onInit on one thread
         * is seen by handlers running on another.
         */
        @Volatile
        var publisher: CommsPublisher? = null
    }

    val TAG = "CommonNotify"

    /**
     * Holds the current log capture; a new one is only started when this is null or no longer
     * active, so overlapping "log" commands do not start a second logger.
     */
    var loggingThread: MdmLogger? = null
    val utils: Utils = Utils(context)
    /**
     * Builds the outgoing MDM response messages that are passed to publisher.publish.
     */
    val proto = CommonProtocol(context)

    override fun onInit(p: CommsPublisher) {
        publisher = p
    }

    override fun onConnect(sendReg: Boolean): Boolean {
        Timber.i("CommonNotify::Connected")

        return false
    }

    override fun onDisconnect() {

    }

    override fun requestRegistration() {
    }

    /**
     * Asks the server to resend guaranteed messages queued for this routing key; a null key is
     * sent as an empty string. The call is asynchronous and its result is only logged, so callers
     * get no success signal.
     */
    fun requestWaitingMessages(routingKey: String?) {
        val service = TNNetworkServiceGenerator.createService(
                GuaranteedDeliveryService::class.java,
                EndPoints.getNextGenEndPoint(utils.environment(), TNUserManager.getRegion(context)),
                "Token token=",
                utils.companyKey(),
                utils.deviceImei()
        )

        val call: Call<String> = service.requestWaitingGuaranteedMessages(routingKey ?: "")
        call.enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                Timber.e("requestWaitingMessages error - $t")
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                Timber.i("requestWaitingMessages success")
            }
        })
    }

    override fun onMessage(msg: CommsMessage) {

        // A missing header yields the string "null", which matches no branch below, so such
        // messages are only acknowledged and logged.
        val messageType = msg.headers?.get("messageType").toString()

        // The !! means a message without a routing key throws here, before it is acknowledged or
        // dispatched.
        Timber.i("CommonNotify::onMessage() - comms message: $messageType, routing key ${msg.routingKey!!}")

        // Acknowledgement happens before dispatch, so a message is acknowledged even if its
        // handler later throws.
        checkAndSendAcknowledgeGuaranteedMessage(msg)

        when (messageType.lowercase()) {
            "mdm.command" -> mdmRequest(msg)
            "welnorix.config" -> storeCommonConfig(msg)
        }
    }


    /**
     * Parses application configs from comms message
     * On value change - send broadcast with extras
     * String old.value
     * String new.value
     */
    private fun storeCommonConfig(msg: CommsMessage) {
        // A null body becomes an empty string, which JSONObject rejects with a JSONException, so a
        // config message needs a JSON object body.
        val bodyString = String(msg.body ?: ByteArray(0))
        val jsonBody = JSONObject(bodyString)
        val configArr = jsonBody.optJSONArray("Configurations")
        val servicesArr = jsonBody.optJSONArray("Services")
        val requestedServices = jsonBody.optJSONArray("RequestedServices")
        val db = CommonDatabase.get(context)

        Timber.i("CommonNotify::storeCommonConfig() - configurations: $configArr, services: $servicesArr, requestedServices: $requestedServices")

        // trigger request config on json
        if (msg.routingKey?.contains(utils.companySlug().toString()) == true) {
            // filter json and send request config event based on "RequestedServices"
            if (requestedServices != null) {
                Timber.i("Processing list of requested services")
                var requestedServicesObj: JSONObject

                for (i in 0 until requestedServices.length()) {
                    // Each element must be an object with a "Code" field; getString throws if it
                    // is absent.
                    requestedServicesObj = requestedServices.optJSONObject(i)
                    commsNotify.requestConfigOnRequestedService(
                        requestedServicesObj.getString("Code")
                    )
                }
            }
            if (servicesArr != null) {
                Timber.i("Processing list of external services for shell")

                val externalServices = ArrayList<String>()
                for (i in 0 until servicesArr.length()) {
                    val obj = servicesArr.getJSONObject(i)
                    // Only services with Type "E" are passed on; for
                    // [{"Code":"X","Type":"E"},{"Code":"Y","Type":"I"}] the SHELL request gets
                    // ["X"].
                    if (obj.getString("Type") == "E") {
                        externalServices.add(obj.getString("Code"))
                    }
                }
                commsNotify.requestConfigOnRequestedService("SHELL", externalServices)
            }
        } else {
            if (servicesArr != null) {
                Timber.i("Processing list of enabled device services")
                db.runInTransaction {
                    // Builds a JSON array string of service codes by hand; codes A and B give the
                    // value ["A","B"].
                    val svc = StringBuilder("[")
                    for (i in 0 until servicesArr.length()) {
                        val obj = servicesArr.getJSONObject(i)
                        if (i > 0) svc.append(",")
                        svc.append("\"").append(obj.getString("Code")).append("\"")
                    }
                    svc.append("]")
                    val config = Config(
                            environment = utils.environment(),
                            scope = "COMMON",
                            key = "enabled.services",
                            value = svc.toString(),
                            createdAt = DateTime.now().toString(),
                            source = "REGISTRATION"
                    )
                    // Delete then add replaces any earlier row with the same environment, scope
                    // and key, inside one transaction so readers never see the key missing.
                    db.configDao().delete(config.environment ?: "", config.scope ?: "", config.key ?: "")
                    db.configDao().add(config)
                }
            }

            if (configArr != null) {
                Timber.i("Processing list of service configurations")
                // Change intents are computed before the transaction below, because the comparison
                // needs the old local values that deleteAllRemoteConfigs removes.
                val broadcasts = mutableListOf<Intent>()
                for (i in 0 until configArr.length()) {
                    val obj = configArr.getJSONObject(i)
                    val config = Config(
                            environment = utils.environment(),
                            createdAt = DateTime.now().toString(),
                            key = obj.getString("Key"),
                            value = obj.getString("Value"),
                            scope = obj.getString("Service")
                    )
                    getConfigChangeIntent(
                        config.key ?: "",
                        config.scope ?: "",
                        config.value ?: "",
                        config.environment ?: "",
                        db
                    )?.also {
                        broadcasts.add(it)
                    }
                }
                db.runInTransaction {
                    val validKeys = arrayListOf<String>("enabled.services")
                    // Clears all remote configs first so keys absent from this message do not
                    // survive; each key in the message is then re-added with source REMOTE.
                    db.configDao().deleteAllRemoteConfigs()
                    for (i in 0 until configArr.length()) {
                        val obj = configArr.getJSONObject(i)

                        val config = Config(
                                environment = utils.environment(),
                                createdAt = DateTime.now().toString(),
                                key = obj.getString("Key"),
                                value = obj.getString("Value"),
                                scope = obj.getString("Service"),
                                source = "REMOTE"
                        )

                        db.configDao().delete(config.environment ?: "", config.scope ?: "", config.key ?: "")
                        db.configDao().add(config)
                        validKeys.add(config.key!!)
                    }
                }

                // Written after the transaction, outside it, marking that a config set has been
                // received at least once.
                db.configDao().add(
                    Config(
                        environment = utils.environment(),
                        createdAt = DateTime.now().toString(),
                        key = "config.initialised",
                        value = "true",
                        scope = "COMMON",
                        source = "DEVICE"
                    )
                )
                // Broadcasts are sent only after the new values are stored, so a receiver that
                // reads the database sees the new value.
                for (broadcast in broadcasts) {
                    context.sendBroadcast(broadcast)
                }
            }
        }
        db.configDao().isServiceEnabledSync(utils.environment()!!, "COMMON")
        Timber.i("'COMMON' service now enabled? TRUE")
    }

    private fun getConfigChangeIntent(
        key: String,
        service: String,
        value: String,
        environment: String,
        db: CommonDatabase
    ): Intent? {
        // Scans the registered config watchers for one matching both key and service; only the
        // first match whose stored value differs returns an intent.
        configChangeNotify.forEach { config ->
            if (config.key == key && config.service == service) {
                val local = db.configDao().findConfig(environment, service, key)
                // With no stored row, local?.value is null and so differs from any value; the
                // broadcast then reports old.value as an empty string.
                if (local?.value != value) {
                    Timber.d("CONFIG CHANGED FOR KEY ${key} LOCAL ${local?.value ?: ""} REMOTE $value")
                    // The extras are put on the watcher's own Intent object, so each change
                    // overwrites the extras of the previous one.
                    config.broadcastOnChange.putExtra("old.value", local?.value ?: "")
                    config.broadcastOnChange.putExtra("new.value", value)
                    config.broadcastOnChange.putExtra("config.key",key)
                    return config.broadcastOnChange
                }
            }
        }
        return null
    }


    /**
     * Builds the reply for a "log" request from the collected lines, echoing the request's
     * RecordType and replying to its ReplyTo, with Status always OK.
     */
    fun sendLogs(msg: CommsMessage, logs: List<String>) {
        val bodyString = String(msg.body ?: ByteArray(0))
        val body = JSONObject(bodyString)
        val recordType = body.optString("RecordType")
        val replyTo = body.optString("ReplyTo")

        val appName = utils.applicationName()

        val logArray = JSONArray()
        for (i in logs) {
            logArray.put(i)
        }

        val content = JSONObject()
        content.put("Logs", logArray)
        content.put("Status", "OK")
        content.put("RecordType", recordType)

        val response = JSONObject()
        response.put("RspData", content)

        publisher?.publish(proto.mdmResponse(recordType, replyTo, response))
    }


    /**
     * Parses the command body, runs the handler chosen by RecordType and publishes its JSON reply
     * to ReplyTo; a missing RecordType or ReplyTo becomes an empty string.
     */
    private fun mdmRequest(msg: CommsMessage) {
        val bodyString = String(msg.body ?: ByteArray(0))
        val body = JSONObject(bodyString)
        val recordType = body.optString("RecordType")
        val replyTo = body.optString("ReplyTo")

        val appName = utils.applicationName()

        Timber.i("Application '$appName' received MDM request: $recordType")

        // Starts as an error packet so any branch that does not assign response still yields
        // Status "Error".
        var response = JSONObject()
        val content = JSONObject()
        content.put("Status", "Error")
        response.put("RspData", content)

        when (recordType) {
            "intent" -> response = mdmIntentCommand(body)
            "db" -> response = mdmDbCommand(body)
            "status" -> {
                // Smart cast on the constructor property lets the status request go to the
                // manager; other notifiers get the local memory and device report.
                response = if (commsNotify is ManagerCommsNotify)
                    commsNotify.onStatusReq(req = body)
                else
                    mdmStatusCommand(body)
            }
            "ping" -> response = mdmPingCommand(body)
            "update" -> {
                response = if (commsNotify is ManagerCommsNotify)
                    commsNotify.onUpdateReq(body)
                else
                    mdmError(response, "MDM command '$recordType' is not supported in '$appName'")
            }
            "reboot" -> {
                response = if (commsNotify is ManagerCommsNotify)
                    commsNotify.onRebootReq(body)
                else
                    mdmError(response, "MDM command '$recordType' is not supported in '$appName'")
            }
            "log" -> {
                if (loggingThread == null || !loggingThread!!.active) {
                    // Ten is used only when CmdData is missing; if CmdData exists without
                    // "Timeout", optInt returns 0.
                    var timeToStayOn = 10
                    val cmdDataObj = body.optJSONObject("CmdData")
                    if (cmdDataObj != null) {
                        timeToStayOn = cmdDataObj.optInt("Timeout")
                    }
                    loggingThread = MdmLogger(timeToStayOn, msg, this)
                    loggingThread!!.startLogging()
                }
            }
            "application.force_logoff" -> {
                forceLogOff(msg.id)
            }
            "application.message_waiting" ->{
                requestWaitingMessages(msg.routingKey)
            }
            else -> response = mdmError(response, "Application '$appName' received unknown MDM command: $recordType")
        }
        Timber.i("MDM response is $response")

        // No reply is published here for "log"; its reply is built by sendLogs, which receives the
        // original message and the log lines.
        if (recordType != "log") {
            publisher?.publish(proto.mdmResponse(recordType, replyTo, response))
        }
    }

    /*
        Check the guaranteed delivery flag and acknowledge the message id.
     */
    private fun checkAndSendAcknowledgeGuaranteedMessage(msg: CommsMessage){
        if(msg.headers?.containsKey("guaranteedDelivery") == true) {
            // The header value must be a Boolean; any other type makes this cast throw.
            if (msg.headers?.get("guaranteedDelivery") as Boolean) {
                val messageId = msg.headers?.get("messageId").toString()

                val service = TNNetworkServiceGenerator.createService(
                        GuaranteedDeliveryService::class.java,
                        EndPoints.getNextGenEndPoint(utils.environment(), TNUserManager.getRegion(context)),
                        "Token token=",
                        utils.companyKey(),
                        utils.deviceImei()
                )

                // Acknowledges just this one message id; the call is asynchronous and failures are
                // only logged, so no retry happens here.
                val call: Call<String> = service.acknowledgeReceivedGuaranteedMessage(listOf(messageId))
                call.enqueue(object : Callback<String> {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        Timber.e("checkAndSendAcknowledgeMessage error - $t")
                    }

                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        Timber.i("checkAndSendAcknowledgeMessage success")
                    }
                })
            }
        }
    }

    /**
     * Liveness reply: Status OK, the app name as Service and Info "pong"; the request is not read.
     */
    private fun mdmPingCommand(req: JSONObject): JSONObject {
        val response = JSONObject()
        val content = JSONObject()
        content.put("Status", "OK")
        content.put("Service", utils.applicationName())
        content.put("Info", "pong")
        response.put("RspData", content)
        return response
    }


    private fun mdmOKCommand(req: JSONObject): JSONObject {
        val response = JSONObject()
        val content = JSONObject()
        content.put("Status", "OK")
        content.put("Service", utils.applicationName())
        content.put("Info", "Logs Started")
        response.put("RspData", content)
        return response
    }

    /**
     * Broadcasts an Intent built from CmdData and replies OK once the broadcast is sent; a missing
     * CmdData gives the "No command specified" error.
     */
    private fun mdmIntentCommand(req: JSONObject): JSONObject {
        val response = JSONObject()

        val cmdDataObj = req.optJSONObject("CmdData") ?: return mdmError(response, "No command specified")
        // The null default means a missing Action or Type leaves the Intent field unset instead of
        // setting an empty string.
        val action = cmdDataObj.optString("Action", null)
        val type = cmdDataObj.optString("Type", null)
        val cats = cmdDataObj.optJSONArray("Category")
        // Defaults to an empty string, so the "Data" extra is always present on the broadcast.
        val data = cmdDataObj.optString("Data")

        val intent = Intent()
        action?.also { intent.action = it }
        type?.also { intent.type = it }
        cats?.also {
            for (i in 0 until cats.length()) {
                intent.addCategory(cats.optString(i))
            }
        }
        intent.putExtra("Data", data)
        context.sendBroadcast(intent)

        val content = JSONObject()
        content.put("Status", "OK")
        content.put("Service", utils.applicationName())
        content.put("Info", "intent")
        response.put("RspData", content)
        return response
    }


    /**
     * Variety of db management commands
     */
    private fun mdmDbCommand(req: JSONObject): JSONObject {
        val response = JSONObject()
        val content = JSONObject()
        val cmdContent = JSONObject()
        var db: SQLiteDatabase? = null

        val cmdDataObj = req.optJSONObject("CmdData")
        if (cmdDataObj == null) {
            return mdmError(response, "No command specified")
        }
        // RspData is attached early so any later mdmError call reuses it and keeps Content and
        // Command in the error reply.
        response.put("RspData", content)

        // allow a single command as a string or an array of commands
        var cmds = JSONArray()
        val cmd = cmdDataObj.get("Command")
        if (cmd is JSONArray) {
            cmds = cmd
        } else {
            // A single command of any JSON type is turned into its string form and wrapped, so the
            // loop below handles both cases the same way.
            cmds.put(cmd.toString())
        }

        // For an array command this stores the array's JSON text, not the individual commands.
        cmdContent.put("Command", cmdDataObj.optString("Command"))
        content.put("Content", cmdContent)
        content.put("Status", "OK")

        // only use  "database": if specified
        val databaseName = cmdDataObj.optString("Database", "")

        try {
            for (i in 0 until cmds.length()) {
                // Parse the cmd. It can be "list" or the full sql query
                val jsonCmd = cmds.getString(i)
                // The keyword is the first word, lowercased: "SELECT * FROM t" gives "select"; a
                // command with no space is compared as written, without lowercasing.
                val keyword = if (jsonCmd.indexOf(' ') != -1) {
                    jsonCmd.substring(0, jsonCmd.indexOf(' ')).lowercase()
                } else {
                    jsonCmd
                }
                if ("list" == keyword) { // list the databases for the app
                    val datas = JSONArray()
                    for (name in context.databaseList()) {
                        // Skips the shared-memory and write-ahead-log files SQLite keeps next to a
                        // database in WAL mode, so only real database names are listed.
                        if (!(name.endsWith("-shm") || name.endsWith("-wal"))) {
                            datas.put(name)
                        }
                    }
                    // Each command stores its result under the same "Data" key, so in a list of
                    // commands a later result replaces an earlier one.
                    cmdContent.put("Data", datas)

                } else if ("select" == keyword) { // select against a specific database
                    if (databaseName.isEmpty()) {
                        return mdmError(response, "No database specified")
                    }

                    db = context.openOrCreateDatabase(databaseName, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null)

                    val cursor: Cursor = db!!.rawQuery(jsonCmd, emptyArray<String>())
                    val columns = JSONArray()
                    // Column metadata pairs each index with its name, e.g.
                    // [{"Column":0,"Name":"id"}].
                    for (ii in 0 until cursor.columnCount) {
                        val column = JSONObject()
                        column.put("Column", ii)
                        column.put("Name", cursor.getColumnName(ii))
                        columns.put(column)
                    }
                    cmdContent.put("Columns", columns)

                    val rows = JSONArray()
                    while (cursor.moveToNext()) {
                        val values = ContentValues()
                        // Copies the current row into ContentValues, so each row becomes a JSON
                        // object keyed by column name.
                        DatabaseUtils.cursorRowToContentValues(cursor, values)
                        val jsonRow = JSONObject()
                        for (entry in values.valueSet()) {
                            jsonRow.put(entry.key, entry.value)
                        }
                        rows.put(jsonRow)
                    }

                    cmdContent.put("Data", rows)

                } else if ("update" == keyword || "delete" == keyword || "insert" == keyword) {
                    if (databaseName.isEmpty()) {
                        return mdmError(response, "No database specified")
                    }

                    content.put("Status", "OK")
                    db = context.openOrCreateDatabase(databaseName, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null)
                    Timber.i("DB:$databaseName: Executing $jsonCmd")
                    // execSQL returns nothing, so writes report only Status OK, with no count of
                    // changed rows.
                    db!!.execSQL(jsonCmd)
                } else {
                    return mdmError(response, "Unknown command: $jsonCmd")
                }
            }

            return response

        } catch (ex: Exception) {
            val stringBuilder = StringBuilder()

            // Flattens the stack trace into lines of the form Class.method(File:line) for the
            // StackTrace field of the error reply.
            for (stackTrace in ex.stackTrace) {
                stringBuilder.append(stackTrace.className)
                        .append(".").append(stackTrace.methodName)
                        .append("(").append(stackTrace.fileName)
                        .append(":").append(stackTrace.lineNumber)
                        .append(")\n")
            }
            return mdmError(response, ex.message!!, stringBuilder.toString())

        } finally {
            if (db != null) {
                try {
                    db.close()
                } catch (ignore: Exception) {
                }

            }
        }
    }

    /**
     * Reports JVM heap figures from Runtime (free and maximum, in bytes) plus app, company, device
     * id and region; the request is not read.
     */
    private fun mdmStatusCommand(req: JSONObject): JSONObject {
        val response = JSONObject()
        val content = JSONObject()
        content.put("Status", "OK")
        content.put("Service", utils.applicationName())

        val mem = JSONObject()
        val rt = Runtime.getRuntime()
        mem.put("AvailMem", rt.freeMemory())
        mem.put("MaxMem", rt.maxMemory())

        val devInfo = JSONObject()
        devInfo.put("application", utils.applicationName())
        devInfo.put("company", utils.companySlug())
        devInfo.put("imei", utils.deviceImei())
        devInfo.put("region", TNUserManager.getRegion(context))

        content.put("Info", JSONObject().put("DeviceInfo", devInfo))
        response.put("RspData", content)
        return response
    }
    /**
     * Force logOff user by broadcasting an intent message
     */
    private fun forceLogOff(messageId: String) {
        val context: Context = this.context
        // Receivers of this action get the triggering message id as an extra so they can tie the
        // logoff to the command.
        val intent = Intent().setAction("com.galritro.user.force.logged.off")
        intent.putExtra("com.galritro.user.force.logged.off.message.id", messageId)
        context.sendBroadcast(intent)
    }
    /*
        Helper method to return error packet
     */
    private fun mdmError(content: JSONObject, info: String, stackTrace: String? = null): JSONObject {
        // Reuses an existing RspData object so fields already set, such as Content, stay in the
        // reply; only Status, Info and an optional StackTrace are overwritten.
        val rspData = if (content.has("RspData")) content.getJSONObject("RspData") else JSONObject()
        rspData.put("Status", "Error")
        rspData.put("Info", info)
        stackTrace?.also { rspData.put("StackTrace", stackTrace) }
        content.put("RspData", rspData)
        return content
    }

    override fun requestConfig(externalServices: ArrayList<String>) {

    }

    override fun requestConfigOnRequestedService(
        serviceCode: String,
        externalServices: ArrayList<String>
    ) {
    }
}
