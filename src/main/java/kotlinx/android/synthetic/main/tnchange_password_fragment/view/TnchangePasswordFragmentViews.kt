package kotlinx.android.synthetic.main.tnchange_password_fragment.view

import android.view.View

import com.galritro.apac.common.R
import com.galritro.apac.common.ui.CustomInputText

/**
 * The views of layout tnchange_password_fragment under a view, as the Kotlin Android Extensions
 * plugin gave them: each looks its id up.
 */
val View.oldPasswordText: CustomInputText get() = findViewById(R.id.oldPasswordText)
/**
 * Like oldPasswordText, each read searches the receiver's tree again, with no cache.
 */
val View.newPasswordText: CustomInputText get() = findViewById(R.id.newPasswordText)
val View.confirmNewPasswordText: CustomInputText get() = findViewById(R.id.confirmNewPasswordText)
