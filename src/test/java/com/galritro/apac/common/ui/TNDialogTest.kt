package com.galritro.apac.common.ui

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TNDialogTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val ran = mutableListOf<String>()

    private fun action(name: String) = Runnable { ran.add(name) }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun confirmDialogButtonsRunTheirActions() {
        fun confirm() = showConfirmDialog(activity, heading = "Delete", text = "Delete the photo?",
            onOkBtnClick = action("ok"), onCancelBtnClick = action("cancel"), onDismiss = action("dismiss"))

        val dialog = confirm()
        assertEquals("Delete", dialog.text(R.id.confirmationTxtHeading))
        assertEquals("Delete the photo?", dialog.text(R.id.confirmMsgTxt))
        dialog.findViewById<Button>(R.id.confirmOkBtn).performClick()
        confirm().findViewById<Button>(R.id.confirmCancelBtn).performClick()
        confirm().cancel()
        idle()

        assertFalse(dialog.isShowing)
        assertEquals(listOf("ok", "cancel", "dismiss"), ran)
    }

    @Test
    fun messageDialogButtonRunsItsActionAndAutoDismissEnds() {
        val dialog = showMsgDialog(activity, heading = "Saved", text = "Job saved", buttonText = "Close",
            onBtnClick = action("button"))
        assertEquals("Job saved", dialog.text(R.id.msgTxt))
        dialog.findViewById<Button>(R.id.okBtn).performClick()

        val timed = showMsgDialog(activity, buttonText = "OK", onDismiss = action("dismiss"),
            autoDismiss = true, autoDismissDuration = 1)
        val deadline = System.currentTimeMillis() + 5000
        while (timed.isShowing && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }

        assertFalse(dialog.isShowing)
        assertFalse(timed.isShowing)
        assertEquals("OK  ( 1 )", timed.text(R.id.okBtn))
        assertEquals(listOf("button", "dismiss"), ran)
    }

    @Test
    fun choiceDialogRunsTheChosenAction() {
        showChoiceDialog(activity, "Options", arrayOf("Photo", "Note"), arrayOf(action("photo"), action("note")))
        val dialog = ShadowDialog.getLatestDialog()
        val buttons = dialog.findViewById<LinearLayout>(R.id.container)

        assertEquals(2, buttons.childCount)
        buttons.getChildAt(1).findViewById<Button>(R.id.btn).performClick()
        assertEquals(listOf("note"), ran)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun customViewDialogShowsItsViewAndRunsOk() {
        val content = TextView(activity)
        val dialog = showCustomViewDialog(activity, heading = "Odometer", customView = content,
            onOkBtnClick = action("ok"), showOkBtnOnly = true, coloredButtons = true)

        assertEquals(dialog.findViewById<View>(R.id.customContainer), content.parent)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.customCancelBtn).visibility)
        dialog.findViewById<Button>(R.id.customOkBtn).performClick()
        assertEquals(listOf("ok"), ran)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun toastShowsItsText() {
        showToast(activity, "No network", TOAST_TYPE_ERROR)

        val toast = ShadowToast.getLatestToast()
        assertEquals("No network", toast.view!!.findViewById<TextView>(R.id.text_custom_toast_message).text.toString())
    }

    @Test
    fun loadingDialogShowsUpdatesItsTextAndHides() {
        val dialog = showLoadingDialog(activity, "Loading runsheets")
        assertTrue(dialog.isShowing)
        assertEquals("Loading runsheets", dialog.text(R.id.loadingText))

        updateLoadingDialogText(dialog, "Loading jobs")
        assertEquals("Loading jobs", dialog.text(R.id.loadingText))
        hideLoadingDialog(dialog, action("finished"))
        idle(500)

        assertFalse(dialog.isShowing)
        assertEquals(listOf("finished"), ran)
    }

    @Test
    fun loadingDialogFragmentShowsAndHides() {
        val fragment = showLoadingDialogFragment(activity, "Logging in")
        idle()
        val dialog = fragment.dialog!!
        assertTrue(dialog.isShowing)
        assertEquals("Logging in", dialog.text(R.id.loadingText))

        hideLoadingDialogFragment(activity, action("finished"))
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

        cleanupDialogs(activity)
        cleanupDialogFragments(activity)
        idle()

        assertFalse(message.isShowing)
        assertFalse(loading.isShowing)
        assertFalse(fragment.isAdded)
    }
}
