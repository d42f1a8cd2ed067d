package com.galritro.apac.common.net

import android.content.Context

import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Header
import com.galritro.apac.common.db.model.Record
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.settings.EndPoints

import com.rabbitmq.client.AMQP
import com.rabbitmq.client.BuiltinExchangeType
import com.rabbitmq.client.CancelCallback
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DeliverCallback
import com.rabbitmq.client.Delivery
import com.rabbitmq.client.LongString

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentSkipListMap

import org.joda.time.DateTime

import timber.log.Timber

/**
 * The device's AMQP connection to the back office, on its own thread.
 *
 * It connects to `EndPoints.getAMQPEndPoint(env, region)` on port 5672 (ConnectionFactory's
 * defaults for user, password and virtual host) in a connection named after the device's queue,
 * declares the durable topic exchange `welnorix` and the durable queue `device.<IMEI>`, and binds
 * the queue to the routing keys `<IMEI>`, the company slug once the config holds one, and every
 * key given to addBinding. Each message that arrives goes to CommonNotify (config and MDM
 * messages) and then to the app's CommsNotify, and is acknowledged after both. A message's AMQP
 * headers are CommsMessage.headers, its message id CommsMessage.id.
 *
 * publish first stores the message in the records table, its headers in the headers table, and
 * sends what is outstanding there; the broker confirms each message (publisher confirms) and only
 * then is its record marked sent. Messages published while there is no connection, or not
 * confirmed when it was lost, go out after the next connect. A lost connection is retried every
 * RECONNECT_DELAY ms; reconnect() drops the connection and connects again at once, to the host of
 * the current environment and region, and asks for registration and config again. The first
 * connect asks too (onConnect(true)); a reconnect after a lost connection doesn't.
 */
class CommsThread(private val context: Context, notify: CommsNotify) : Thread("CommsThread"), CommsPublisher {

    companion object {
        const val EXCHANGE = "welnorix"
        const val RECONNECT_DELAY = 5000L
        const val CONNECTION_TIMEOUT = 10000

        /**
         * The header row that keeps the AMQP message id (CommsMessage.id) of a stored record.
         */
        private const val MESSAGE_ID_HEADER = "message-id"
    }

    private val utils = Utils(context)
    /**
     * CommonNotify comes first, so config and MDM messages are handled before the app's
     * CommsNotify sees them.
     */
    private val notifies = listOf(CommonNotify(context, notify), notify)
    private val connInfo = ConnInfo()
    private val lock = Object()

    private var connection: Connection? = null
    private var channel: Channel? = null
    private var connected = false
    /**
     * bound holds the keys bound on the current channel and is cleared on connect. bindings holds
     * the keys asked for and lasts across connections.
     */
    private val bound = mutableSetOf<String>()
    private val bindings = mutableSetOf<String>()

    /**
     * Records published on the current channel and not confirmed yet, by delivery tag.
     */
    private val unconfirmed = ConcurrentSkipListMap<Long, Long>()

    /**
     * Set by wake and cleared after each wait. A wake that comes while send runs makes the loop go
     * round again instead of sleeping.
     */
    private var pending = false
    private var reconnectRequested = false
    private var sendReg = true

    override fun run() {
        notifies.forEach { it.onInit(this) }
        try {
            while (!isInterrupted) {
                try {
                    connect()
                    while (connection?.isOpen == true && !reconnectRequested) {
                        bind()
                        send()
                        synchronized(lock) {
                            if (!pending && !reconnectRequested && connection?.isOpen == true) lock.wait()
                            pending = false
                        }
                    }
                } catch (e: InterruptedException) {
                    // Interruption ends the thread. Any other failure is logged and leads to a
                    // reconnect after the delay.
                    throw e
                } catch (e: Exception) {
                    Timber.e("CommsThread: connection to ${connInfo.connFactory?.host} failed - $e")
                }
                disconnect()
                synchronized(lock) {
                    // A deadline, not one wait: wake() from publish also notifies and must not cut
                    // the delay short. Only reconnect() does.
                    val until = System.currentTimeMillis() + RECONNECT_DELAY
                    while (!reconnectRequested) {
                        val wait = until - System.currentTimeMillis()
                        if (wait <= 0) break
                        lock.wait(wait)
                    }
                    reconnectRequested = false
                }
            }
        } catch (e: InterruptedException) {
            Timber.i("CommsThread: stopped")
        }
        disconnect()
    }

