/*
 * Binds a Date both ways to CustomInputDateTime, and passes on its read-only flag, future-date
 * flag, oldest-days limit and margin. When the view runs the runnable from setListener, the
 * binding reads getDate and updates the model. setDate pushes model values back into the view.
 */
package com.galritro.apac.common.databinding

import android.view.ViewGroup
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingListener
import androidx.databinding.InverseBindingMethod
import androidx.databinding.InverseBindingMethods
import com.galritro.apac.common.ui.CustomInputDateTime
import java.util.Date

@InverseBindingMethods(
    InverseBindingMethod(
        attribute = "selection",
        method = "getDate",
        type = CustomInputDateTime::class
    )
)
class CustomDateTimeBinder {

    companion object {
        @BindingAdapter("selectionAttrChanged")
        @JvmStatic
        fun setListener(dateTimeView: CustomInputDateTime, listener: InverseBindingListener?) {
            if (listener != null) {
                // Unlike the check-box binder, this runnable only notifies the binding and runs no
                // follow-up.
                dateTimeView.setBinderUpdateRunnable(Runnable {
                    listener.onChange()
                })
            }
        }

        @BindingAdapter("selection")
        @JvmStatic
        fun setDate(dateTimeView: CustomInputDateTime, value: Date?) {
            // Dates are equal when their time values match, so an instant already shown is not set
            // again. A null date keeps the current one.
            if (value != null && value != dateTimeView.getDate()) {
                dateTimeView.setDate(value)
            }
        }

        @BindingAdapter("readonly")
        @JvmStatic
        fun setReadOnly(dateTimeView: CustomInputDateTime, b: Boolean?) {
            if (b != null) {
                dateTimeView.setReadOnly(b)
            }
        }

        @BindingAdapter("no_future_allowed")
        @JvmStatic
        fun setNoFutureAllowed(dateTimeView: CustomInputDateTime, b: Boolean?) {
            if (b != null) {
                dateTimeView.setNoFutureAllowed(b)
            }
        }

        @BindingAdapter("oldest_days_allowed")
        @JvmStatic
        fun setOldestDaysAllowed(dateTimeView: CustomInputDateTime, value: Int?) {
            // A null Int from the binding skips the call rather than passing zero.
            if (value != null) {
                dateTimeView.setOldestDaysAllowed(value)
            }
        }

        @BindingAdapter("android:layout_margin")
        @JvmStatic
        fun setLayoutMargin(dateTimeView: CustomInputDateTime, margin: Float) {
            // The float margin is truncated, so 8.9 gives 8 on each side. A parent without margin
            // params makes the cast throw.
            val layoutParams = dateTimeView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(margin.toInt(), margin.toInt(), margin.toInt(), margin.toInt())
            dateTimeView.layoutParams = layoutParams
        }
    }
}
