/*
 * Streams the device's logcat output to a remote side through CommonNotify for a time limit.
 * startLogging starts two threads. This thread clears logcat and then buffers new lines until the
 * timeout, the end of the stream or stopLogging. The sender thread drains the shared buffer in
 * batches every 1.5 seconds. active and logsBuffer are the state the two threads share.
 */
package com.galritro.apac.common.logs

import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.net.CommsMessage

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Collections

import timber.log.Timber

class MdmLogger(
    var timeout: Int,
    private val request: CommsMessage,
    private val commonNotify: CommonNotify
) : Thread() {

    var startedAt: Long = -1L
    private val linesCount = 10

    /**
     * Synchronized because the reader adds lines while the sender reads and removes them.
     */
    private val logsBuffer: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    var sendActive = true
    var active: Boolean = false
    private val senderThread =
        Thread {
            while (sendActive) {
                // Batch size is min(buffer size, 10); for example, 23 buffered lines go out as 10,
                // 10 and 3 over three cycles.
                val sendingLogsNumber =
                    if (logsBuffer.size < linesCount) logsBuffer.size else linesCount
                if (sendingLogsNumber > 0) {
                    val lines = ArrayList<String>()
                    for (i in 0 until sendingLogsNumber) {
                        lines.add(logsBuffer[i])
                    }
                    commonNotify.sendLogs(request, lines)
                    for (i in 0 until sendingLogsNumber) {
                        // Removal goes by value after the send, so lines added during sendLogs
                        // stay for the next cycle.
                        logsBuffer.remove(lines[i])
                    }
                }
                // The sender ends only when reading has stopped and the buffer is empty.
                if (logsBuffer.size == 0 && !active) sendActive = false
                Thread.sleep(1500)
            }
        }

    override fun run() {
        super.run()
        startedAt = System.currentTimeMillis()
        Timber.i(">>> REMOTE LOG STARTED")
        // Clears the existing log so only lines written after the start get sent.
        Runtime.getRuntime().exec(arrayOf("logcat", "-c"));
        val process = Runtime.getRuntime().exec("logcat")
        val bufferedReader = BufferedReader(
            InputStreamReader(process.inputStream),
            4096
        )
        try {
            var line: String? = bufferedReader.readLine()
            while (line != null && active) {
                // timeout is in seconds and is checked only when a line arrives; with timeout 60,
                // the first line read 60 s or more after the start ends the loop.
                if ((System.currentTimeMillis() - startedAt) / 1000 >= timeout) break
                logsBuffer.add(line)
                line = bufferedReader.readLine()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            process.destroy()
            runCatching { bufferedReader.close() }
        }
        // Clears active so the sender can finish once the buffer drains.
        stopLogging()
    }

    fun startLogging() {
        // Set before start() so that the read loop's active condition already holds.
        active = true
        this.start()
        senderThread.start()
    }

    fun stopLogging() {
        active = false
    }

}