    /**
     * Stores the message for sending; it goes out as soon as there is a connection.
     */
    override fun publish(msg: CommsMessage) {
        val db = CommonDatabase.get(context)
        val now = DateTime.now().toString()
        val record = Record()
        record.exchange = EXCHANGE
        record.routingKey = msg.routingKey
        record.createdAt = now
        record.eventAt = msg.eventAt
        record.mimeType = msg.headers?.get("messageFormat")?.toString() ?: "application/json"
        record.content = msg.body
        // The record and its headers commit together, so send never finds a record without its
        // message-id row.
        db.runInTransaction {
            val recordId = db.recordDao().add(record)[0]
            // The message id rides as an extra header row. send moves it back into the messageId
            // property and leaves it out of the AMQP headers.
            val headers = (msg.headers.orEmpty() + (MESSAGE_ID_HEADER to msg.id)).map { (key, value) ->
                val header = Header()
                header.recordId = recordId
                header.key = key
                header.value = value?.toString()
                header.createdAt = now
                header
            }
            db.headerDao().add(headers)
        }
        wake()
    }

    override fun addBinding(value: String) {
        synchronized(lock) { bindings.add(value) }
        wake()
    }

    override fun reconnect() {
        synchronized(lock) {
            reconnectRequested = true
            sendReg = true
            lock.notifyAll()
        }
    }

    private fun wake() {
        synchronized(lock) {
            pending = true
            lock.notifyAll()
        }
    }

