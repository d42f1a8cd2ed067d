/*
 * Runs CommsThread against a real RabbitMQ broker. Before each test a random device id is stored
 * as device.imei, and a separate amqp-client connection declares the "welnorix" topic exchange
 * with a queue whose deliveries go to received. Each test binds the routing keys it expects,
 * starts the thread, and waits for AppNotify to report a connect before it publishes or reads
 * anything. receive throws away deliveries that do not match, and await polls the record and
 * config tables. After each test the thread is interrupted and joined, the global
 * configChangeNotify list is cleared, the device's queue is deleted and the database is dropped.
 */
package com.galritro.apac.common.net

import android.content.Context
import android.content.Intent
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.Delivery
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The device's messaging against the local RabbitMQ (127.0.0.1:5672, guest): a CommsThread with
 * an app CommsNotify that asks for registration and config on connect, as SmartJobs' does, and a
 * plain amqp-client connection in the back office's place.
 */
@RunWith(RobolectricTestRunner::class)
class CommsThreadTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The id is "TEST" plus 12 uppercase hex digits, new for each test instance, so the DeviceId
     * filters and the device queue name do not mix with other runs.
     */
    private val imei = "TEST" + UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
    private val db = CommonDatabase.get(context)

    private lateinit var backOffice: Connection
    private lateinit var channel: Channel
    private lateinit var queue: String
    /**
     * Filled by the amqp-client consumer thread and read by the test thread, which is why it is a
     * blocking queue.
     */
    private val received = LinkedBlockingQueue<Delivery>()

    private val app = AppNotify()
    /**
     * Built here but started only by each test, after the bindings it needs are in place.
     */
    private val thread = CommsThread(context, app)

    /** The app's side, as SJComms: registration and config requests when onConnect says so. */
    inner class AppNotify : CommsNotify {
        // Set by onInit; the tests use it only after a connect has been reported.
        lateinit var publisher: CommsPublisher
        // One entry for each connect, holding the sendReg flag: true on the first connect and
        // false on the reconnect in the offline test.
        val connects = LinkedBlockingQueue<Boolean>()
        val disconnects = LinkedBlockingQueue<Unit>()

        override fun onInit(p: CommsPublisher) {
            publisher = p
        }

        override fun onConnect(sendReg: Boolean): Boolean {
            // The registration request goes out before the config request, and only when the
            // thread asks for them.
            if (sendReg) {
                val protocol = CommonProtocol(context)
                publisher.publish(protocol.registrationReq())
                publisher.publish(protocol.configReq(arrayOf("SMARTJOBS")))
            }
            connects.add(sendReg)
            return sendReg
        }

        override fun onDisconnect() {
            disconnects.add(Unit)
        }

        override fun onMessage(msg: CommsMessage) {}
        override fun requestConfig(externalServices: ArrayList<String>) {}
        override fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String>) {}
        override fun requestRegistration() {}
    }

    @Before
    fun connectBackOffice() {
        // The device's id, as the registration screen or the shell stores it.
        db.configDao().add(Config(environment = "production", scope = "COMMON", key = "device.imei", value = imei, createdAt = "2024-01-01T00:00:00Z"))
        // Named differently from the device's own connection, so closeConnection finds only the
        // device's connection.
        backOffice = ConnectionFactory().apply { host = "127.0.0.1" }.newConnection("CommsThreadTest")
        channel = backOffice.createChannel()
        channel.exchangeDeclare("welnorix", "topic", true)
        // The broker names this queue, and amqp-client declares it exclusive and auto-deleted, so
        // it goes away with backOffice.
        queue = channel.queueDeclare().queue
        // Auto-ack is on, so deliveries are removed from the broker as soon as they reach
        // received.
        channel.basicConsume(queue, true, { _, delivery -> received.add(delivery) }, { _ -> })
    }

    @After
    fun stop() {
        thread.interrupt()
        // Waits up to 15 seconds for the interrupted thread, so it does not write to the database
        // after the database is closed.
        thread.join(15000)
        // configChangeNotify is shared across tests, so the notifier registered in one test would
        // otherwise fire in the next.
        configChangeNotify.clear()
        // The device's queue is named after this test's id and is deleted here, so it does not
        // collect messages after the test.
        channel.queueDelete("device.$imei")
        backOffice.close()
        db.close()
        CommonDatabase.destroyInstance()
    }

    @Test
    fun onConnectTheRegistrationAndConfigRequestsGoOutAndAreMarkedSent() {
        // The bindings are made before start, because a topic exchange drops anything published to
        // a key with no bound queue.
        channel.queueBind(queue, "welnorix", "device.registration")
        channel.queueBind(queue, "welnorix", "device.config")
        thread.start()
        // poll returns null after 15 seconds, which fails this check instead of waiting forever.
        assertEquals(true, app.connects.poll(15, TimeUnit.SECONDS))

        // The DeviceId filter skips requests that other devices publish to the same keys on the
        // broker.
        val registration = receive { it.envelope.routingKey == "device.registration" && fromThisDevice(it) }
        // amqp-client gives header strings as LongString values, so they are compared through
        // toString.
        assertEquals("welnorix.registration", registration.properties.headers["messageType"].toString())
        assertEquals("application/json", registration.properties.headers["messageFormat"].toString())
        assertNotNull(registration.properties.messageId)
        val reg = JSONObject(String(registration.body))
        assertEquals("REG", reg.getString("RecordType"))
        assertEquals(imei, reg.getString("ReplyTo"))
        assertEquals(context.packageName, reg.getString("Package"))

        val config = receive { it.envelope.routingKey == "device.config" && fromThisDevice(it) }
        assertEquals("welnorix.config.request", config.properties.headers["messageType"].toString())
        val req = JSONObject(String(config.body))
        assertEquals("CONFIG", req.getString("RecordType"))
        assertEquals("SMARTJOBS", req.getJSONArray("Services").getString(0))
        assertEquals(imei, req.getString("ReplyTo"))

        // The broker confirmed both, so neither is outstanding any more.
        await { db.recordDao().findOutstanding().isEmpty() }
    }

    @Test
    fun aConfigMessageIsStoredAndAChangedValueSendsItsBroadcast() {
        db.configDao().add(Config(environment = "production", scope = "SMARTJOBS", key = "workflow.version", value = "1", source = "REMOTE"))
        // Registers a notifier for the workflow.version key in SMARTJOBS, which must send this
        // intent when the value changes.
        configChangeNotify.add(ConfigChangeNotify("workflow.version", "SMARTJOBS", Intent("test.workflow.version.changed")))
        thread.start()
        assertEquals(true, app.connects.poll(15, TimeUnit.SECONDS))

        // Published with the device id as routing key and messageType "welnorix.config": one
        // SMARTJOBS value changes from 1 to 2, and one COMMON value is new.
        publish(
            imei, "welnorix.config",
            """{"Services":[{"Code":"COMMON","Type":"I"},{"Code":"SMARTJOBS","Type":"I"}],
               "Configurations":[{"Service":"SMARTJOBS","Key":"workflow.version","Value":"2"},
                                 {"Service":"COMMON","Key":"company.name","Value":"Acme"}]}"""
        )

        await { broadcasts().any { it.action == "test.workflow.version.changed" } }
        // single() also checks that the change was broadcast only once.
        val changed = broadcasts().single { it.action == "test.workflow.version.changed" }
        assertEquals("1", changed.getStringExtra(EXTRA_OLD_VALUE))
        assertEquals("2", changed.getStringExtra(EXTRA_NEW_VALUE))
        assertEquals("true", db.configDao().findConfig("production", "COMMON", "config.initialised")?.value)
        assertEquals("2", db.configDao().findConfig("production", "SMARTJOBS", "workflow.version")?.value)
        assertEquals("Acme", db.configDao().findConfig("production", "COMMON", "company.name")?.value)
        // The service codes of the message are stored as a JSON array, in the order they came.
        assertEquals("[\"COMMON\",\"SMARTJOBS\"]", db.configDao().findConfig("production", "COMMON", "enabled.services")?.value)
    }

    @Test
    fun anMdmPingIsAnsweredOnItsReplyToKey() {
        // A reply key used only by this test, so the only delivery on it can be the answer.
        val replyTo = "test.mdm." + UUID.randomUUID()
        channel.queueBind(queue, "welnorix", replyTo)
        thread.start()
        assertEquals(true, app.connects.poll(15, TimeUnit.SECONDS))

        publish(imei, "mdm.command", """{"RecordType":"ping","ReplyTo":"$replyTo"}""")

        val answer = receive { it.envelope.routingKey == replyTo }
        assertEquals("mdm.response", answer.properties.headers["messageType"].toString())
        val body = JSONObject(String(answer.body))
        assertEquals("ping", body.getString("RecordType"))
        // The answer names the device by the id stored in config.
        assertEquals(imei, body.getString("DeviceId"))
        assertEquals("OK", body.getJSONObject("RspData").getString("Status"))
        assertEquals("pong", body.getJSONObject("RspData").getString("Info"))
    }

    @Test
    fun aMessagePublishedWhileTheBrokerIsGoneIsKeptAndGoesOutAfterReconnect() {
        // A key of its own, so the outstanding record and the later delivery can be picked out
        // among others.
        val key = "test.offline." + UUID.randomUUID()
        channel.queueBind(queue, "welnorix", key)
        thread.start()
        assertEquals(true, app.connects.poll(15, TimeUnit.SECONDS))

        // The broker drops the device's connection, named after its queue.
        closeConnection("device.$imei")
        // The thread must report the drop before the message is published, so it is sure to be
        // published while the connection is down.
        assertNotNull(app.disconnects.poll(15, TimeUnit.SECONDS))

        val msg = CommsMessage(UUID.randomUUID().toString())
        msg.routingKey = key
        msg.headers = mapOf("messageType" to "test.offline")
        msg.body = "{}".toByteArray()
        app.publisher.publish(msg)
        // The record is kept as outstanding; the filter ignores records with other keys.
        assertEquals(listOf(key), db.recordDao().findOutstanding().map { it.routingKey }.filter { it == key })
        // Nothing arrives on the bound key for a second while the connection is down.
        assertNull(received.poll(1, TimeUnit.SECONDS))

        // A reconnect after a lost connection doesn't ask for registration again.
        assertEquals(false, app.connects.poll(15, TimeUnit.SECONDS))
        // The same message, with the same id and headers, is sent once the thread has reconnected.
        val sent = receive { it.envelope.routingKey == key }
        assertEquals(msg.id, sent.properties.messageId)
        assertEquals("test.offline", sent.properties.headers["messageType"].toString())
        // The broker's confirm clears the record, which is checked by polling because it happens
        // on the thread.
        await { db.recordDao().findOutstanding().none { it.routingKey == key } }
    }

    private fun publish(routingKey: String, messageType: String, body: String) {
        // Carries only the messageType header, which is what the thread reads to tell message
        // kinds apart.
        val properties = AMQP.BasicProperties.Builder().headers(mapOf("messageType" to messageType)).build()
        channel.basicPublish("welnorix", routingKey, properties, body.toByteArray())
    }

    /**
     * A body without DeviceId gives an empty string and does not match; a body that is not JSON
     * throws JSONException.
     */
    private fun fromThisDevice(delivery: Delivery) = JSONObject(String(delivery.body)).optString("DeviceId") == imei

    /**
     * Copies the list, so the result does not change while the test checks it.
     */
    private fun broadcasts(): List<Intent> = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.toList()

    private fun receive(matches: (Delivery) -> Boolean): Delivery {
        val until = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < until) {
            // Waits only for the time that is left; a null means the time ran out, and the loop
            // ends in the error below.
            val delivery = received.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: break
            if (matches(delivery)) return delivery
        }
        throw AssertionError("no such message")
    }

    /**
     * Does not pump the looper, because the conditions checked here are reached on the thread and
     * the broker connection.
     */
    private fun await(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 15000
        while (!condition()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out")
            Thread.sleep(100)
        }
    }

    private fun closeConnection(name: String) {
        // The name is among the client properties, as connection_name.
        val list = rabbitmqctl("list_connections", "-q", "--no-table-headers", "pid", "client_properties")
        // The pid is the first tab-separated column of the one line holding the quoted name;
        // single() throws if there is no such line or more than one.
        val pid = list.lines().single { it.contains("\"$name\"") }.substringBefore("\t")
        rabbitmqctl("close_connection", pid, "test: broker gone")
    }

    private fun rabbitmqctl(vararg args: String): String {
        // Needs rabbitmqctl on the PATH, with access to the broker the tests use.
        val process = ProcessBuilder("rabbitmqctl", *args).redirectErrorStream(true).start()
        // stderr is merged into stdout, so the failure message below also shows errors.
        val output = process.inputStream.bufferedReader().readText()
        // The command's output is the message of the assertion when the exit code is not 0.
        assertEquals(output, 0, process.waitFor())
        return output
    }
}
