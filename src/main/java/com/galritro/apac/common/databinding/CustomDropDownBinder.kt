/*
 * Binds the selection of CustomInputDropDown either by item id (selectionId) or by displayed
 * string (selection). It also sets the title, the entry list, the read-only flag and the margin.
 * Each inverse attribute has its own AttrChanged adapter, and both register a runnable through
 * setBinderUpdateRunnable. When that runnable runs, the binding reads back getSelectedItemId or
 * getSelectedValue, as the annotation maps them.
 */
package com.galritro.apac.common.databinding

import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingListener
import androidx.databinding.InverseBindingMethod
import androidx.databinding.InverseBindingMethods
import com.galritro.apac.common.R
import com.galritro.apac.common.ui.CustomInputDropDown

@InverseBindingMethods(
    InverseBindingMethod(
        attribute = "selectionId",
        method = "getSelectedItemId",
        type = CustomInputDropDown::class
    ),
    InverseBindingMethod(
        attribute = "selection",
        method = "getSelectedValue",
        type = CustomInputDropDown::class
    )
)
class CustomDropDownBinder {

    companion object {
        @BindingAdapter("selectionIdAttrChanged")
        @JvmStatic
        fun setListenerForId(
            spinnerView: CustomInputDropDown,
            listener: InverseBindingListener?
        ) {
            if (listener != null) {
                // This runnable only notifies the binding, which then reads getSelectedItemId.
                spinnerView.setBinderUpdateRunnable(Runnable {
                    listener.onChange()
                })
            }
        }

        @BindingAdapter("selectionAttrChanged")
        @JvmStatic
        fun setListenerForText(
            spinnerView: CustomInputDropDown,
            listener: InverseBindingListener?
        ) {
            if (listener != null) {
                // Same runnable shape as the id listener, but here the binding reads
                // getSelectedValue.
                spinnerView.setBinderUpdateRunnable(Runnable {
                    listener.onChange()
                })
            }
        }

        @BindingAdapter("selectionId")
        @JvmStatic
        fun setId(spinnerView: CustomInputDropDown, integer: Int?) {
            // A null id leaves the selection alone. An id equal to the current one is skipped, so
            // a value the view just reported is not pushed back.
            if (integer != null && integer != spinnerView.getSelectedItemId()) {
                spinnerView.setSelectedId(integer)
            }
        }

        @BindingAdapter("selection")
        @JvmStatic
        fun setText(spinnerView: CustomInputDropDown, text: String?) {
            // Strings are compared by content. A null string is ignored rather than clearing the
            // selection.
            if (text != null && text != spinnerView.getSelectedValue()) {
                spinnerView.setSelectedValue(text)
            }
        }

        @BindingAdapter("title")
        @JvmStatic
        fun setTitle(spinnerView: CustomInputDropDown, text: String?) {
            if (text != null) {
                // Needs a child TextView with id titleTxt inside the drop-down. The text is
                // assigned only when it differs.
                val titleView = spinnerView.findViewById<TextView>(R.id.titleTxt)
                if (text != titleView.text) {
                    titleView.text = text
                }
            }
        }

        @BindingAdapter("entries")
        @JvmStatic
        fun setSpinnerValues(spinnerView: CustomInputDropDown, stringValues: ArrayList<String>?) {
            // A null list keeps the current entries. An empty list is passed through unchanged.
            if (stringValues != null) {
                spinnerView.setStringValues(stringValues)
            }
        }

        @BindingAdapter("readonly")
        @JvmStatic
        fun setReadOnly(spinnerView: CustomInputDropDown, b: Boolean?) {
            if (b != null) {
                spinnerView.setReadOnly(b)
            }
        }

        @BindingAdapter("android:layout_margin")
        @JvmStatic
        fun setLayoutMargin(spinnerView: CustomInputDropDown, margin: Float) {
            // Only the integer part is used, so a margin of 10.5 becomes 10 on every side.
            val layoutParams = spinnerView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(margin.toInt(), margin.toInt(), margin.toInt(), margin.toInt())
            spinnerView.layoutParams = layoutParams
        }
    }
}
