package kotlinx.android.synthetic.main.custom_edit_text.view

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.galritro.apac.common.R

/**
 * The views of layout custom_edit_text (and custom_edit_text_vertical, which has the same ids)
 * under a view, as the Kotlin Android Extensions plugin gave them. Like the plugin's view cache,
 * the view found first is kept (in a tag of the receiver), so it is still found after
 * CustomInputText gives its input another id (unique_input_id).
 */
val View.title_container: View get() = cachedView(R.id.title_container)
val View.icon: ImageView get() = cachedView(R.id.icon)
val View.titleTxt: TextView get() = cachedView(R.id.titleTxt)
val View.inputText: EditText get() = cachedView(R.id.inputText)
val View.inputTextAuto: AutoCompleteTextView get() = cachedView(R.id.inputTextAuto)
val View.progressBar: ProgressBar get() = cachedView(R.id.progressBar)
val View.iconReadonly: ImageView get() = cachedView(R.id.iconReadonly)
val View.rightContainer: LinearLayout get() = cachedView(R.id.rightContainer)

/**
 * getTag gives back an Object, so the cast to T cannot be checked.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : View> View.cachedView(id: Int): T {
    (getTag(id) as T?)?.let { return it }
    val view = findViewById<T>(id)
    setTag(id, view)
    return view
}
