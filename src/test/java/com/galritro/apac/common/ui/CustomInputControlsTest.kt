/*
 * Builds each custom input control in code, with attribute sets made by Robolectric, inside a
 * set-up AppCompatActivity. The tests check the control's title and texts, what it reports to its
 * runnable when tapped, and its readonly and error looks. Drawables are identified by the resource
 * id they were created from, so an outline is compared as a resource id.
 */
package com.galritro.apac.common.ui

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galritro.apac.common.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomInputControlsTest {

    /**
     * Each test gets a new activity, because JUnit builds a new test instance for every test.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * A new builder each time, so attributes added for one control do not leak into another.
     */
    private fun attrs() = Robolectric.buildAttributeSet()

    /**
     * Gives the resource id the view's background was inflated from, so two outline shapes can be
     * told apart.
     */
    private fun outline(view: View) = shadowOf(view.background).createdFromResId

    @Test
    fun dropDownOffersItsItemsAndReportsTheChosenOne() {
        val dropDown = CustomInputDropDown(activity, attrs().addAttribute(R.attr.title, "Reason").build())
        activity.setContentView(dropDown)
        var reported: DropDownItem? = null
        // The runnable reads the selection back when it runs, so it shows what the control holds
        // at the moment it reports.
        dropDown.setOnItemSelectedEvent(Runnable { reported = dropDown.getSelectedDropDownItem() })
        dropDown.setDropDownItems(arrayListOf(DropDownItem("Damaged", 4), DropDownItem("Refused", 7)))

        // The check button opens the list as a popup window, and the list is taken from the latest
        // popup.
        dropDown.findViewById<View>(R.id.checkBtn).performClick()
        val list = shadowOf(activity.application).latestPopupWindow.contentView as ListView
        // Idling lets the popup's list and adapter finish setting up before they are read.
        shadowOf(activity.mainLooper).idle()
        assertEquals("Reason", dropDown.findViewById<TextView>(R.id.titleTxt).text.toString())
        // The adapter must offer the items' texts in the order they were given.
        assertEquals(listOf("Damaged", "Refused"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Position 1 is the second item, "Refused"; no view is passed, and the id is 1.
        list.performItemClick(null, 1, 1)
        shadowOf(activity.mainLooper).idle()
        // The reported item must equal the one given at position 1, with its value 7.
        assertEquals(DropDownItem("Refused", 7), reported)
        assertEquals("Refused", dropDown.getSelectedValue())
    }

    @Test
    fun checkBoxShowsItsTextsAndReportsATap() {
        val checkBox = CustomInputCheckBox(activity, attrs().addAttribute(R.attr.title, "Sealed")
            .addAttribute(R.attr.checked_text, "Yes").addAttribute(R.attr.unchecked_text, "No").build())
        var changes = 0
        checkBox.setCheckChangeRunnable(Runnable { changes++ })

        assertEquals("Sealed", checkBox.findViewById<TextView>(R.id.titleTxt).text.toString())
        // Before any tap, the input view shows the unchecked text.
        assertEquals("No", checkBox.getInputView().text.toString())
        // One tap checks the box, switches the text and icon, and runs the runnable once.
        checkBox.findViewById<View>(R.id.checkBtn).performClick()
        assertTrue(checkBox.getIsChecked())
        assertEquals("Yes", checkBox.getInputView().text.toString())
        // The icon is identified by the resource its drawable came from.
        assertEquals(R.drawable.icon_check_selected, shadowOf(checkBox.findViewById<ImageView>(R.id.iconCheck).drawable).createdFromResId)
        assertEquals(1, changes)
    }

    @Test
    fun multiCheckBoxShowsItsLabelsAndKeepsOneChecked() {
        val multi = CustomInputMultiCheckBox(activity, attrs().addAttribute(R.attr.title, "Temperature")
            .addAttribute(R.attr.checkbox_labels_text, "Chilled,Frozen").build())
        var changes = 0
        multi.setBinderUpdateRunnable(Runnable { changes++ })
        // The control has at least three boxes; the destructuring would throw if it had fewer.
        val (first, second, third) = multi.checkBoxList

        assertEquals("Temperature", multi.findViewById<TextView>(R.id.titleTxt).text.toString())
        assertEquals(listOf("Chilled", "Frozen"), listOf(first.text.toString(), second.text.toString()))
        // Only as many boxes are shown as labels are given, so with two labels the third is GONE.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), multi.checkBoxList.map { it.visibility })
        first.performClick()
        second.performClick()
        // Checking the second box clears the first, so only one box stays checked.
        assertFalse(first.isChecked)
        assertEquals("Frozen", multi.getSelectedValue())
        // Each of the two taps reports at least once, so there are at least two updates.
        assertTrue(changes >= 2)
    }

    @Test
    fun controlsShowTheirReadonlyAndErrorStates() {
        // The same readonly attribute set is used for all five controls.
        val readonly = attrs().addAttribute(R.attr.readonly, "true").build()
        val text = CustomInputText(activity, readonly)
        val dropDown = CustomInputDropDown(activity, readonly)
        val dateTime = CustomInputDateTime(activity, readonly)
        val checkBox = CustomInputCheckBox(activity, readonly)
        val multi = CustomInputMultiCheckBox(activity, readonly)
        // For the multi check box, its first box is the input whose enabled state is checked.
        val inputs = mapOf(text to text.getInputView(), dropDown to dropDown.getInputView(),
            dateTime to dateTime.getInputView(), checkBox to checkBox.getInputView(), multi to multi.checkBoxList[0])

        for ((control, input) in inputs) {
            val name = control.javaClass.simpleName
            // The control's name is the assertion message, so a failure shows which control broke
            // the rule.
            assertEquals(name, View.VISIBLE, control.findViewById<View>(R.id.iconReadonly).visibility)
            assertFalse(name, input.isEnabled)
            // A readonly control shows the dark outline.
            assertEquals(name, R.drawable.custom_dark_box_outline_shape, outline(control))
        }
        // The error outline must show even on readonly controls.
        text.setShowValidationError()
        dropDown.setShowValidationError()
        dateTime.setShowValidationError()
        checkBox.setShowValidationError()
        multi.setShowValidationError()
        for (control in inputs.keys) {
            // After setShowValidationError, every control shows the red outline in place of the
            // dark one.
            assertEquals(control.javaClass.simpleName, R.drawable.custom_red_box_outline_shape, outline(control))
        }
    }

}
