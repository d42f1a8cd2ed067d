/*
 * Robolectric tests of the dialog helpers: a message dialog that closes itself after a countdown,
 * the loading dialog fragment, and the cleanup functions. Runnables made by action record their
 * names in ran, so each test can assert which callbacks fired. idle advances the paused main
 * looper by a chosen time, which lets posted work and delayed dismissals run.
 */
package com.galritro.apac.common.ui

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galritro.apac.common.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TNDialogTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val ran = mutableListOf<String>()

    private fun action(name: String) = Runnable { ran.add(name) }

    /**
     * With the default of zero it runs only the tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun messageDialogDismissesItselfAfterItsCountdown() {
        val timed = showMsgDialog(activity, buttonText = "OK", onDismiss = action("dismiss"),
            autoDismiss = true, autoDismissDuration = 1)
        // Sleeps in real time and runs due looper tasks every 50 ms, giving up after five seconds
        // so a dialog that never closes fails the assertion instead of hanging the run.
        val deadline = System.currentTimeMillis() + 5000
        while (timed.isShowing && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }

        assertFalse(timed.isShowing)
        // The button label keeps the last count it showed, here one second.
        assertEquals("OK  ( 1 )", timed.text(R.id.okBtn))
        assertEquals(listOf("dismiss"), ran)
    }

    @Test
    fun loadingDialogFragmentShowsAndHides() {
        val fragment = showLoadingDialogFragment(activity, "Logging in")
        idle()
        val dialog = fragment.dialog!!
        assertTrue(dialog.isShowing)
        assertEquals("Logging in", dialog.text(R.id.loadingText))

        hideLoadingDialogFragment(activity, action("finished"))
        // Half a second of looper time for the hide and its callback to run.
        idle(500)

        assertFalse(dialog.isShowing)
        assertEquals(listOf("finished"), ran)
    }

    @Test
    fun cleanupDismissesTheActivitysDialogs() {
        val message = showMsgDialog(activity, text = "Job saved")
        val loading = showLoadingDialog(activity)
        val fragment = showLoadingDialogFragment(activity)
        idle()

        // Both cleanups run before a single idle lets the dismissals take effect.
        cleanupDialogs(activity)
        cleanupDialogFragments(activity)
        idle()

        assertFalse(message.isShowing)
        assertFalse(loading.isShowing)
        assertFalse(fragment.isAdded)
    }
}
