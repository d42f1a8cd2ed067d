/*
 * Robolectric tests drive the date-time input through its own dialogs. A click on its check button
 * opens a DatePickerDialog, and once that dialog closes, whether accepted or cancelled, and the
 * main looper is idled, a RangeTimePickerDialog follows. Each step reads the newest shown dialog
 * through ShadowDialog. The first test checks the title attributes, the stored date, the formatted
 * text and the change callback count; the second checks that with no_future_allowed a late picked
 * time is pulled back to the current minute. The default time zone is captured per test instance
 * and restored afterwards, because the second test replaces it.
 */
package com.galritro.apac.common.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import com.galritro.apac.common.R
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CustomInputDateTimeTest {

    /**
     * Read when the test instance is built, before any test changes the zone, so restoreZone can
     * put back the JVM-wide default for the tests that run after.
     */
    private val defaultZone = TimeZone.getDefault()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @After
    fun restoreZone() {
        TimeZone.setDefault(defaultZone)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Depth-first search of the view tree that returns the first TimePicker found, or null when no
     * view in the tree is one; the time dialog's picker is reached this way from its decor view.
     */
    private fun timePicker(view: View): TimePicker? =
        view as? TimePicker ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { timePicker(group.getChildAt(it)) }
        }

    /**
     * Current minute of the day in the default zone: at 14:30 it gives 14 * 60 + 30 = 870.
     */
    private fun minutesOfDay() = Calendar.getInstance().let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }

    @Test
    fun showsItsTitleAndTheDatePickedInItsFormat() {
        val dateTime = CustomInputDateTime(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.title, "Arrived").addAttribute(R.attr.title_gravity, "center")
            .addAttribute(R.attr.date_format, "dd/MM/yyyy HH:mm").build())
        // Counts binder update calls; the assertion at the end expects two after both dialogs are
        // accepted.
        var changes = 0
        dateTime.setBinderUpdateRunnable(Runnable { changes++ })

        dateTime.findViewById<View>(R.id.checkBtn).performClick()
        (latestDialog() as DatePickerDialog).apply {
            updateDate(2024, Calendar.MARCH, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Lets the posted time dialog show, so latestDialog returns it rather than the date
        // dialog.
        idle()
        (latestDialog() as RangeTimePickerDialog).apply {
            updateTime(14, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()

        val title = dateTime.findViewById<TextView>(R.id.titleTxt)
        assertEquals("Arrived", title.text.toString())
        assertEquals(Gravity.CENTER, title.gravity)
        // Compared in whole seconds, so any milliseconds left in the stored date do not fail the
        // check.
        assertEquals(GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30).time.time / 1000, dateTime.getDate()!!.time / 1000)
        assertEquals("05/03/2024 14:30", dateTime.getInputView().text.toString())
        assertEquals(2, changes)
    }

    @Test
    fun keepsAPickedTimeWithinItsRange() {
        // A zone where it is now about noon, so a later time of today exists; Android's clock
        // (DateUtils.isToday) set to the real one
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Minutes from the UTC time to noon: at 09:15 UTC it is 720 - 555 = 165, giving GMT+02:45;
        // at 20:00 UTC it is -480, giving GMT-08:00.
        val offset = 12 * 60 - (utc[Calendar.HOUR_OF_DAY] * 60 + utc[Calendar.MINUTE])
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
            if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60)))
        val dateTime = CustomInputDateTime(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.no_future_allowed, "true").build())
        // whole seconds: the time set keeps the date's milliseconds, so a time capped to this
        // minute would be up to a second ahead of now in the minute's first second
        dateTime.setDate(Date(System.currentTimeMillis() / 1000 * 1000))
        // Lower bound of the result: the minute of day just after the date was set.
        val earliest = minutesOfDay()

        dateTime.findViewById<View>(R.id.checkBtn).performClick()
        // Cancelling the date dialog keeps the date already set and still leads on to the time
        // dialog.
        latestDialog().cancel()
        idle()
        val timeDialog = latestDialog() as RangeTimePickerDialog
        val picker = timePicker(timeDialog.window!!.decorView)!!
        // 23:59 lies hours ahead of the local time of about noon, so the no-future rule must pull
        // it back.
        picker.hour = 23
        picker.minute = 59
        val picked = picker.hour * 60 + picker.minute
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // A range rather than one minute, because the clock may pass into the next minute while
        // the dialogs run.
        assertTrue("$picked after $earliest", picked in earliest..minutesOfDay())
        assertTrue(dateTime.getDate()!!.time <= System.currentTimeMillis())
    }
}
