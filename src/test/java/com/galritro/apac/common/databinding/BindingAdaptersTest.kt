package com.galritro.apac.common.databinding

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.InverseBindingListener
import com.galritro.apac.common.R
import com.galritro.apac.common.ui.CustomInputCheckBox
import com.galritro.apac.common.ui.CustomInputDateTime
import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.common.ui.CustomInputMultiCheckBox
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.DropDownItem
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Each binder's adapters as the generated binding calls them: a bound value reaches the view, and
 * a change made in the view calls the inverse listener, which reads the new value back.
 */
@RunWith(RobolectricTestRunner::class)
class BindingAdaptersTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val readBack = mutableListOf<Any?>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun textMovesBothWays() {
        val view = CustomInputText(activity)
        CustomEditTextBinder.setListener(view, InverseBindingListener { readBack.add(view.text) })
        CustomEditTextBinder.setText(view, "Smith")
        CustomEditTextBinder.setTitle(view, "Name")
        assertEquals("Smith", view.getInputView().text.toString())
        assertEquals("Name", view.getTitleText().text.toString())

        view.getInputView().text = "Jones"
        assertEquals("Jones", readBack.last())
    }

    @Test
    fun dropDownMovesBothWays() {
        val view = CustomInputDropDown(activity)
        CustomDropDownBinder.setSpinnerValues(view, arrayListOf("Damaged", "Refused", "Closed"))
        CustomDropDownBinder.setListenerForText(view, InverseBindingListener { readBack.add(view.getSelectedValue()) })
        CustomDropDownBinder.setText(view, "Refused")
        idle()
        assertEquals(1, view.getSelectedIndex())

        view.getInputView().setSelection(2)
        idle()
        assertEquals("Closed", readBack.last())

        view.setDropDownItems(arrayListOf(DropDownItem("Damaged", 4), DropDownItem("Refused", 7)))
        CustomDropDownBinder.setListenerForId(view, InverseBindingListener { readBack.add(view.getSelectedItemId()) })
        CustomDropDownBinder.setId(view, 7)
        idle()
        assertEquals(1, view.getSelectedIndex())
        view.getInputView().setSelection(0)
        idle()
        assertEquals(4, readBack.last())
    }

    @Test
    fun checkBoxMovesBothWays() {
        val view = CustomInputCheckBox(activity)
        var checkChanges = 0
        view.setCheckChangeRunnable(Runnable { checkChanges++ })
        view.setPostCheckChangeRunnable(Runnable { readBack.add("post") })
        CustomCheckBoxBinder.setListener(view, InverseBindingListener { readBack.add(view.getIsChecked()) })
        CustomCheckBoxBinder.setCheck(view, true)
        assertTrue(view.getIsChecked())
        assertEquals(0, checkChanges)

        readBack.clear()
        view.findViewById<View>(R.id.checkBtn).performClick()
        assertEquals(listOf(false, "post"), readBack)
    }

    @Test
    fun dateTimeMovesBothWays() {
        val view = CustomInputDateTime(activity)
        val bound = GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30).time
        CustomDateTimeBinder.setListener(view, InverseBindingListener { readBack.add(view.getDate()) })
        CustomDateTimeBinder.setDate(view, bound)
        assertEquals(bound, view.getDate())
        assertTrue(view.getInputView().text.startsWith("Mar 05, 2024"))

        view.findViewById<View>(R.id.checkBtn).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2024, Calendar.MARCH, 6)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals(GregorianCalendar(2024, Calendar.MARCH, 6, 14, 30).time.time / 1000,
            (readBack.last() as Date).time / 1000)
    }

    @Test
    fun multiCheckBoxMovesBothWays() {
        val view = CustomInputMultiCheckBox(activity)
        CustomMultiCheckBoxBinder.setCheckboxLabelsText(view, listOf("Chilled", "Frozen", "Ambient"))
        CustomMultiCheckBoxBinder.setCheckboxes(view, 3)
        CustomMultiCheckBoxBinder.setTitle(view, "Temperature")
        CustomMultiCheckBoxBinder.setListenerForText(view, InverseBindingListener { readBack.add(view.getSelectedValue()) })
        CustomMultiCheckBoxBinder.setText(view, "Frozen")
        assertTrue(view.checkBoxList[1].isChecked)
        assertEquals(View.VISIBLE, view.checkBoxList[2].visibility)
        assertEquals("Temperature", view.findViewById<TextView>(R.id.titleTxt).text.toString())

        view.checkBoxList[2].performClick()
        assertFalse(view.checkBoxList[1].isChecked)
        assertEquals("Ambient", readBack.last())
    }
}
