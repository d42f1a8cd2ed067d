/*
 * Drives CustomDropDownBinder's adapters on a real CustomInputDropDown, first with plain string
 * values and text, then with items that carry ids. Each inverse listener appends what it reads to
 * readBack, so its last entry is the newest value read back.
 */
package com.galritro.apac.common.databinding

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.InverseBindingListener
import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.common.ui.DropDownItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A binder's adapters as the generated binding calls them: a bound value reaches the view, and
 * a change made in the view calls the inverse listener, which reads the new value back.
 */
@RunWith(RobolectricTestRunner::class)
class BindingAdaptersTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val readBack = mutableListOf<Any?>()

    /**
     * Runs the main looper's pending work, where selection changes and listener calls land;
     * without it the asserts would run before them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun dropDownMovesBothWays() {
        val view = CustomInputDropDown(activity)
        CustomDropDownBinder.setSpinnerValues(view, arrayListOf("Damaged", "Refused", "Closed"))
        CustomDropDownBinder.setListenerForText(view, InverseBindingListener { readBack.add(view.getSelectedValue()) })
        // "Refused" is the second of the three values, hence index 1 below.
        CustomDropDownBinder.setText(view, "Refused")
        idle()
        assertEquals(1, view.getSelectedIndex())

        view.getInputView().setSelection(2)
        idle()
        assertEquals("Closed", readBack.last())

        // Swaps in items with ids. setId(7) then selects "Refused", the item with id 7, at index
        // 1, and selecting index 0 makes the id listener read 4.
        view.setDropDownItems(arrayListOf(DropDownItem("Damaged", 4), DropDownItem("Refused", 7)))
        CustomDropDownBinder.setListenerForId(view, InverseBindingListener { readBack.add(view.getSelectedItemId()) })
        CustomDropDownBinder.setId(view, 7)
        idle()
        assertEquals(1, view.getSelectedIndex())
        view.getInputView().setSelection(0)
        idle()
        assertEquals(4, readBack.last())
    }

}
