/*
 * Drives IVUComms against a loopback ServerSocket that answers as the unit. Messages go out as
 * plain JSON until a heartbeat answer carries ProtocolVer; after that they go out as frames made
 * of a five-digit length followed by the JSON. Each answer is broadcast with its RecordType as the
 * action. The second test switches framing off and on again and counts the threads nested in
 * IVUComms. Each test sets the static address by reflection before getInstance and openSession,
 * and the After step resets it and closes the server.
 */
package com.galritro.apac.common.ivu

import android.content.Context
import android.os.Looper
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/**
 * The in-vehicle unit's end of the link is played here on a loopback socket: the code knows no
 * address of the unit, so the test sets the one it connects to.
 */
@RunWith(RobolectricTestRunner::class)
class IVUCommsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 takes any free port, and a backlog of 1 fits the single connection; the 10 s timeout
     * makes accept fail rather than hang if the app never connects.
     */
    private val ivuServer = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10000 }
    /**
     * The field is static, so set and get take null as the receiver.
     */
    private val address = IVUComms::class.java.getDeclaredField("GCAFirmwareAddr").apply { isAccessible = true }

    @After
    fun closeUnit() {
        address.set(null, null)
        ivuServer.close()
    }

    @Test
    fun aMessageGoesOutAsJsonThenFramedAfterTheUnitAnswersWithItsProtocolAndItsFramedAnswerIsBroadcast() {
        address.set(null, ivuServer.localSocketAddress)
        val ivu = IVUComms.getInstance(context)
        ivu.openSession()
        val unit = ivuServer.accept()
        val fromApp = DataInputStream(unit.getInputStream())
        val buffer = ByteArray(4096)

        // Plain JSON each way; a heartbeat answer with a protocol version switches to frames.
        val plain = thread {
            // A single read is taken as the whole request, so the JSON is expected to arrive
            // unsplit.
            val request = JSONObject(String(buffer, 0, fromApp.read(buffer)))
            assertEquals(listOf("REQ", "HB", "356938035643809", "42"), listOf("Type", "RecordType", "IMEI", "DriverID").map { request.get(it).toString() })
            unit.getOutputStream().write("""{"Type":"RES","RecordType":"HB","ProtocolVer":1}""".toByteArray())
        }
        assertTrue(ivu.sendCommand(IVUMessage.getHBMessage("356938035643809", "42"), context))
        plain.join()
        assertTrue(IVUComms.isUseFramedProtocol())

        assertTrue(ivu.sendCommand(IVUMessage.getOBMMessage(), context))
        // A frame starts with its length as five digits. For example, a 123-character payload
        // comes as 00123, and readFully then takes exactly that many bytes.
        val length = String(ByteArray(5).also { fromApp.readFully(it) })
        val frame = String(ByteArray(length.toInt()).also { fromApp.readFully(it) })
        assertEquals(String.format("%05d", frame.length), length)
        assertEquals("OBM", JSONObject(frame).getString("RecordType"))

        // two frames that arrive in one read; a frame's length counts characters, as the app's own do
        val answer = """{"Type":"RES","RecordType":"OBM","Mass":"42.5","Driver":"Zoë"}"""
        val next = """{"Type":"RES","RecordType":"TIS"}"""
        // ë takes two bytes in UTF-8, so the answer's prefix, taken from String.length, is one
        // less than its byte count. The app must cut by characters to return the answer whole and
        // to find next's prefix right after it.
        unit.getOutputStream().write((String.format("%05d", answer.length) + answer + String.format("%05d", next.length) + next).toByteArray(Charsets.UTF_8))
        val broadcasts = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        val end = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, idling the main looper so broadcasts are recorded, until
        // the later TIS frame shows that both frames were split out.
        while (broadcasts.none { it.action == "TIS" } && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(answer, broadcasts.first { it.action == "OBM" }.getStringExtra("ivu.response.extra"))
        assertEquals(next, broadcasts.firstOrNull { it.action == "TIS" }?.getStringExtra("ivu.response.extra"))
        // The plain JSON heartbeat answer from before framing was broadcast too, under action HB.
        assertEquals("""{"Type":"RES","RecordType":"HB","ProtocolVer":1}""", broadcasts.first { it.action == "HB" }.getStringExtra("ivu.response.extra"))

        ivu.shutDown(context)
        unit.close()
    }

    @Test
    fun heartbeatsThatSwitchTheProtocolOffAndAtOnceOnAgainLeaveOneListener() {
        address.set(null, ivuServer.localSocketAddress)
        val ivu = IVUComms.getInstance(context)
        framedAfterAHeartbeat(ivu)
        try {
            // a framed heartbeat without a protocol version switches back to plain JSON
            val plain = """{"Type":"RES","RecordType":"HB"}"""
            unit.getOutputStream().write((String.format("%05d", plain.length) + plain).toByteArray())
            val end = System.currentTimeMillis() + 5000
            // The loop waits up to five seconds for isOpen to drop, which happens when the plain
            // heartbeat switches framing off, and only then opens a new session.
            while (ivu.isOpen && System.currentTimeMillis() < end) {
                Thread.sleep(1)
            }
            framedAfterAHeartbeat(ivu)

            // Gives any listener of the closed session time to end before threads are counted.
            Thread.sleep(500)
            // Counts live threads whose class is declared inside IVUComms; exactly one means
            // reopening did not leave a second listener running.
            assertEquals(1, Thread.getAllStackTraces().keys.count { it.isAlive && it.javaClass.enclosingClass == IVUComms::class.java })
        } finally {
            ivu.shutDown(context)
        }
    }

    /**
     * Set by framedAfterAHeartbeat and written to by the test afterwards, so it always holds the
     * socket of the latest session.
     */
    private lateinit var unit: java.net.Socket

    private fun framedAfterAHeartbeat(ivu: IVUComms) {
        ivu.openSession()
        unit = ivuServer.accept()
        val answer = thread {
            // Consumes the heartbeat request without checking it.
            DataInputStream(unit.getInputStream()).read(ByteArray(4096))
            unit.getOutputStream().write("""{"Type":"RES","RecordType":"HB","ProtocolVer":1}""".toByteArray())
        }
        assertTrue(ivu.sendCommand(IVUMessage.getHBMessage("356938035643809", "42"), context))
        answer.join()
        assertTrue(IVUComms.isUseFramedProtocol())
    }
}
