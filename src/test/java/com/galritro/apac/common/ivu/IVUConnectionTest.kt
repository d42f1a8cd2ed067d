/*
 * Checks that IVUConnection.getMass throws IOException when the unit accepts the connection and
 * then closes it without answering.
 */
package com.galritro.apac.common.ivu

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/**
 * The in-vehicle unit's command port is played here on the loopback address, which the test sets.
 */
@RunWith(RobolectricTestRunner::class)
class IVUConnectionTest {

    @Test
    fun aUnitThatClosesWithoutAnAnswerFailsTheCommand() {
        val address = IVUConnection::class.java.getDeclaredField("IVU_ADDRESS").apply { isAccessible = true }
        address.set(null, InetAddress.getLoopbackAddress())
        // Bound to loopback port 6990, the port getMass has to reach for the test to pass; the
        // thread accepts one connection and closes it at once.
        ServerSocket(6990, 1, InetAddress.getLoopbackAddress()).use { unit ->
            val closing = thread { unit.accept().close() }
            assertThrows(IOException::class.java) { IVUConnection.getMass() }
            closing.join()
        }
    }
}
