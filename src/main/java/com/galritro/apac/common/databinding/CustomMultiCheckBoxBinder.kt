/*
 * Binding adapters that connect data binding layout attributes to a CustomInputMultiCheckBox.
 * Every adapter except the margin one does nothing on a null value, so a null binding expression
 * leaves the view as it was. Title, click listener, tag and drawables are written straight onto
 * child views found by id (titleTxt, checkbox1 to checkbox3), while labels, count, read-only state
 * and selection go through the view's own methods. Only "selection" is two-way: setText pushes a
 * new value in, and setListenerForText gives the view a runnable that tells data binding to read
 * the value back through getSelectedValue.
 */
package com.galritro.apac.common.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingListener
import androidx.databinding.InverseBindingMethod
import androidx.databinding.InverseBindingMethods

import com.galritro.apac.common.R
import com.galritro.apac.common.ui.CustomInputMultiCheckBox

class CustomMultiCheckBoxBinder {
    /**
     * Declares getSelectedValue as the getter for the reverse direction of "selection"; data
     * binding pairs it with the "selectionAttrChanged" adapter below to complete the two-way
     * binding.
     */
    @InverseBindingMethods(InverseBindingMethod(type = CustomInputMultiCheckBox::class, attribute = "selection", method = "getSelectedValue"))
    companion object {

        @BindingAdapter("title")
        @JvmStatic
        fun setTitle(multiCheckBoxView: CustomInputMultiCheckBox, text: String?) {
            // The text is written only when it differs from what titleTxt already shows, so a
            // rebind with the same string does not set it again.
            if (text != null && text != multiCheckBoxView.findViewById<TextView>(R.id.titleTxt).text) {
                multiCheckBoxView.findViewById<TextView>(R.id.titleTxt).text = text
            }
        }

        @BindingAdapter("checkbox_labels_text")
        @JvmStatic
        fun setCheckboxLabelsText(multiCheckBoxView: CustomInputMultiCheckBox, checkboxLabelsText: List<String>?) {
            if (checkboxLabelsText != null) {
                // The list is assigned before setCheckBoxLabels is called, and that call runs for
                // every non-null list, even one equal to the last.
                multiCheckBoxView.checkboxLabels = checkboxLabelsText
                multiCheckBoxView.setCheckBoxLabels()
            }
        }

        @BindingAdapter("checkboxes")
        @JvmStatic
        fun setCheckboxes(multiCheckBoxView: CustomInputMultiCheckBox, checkboxes: Int?) {
            if (checkboxes != null) {
                // The count is written only when unset or changed, but setVisibleCheckBoxes runs
                // on every non-null value; binding 2 twice writes once and calls it twice.
                if (multiCheckBoxView.checkboxes == null
                    || checkboxes != multiCheckBoxView.checkboxes) {
                    multiCheckBoxView.checkboxes = checkboxes
                }

                multiCheckBoxView.setVisibleCheckBoxes()
            }
        }

        @BindingAdapter("checkbox_onClick")
        @JvmStatic
        fun setCheckBoxOnClick(multiCheckBoxView: CustomInputMultiCheckBox, onClickListener: View.OnClickListener?) {
            // One listener is shared by all three checkboxes; it can tell them apart through the
            // View it receives.
            if (onClickListener != null) {
                multiCheckBoxView.findViewById<CheckBox>(R.id.checkbox1).setOnClickListener( onClickListener )
                multiCheckBoxView.findViewById<CheckBox>(R.id.checkbox2).setOnClickListener( onClickListener )
                multiCheckBoxView.findViewById<CheckBox>(R.id.checkbox3).setOnClickListener( onClickListener )
            }
        }

        @BindingAdapter("checkboxTag")
        @JvmStatic
        fun setOnClickHandlerTag(multiCheckBoxView: CustomInputMultiCheckBox, checkboxTag: Any?) {
            // The same tag goes on all three checkboxes, so the shared click listener can read it
            // from the clicked view.
            if (checkboxTag != null) {
                multiCheckBoxView.findViewById<CheckBox>(R.id.checkbox1).tag = checkboxTag
                multiCheckBoxView.findViewById<CheckBox>(R.id.checkbox2).tag = checkboxTag
                multiCheckBoxView.findViewById<CheckBox>(R.id.checkbox3).tag = checkboxTag
            }
        }

        @BindingAdapter("checkbox_drawables")
        @JvmStatic
        fun setCheckboxDrawables(multiCheckBoxView: CustomInputMultiCheckBox, drawables: List<Int>?) {
            // Entries 0, 1 and 2 map to checkbox1, checkbox2 and checkbox3; a list of one entry
            // changes only checkbox1, and entries past the third are ignored.
            if (drawables != null) {
                drawables.getOrNull(0)?.let { multiCheckBoxView.findViewById<CheckBox>(R.id.checkbox1).setButtonDrawable( it ) }
                drawables.getOrNull(1)?.let { multiCheckBoxView.findViewById<CheckBox>(R.id.checkbox2).setButtonDrawable( it ) }
                drawables.getOrNull(2)?.let { multiCheckBoxView.findViewById<CheckBox>(R.id.checkbox3).setButtonDrawable( it ) }
            }
        }

        @BindingAdapter("readonly")
        @JvmStatic
        fun setReadOnly(multiCheckBoxView: CustomInputMultiCheckBox, readOnly: Boolean?) {
            if (readOnly != null) {
                multiCheckBoxView.setReadOnly(readOnly)
            }
        }

        @BindingAdapter("android:layout_margin")
        @JvmStatic
        fun setLayoutMargin(multiCheckBoxView: CustomInputMultiCheckBox, layoutMargin: Float) {
            (multiCheckBoxView.layoutParams as ViewGroup.MarginLayoutParams).let {
                // The float is truncated, not rounded, so 8.7 gives 8 on all four sides.
                it.setMargins(layoutMargin.toInt(), layoutMargin.toInt(), layoutMargin.toInt(), layoutMargin.toInt())
                // Assigning the params back makes the view apply the changed margins.
                multiCheckBoxView.layoutParams = it
            }
        }

        @BindingAdapter(value = ["selection"])
        @JvmStatic
        fun setText(multiCheckBoxView: CustomInputMultiCheckBox, selectedValue: String?) {
            // Skipping equal values stops a loop: when the inverse listener fires and binding
            // writes the same value back, setSelectedValue is not called again.
            if (selectedValue != null && selectedValue != multiCheckBoxView.getSelectedValue()) {
                multiCheckBoxView.setSelectedValue(selectedValue)
            }
        }

        @BindingAdapter("selectionAttrChanged")
        @JvmStatic
        fun setListenerForText(multiCheckBoxView: CustomInputMultiCheckBox, attrChange: InverseBindingListener?) {
            // With a null listener the view keeps whatever runnable it already had.
            if (attrChange != null) {
                // When the view runs this runnable, onChange makes data binding read
                // getSelectedValue into the bound property.
                multiCheckBoxView.setBinderUpdateRunnable(Runnable { attrChange.onChange() })
            }
        }
    }
}
