/*
 * Binds android:text of CustomInputText both ways, along with its title, read-only flag and
 * margin. Unlike the other input binders, change detection here attaches a TextWatcher to the
 * inner view from getInputView. Each finished edit tells the binding to read getText. setText
 * pushes model strings back only when they differ from what the view holds.
 */
package com.galritro.apac.common.databinding

import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingListener
import androidx.databinding.InverseBindingMethod
import androidx.databinding.InverseBindingMethods
import com.galritro.apac.common.R
import com.galritro.apac.common.ui.CustomInputText

@InverseBindingMethods(InverseBindingMethod(
    attribute = "android:text",
    method = "getText",
    type = CustomInputText::class
))
class CustomEditTextBinder {

    companion object {
        @BindingAdapter("android:textAttrChanged")
        @JvmStatic
        fun setListener(editText: CustomInputText, listener: InverseBindingListener?) {
            if (listener != null) {
                // Only afterTextChanged notifies, so the binding reads the text once the edit has
                // been applied. The other two callbacks are required by TextWatcher and do
                // nothing.
                editText.getInputView().addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    }
                    override fun afterTextChanged(s: Editable) {
                        listener.onChange()
                    }
                })
            }
        }

        @BindingAdapter("android:text")
        @JvmStatic
        fun setText(editText: CustomInputText, text: String?) {
            // Skipping equal text keeps a model update that came from this view's own edit from
            // being written back into it. A null string is ignored.
            if (text != null && text != editText.text) {
                editText.text = text
            }
        }

        @BindingAdapter("title")
        @JvmStatic
        fun setTitle(textView: CustomInputText, text: String?) {
            if (text != null) {
                // Looks up the titleTxt child TextView and sets it only when the new title
                // differs.
                val titleView = textView.findViewById<TextView>(R.id.titleTxt)
                if (text != titleView.text) {
                    titleView.text = text
                }
            }
        }

        @BindingAdapter("readonly")
        @JvmStatic
        fun setReadOnly(textView: CustomInputText, b: Boolean?) {
            if (b != null) {
                textView.setReadOnly(b)
            }
        }

        @BindingAdapter("android:layout_margin")
        @JvmStatic
        fun setLayoutMargin(textView: CustomInputText, margin: Float) {
            // The margin is truncated toward zero on all four sides. A parent without margin
            // params makes the cast throw.
            val layoutParams = textView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(margin.toInt(), margin.toInt(), margin.toInt(), margin.toInt())
            textView.layoutParams = layoutParams
        }
    }
}
