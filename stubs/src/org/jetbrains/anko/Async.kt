/*
 * Stand-in for Anko's async helpers (org.jetbrains.anko: doAsync and uiThread), which no registry
 * serves here. doAsync runs its block on a background thread; inside it, uiThread posts a block to
 * the main thread with the receiver, unless the receiver is gone (it is held weakly) or is an
 * Activity that is finishing or destroyed. Only the members the project calls.
 */
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(internal val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { task ->
    Thread(task, "anko-async").apply { isDaemon = true }
}

/**
 * Runs task off the main thread. An exception it throws is logged, and the returned Future's get()
 * throws it wrapped in an ExecutionException.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            Log.e("Anko", "doAsync task failed", t)
            throw t
        }
    }
}

/**
 * Posts f to the main thread with the receiver. Returns false, and posts nothing, when the
 * receiver is gone or is an Activity that is finishing or destroyed.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (receiver is Activity && (receiver.isFinishing || receiver.isDestroyed)) {
        return false
    }
    // This always posts, even on the main thread, where Anko runs f at once instead.
    Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}
