/*
 * Connects CustomInputCheckBox to data binding so a layout can bind its checked state both ways,
 * and also set its read-only flag and a uniform margin. Values from the model come in through
 * setCheck. Changes made in the view go out through the runnable set in setListener, and the
 * binding then reads getIsChecked, as the annotation declares.
 */
package com.galritro.apac.common.databinding

import android.view.ViewGroup
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingListener
import androidx.databinding.InverseBindingMethod
import androidx.databinding.InverseBindingMethods
import com.galritro.apac.common.ui.CustomInputCheckBox

@InverseBindingMethods(
    value = [InverseBindingMethod(
        attribute = "selection",
        method = "getIsChecked",
        type = CustomInputCheckBox::class
    )]
)
class CustomCheckBoxBinder {

    companion object {
        @BindingAdapter("selectionAttrChanged")
        @JvmStatic
        fun setListener(
            checkBoxView: CustomInputCheckBox,
            listener: InverseBindingListener?
        ) {
            if (listener != null) {
                // The binding is notified first and the post-change runnable runs second, so that
                // runnable finds the model already holding the value read back through
                // getIsChecked.
                checkBoxView.setBinderUpdateRunnable(Runnable {
                    listener.onChange()
                    checkBoxView.runPostCheckChangeRunnable()
                })
            }
        }

        @BindingAdapter("selection")
        @JvmStatic
        fun setCheck(
            checkBoxView: CustomInputCheckBox,
            value: Boolean?
        ) {
            // A null value leaves the box as it is. An equal value is skipped, so a value the view
            // just reported is not set on it again.
            if (value != null && value != checkBoxView.getIsChecked()) {
                checkBoxView.setIsChecked(value, false)
            }
        }

        @BindingAdapter("readonly")
        @JvmStatic
        fun setReadOnly(
            checkBoxView: CustomInputCheckBox,
            b: Boolean?
        ) {
            if (b != null) {
                checkBoxView.setReadOnly(b)
            }
        }

        @BindingAdapter("android:layout_margin")
        @JvmStatic
        fun setLayoutMargin(
            checkBoxView: CustomInputCheckBox,
            margin: Float
        ) {
            // The cast throws if the view has no layout params or they are not margin params. A
            // margin of 12.7 becomes 12 on all four sides.
            val layoutParams = checkBoxView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(margin.toInt(), margin.toInt(), margin.toInt(), margin.toInt())
            checkBoxView.layoutParams = layoutParams
        }
    }
}
