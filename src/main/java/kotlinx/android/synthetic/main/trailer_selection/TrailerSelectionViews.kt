package kotlinx.android.synthetic.main.trailer_selection

import android.app.Activity
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.smartjobs.R

/**
 * The views of layout trailer_selection in an activity, as the Kotlin Android Extensions plugin
 * gave them: each looks its id up.
 */
val Activity.header_title: TextView get() = findViewById(R.id.header_title)
/**
 * Each read searches the activity's content again. These ids come from
 * com.galritro.apac.smartjobs.R, not the common module's R.
 */
val Activity.trailer_hint_text_view: TextView get() = findViewById(R.id.trailer_hint_text_view)
val Activity.trailer_edit_text: CustomInputText get() = findViewById(R.id.trailer_edit_text)
val Activity.no_trailer_text_view: TextView get() = findViewById(R.id.no_trailer_text_view)
val Activity.selected_trailer_recycler_view: RecyclerView get() = findViewById(R.id.selected_trailer_recycler_view)