    private fun connect() {
        // Without a device id there is no queue name. The IOException is logged and connecting is
        // tried again after the delay.
        val imei = utils.deviceImei() ?: throw IOException("no device id")
        val factory = ConnectionFactory()
        factory.host = EndPoints.getAMQPEndPoint(utils.environment(), TNUserManager.getRegion(context))
        // The run loop reconnects and redeclares by itself; library recovery would do the same a
        // second time.
        factory.isAutomaticRecoveryEnabled = false
        factory.connectionTimeout = CONNECTION_TIMEOUT
        connInfo.connFactory = factory
        connInfo.exchange = EXCHANGE
        connInfo.queueName = "device.$imei"

        val conn = factory.newConnection(connInfo.queueName)
        connection = conn
        // Wakes the loop, so it sees the closed connection at once instead of at the next publish.
        conn.addShutdownListener { wake() }
        val ch = conn.createChannel()
        channel = ch
        ch.exchangeDeclare(EXCHANGE, BuiltinExchangeType.TOPIC, true)
        // The queue is durable, not exclusive and not auto-deleted, so messages for this device
        // wait while it is offline.
        ch.queueDeclare(connInfo.queueName, true, false, false, null)
        bound.clear()
        connInfo.bindingCount = 0
        connInfo.slug = ""
        bind()
        ch.confirmSelect()
        ch.addConfirmListener({ tag, multiple -> confirmed(tag, multiple, true) }, { tag, multiple -> confirmed(tag, multiple, false) })
        ch.basicConsume(connInfo.queueName, false, DeliverCallback { _, delivery -> deliver(ch, delivery) }, CancelCallback { wake() })
        connInfo.count++
        connected = true
        Timber.i("CommsThread: connected to ${factory.host} (${connInfo.count}), queue ${connInfo.queueName}")

        val reg = synchronized(lock) { sendReg.also { sendReg = false } }
        for (notify in notifies) {
            try {
                notify.onConnect(reg)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    private fun disconnect() {
        val conn = connection ?: return
        connection = null
        channel = null
        // The delivery tags belong to the closed channel. Their records stay outstanding and are
        // published again after the next connect.
        unconfirmed.clear()
        conn.abort(CONNECTION_TIMEOUT)
        if (connected) {
            connected = false
            notifies.forEach { it.onDisconnect() }
        }
    }

    /**
     * Binds the queue to the keys it isn't bound to yet: the device id, the company slug and the
     * keys from addBinding.
     */
    private fun bind() {
        val ch = channel ?: return
        val keys = mutableListOf(utils.deviceImei() ?: "")
        val slug = utils.companySlug()
        if (!slug.isNullOrEmpty()) {
            keys.add(slug)
            connInfo.slug = slug
        }
        synchronized(lock) { keys.addAll(bindings) }
        for (key in keys) {
            if (key.isNotEmpty() && bound.add(key)) {
                ch.queueBind(connInfo.queueName, EXCHANGE, key)
                connInfo.bindingCount++
            }
        }
    }

    /**
     * Publishes every outstanding record that isn't waiting for its confirm, oldest first.
     */
    private fun send() {
        val ch = channel ?: return
        val db = CommonDatabase.get(context)
        // A confirm waits till the records read here are checked: one it marked sent in between
        // would be neither outstanding nor unconfirmed any more, and go out again.
        synchronized(unconfirmed) {
            for (record in db.recordDao().findOutstanding()) {
                if (unconfirmed.containsValue(record.id)) continue
                val headers = db.headerDao().getHeaders(record.id)
                val properties = AMQP.BasicProperties.Builder()
                    .messageId(headers.firstOrNull { it.key == MESSAGE_ID_HEADER }?.value)
                    .contentType(record.mimeType)
                    .deliveryMode(2)
                    .headers(headers.filter { it.key != MESSAGE_ID_HEADER }.associate { (it.key ?: "") to it.value })
                    .build()
                // Mapped before publishing, because nextPublishSeqNo is the tag the broker will
                // confirm for this publish and it moves on once basicPublish runs.
                unconfirmed[ch.nextPublishSeqNo] = record.id
                ch.basicPublish(record.exchange, record.routingKey, properties, record.content)
            }
        }
    }

    private fun confirmed(tag: Long, multiple: Boolean, ack: Boolean) {
        synchronized(unconfirmed) {
            // With multiple, every tag up to and including tag is confirmed: with unconfirmed {5,
            // 6, 7}, an ack of 6 with multiple confirms 5 and 6.
            val records = if (multiple) unconfirmed.headMap(tag, true) else unconfirmed.subMap(tag, true, tag, true)
            if (ack) {
                val db = CommonDatabase.get(context)
                records.values.forEach { db.recordDao().success(it) }
            }
            // The map is a view, so clearing it removes those entries from unconfirmed.
            records.clear()
        }
        // A refused (nacked) message is still outstanding and goes out again.
        if (!ack) wake()
    }

    private fun deliver(ch: Channel, delivery: Delivery) {
        val msg = CommsMessage(delivery.properties.messageId ?: UUID.randomUUID().toString())
        msg.headers = delivery.properties.headers?.mapValues { (_, value) -> if (value is LongString) value.toString() else value }
        msg.routingKey = delivery.envelope.routingKey
        msg.body = delivery.body
        for (notify in notifies) {
            try {
                notify.onMessage(msg)
            } catch (e: Exception) {
                Timber.e(e, "CommsThread: message ${msg.routingKey} failed")
            }
        }
        // The message is acked after the notifies even when one threw, so a failed message is not
        // redelivered. A crash before this line leaves it in the queue.
        ch.basicAck(delivery.envelope.deliveryTag, false)
        // A config message may have brought the company slug to bind.
        wake()
    }
}
