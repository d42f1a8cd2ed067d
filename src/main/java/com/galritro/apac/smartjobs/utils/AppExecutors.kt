/*
 * Holds shared executors: a single-thread disk executor, a three-thread network pool and a
 * main-thread executor that posts to the main Looper. Callers use the companion's instance or pass
 * their own executors to the constructor.
 */
package com.galritro.apac.smartjobs.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Global executor pools for the whole application.

class AppExecutors(diskIO: ExecutorService = Executors.newSingleThreadExecutor(), networkIO: ExecutorService = Executors.newFixedThreadPool(3), mainThread: Executor = MainThreadExecutor()) {

    // A shut-down disk executor is replaced with a fresh single-thread one on access.
    var diskIO: ExecutorService = diskIO
        get() {
            if (field.isShutdown) {
                field = Executors.newSingleThreadExecutor()
            }
            return field
        }

    var networkIO: ExecutorService = networkIO

    var mainThread: Executor = mainThread

    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            // Posting queues the command on the main thread's message queue, so it runs later even
            // when called from the main thread.
            mainThreadHandler.post(command)
        }
    }

    companion object {

        /**
         * Built once when the companion object is initialized, so every caller shares the same
         * pools.
         */
        val instance: AppExecutors = AppExecutors()
    }
}
