/*
 * A DialogFragment that shows a transparent, untitled loading dialog the user cannot dismiss, with
 * its message passed in through the arguments set by newInstance. onCreateDialog builds a plain
 * Dialog, fills the loadingText view, shows the dialog and starts the RotateLoading spinner.
 */
package com.galritro.apac.common.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.galritro.apac.common.R
import com.victor.loading.rotate.RotateLoading

class PersistentLoadingDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.dialog_loading, null)
        val loadingDialog = Dialog(context!!)
        with(loadingDialog) {
            window?.requestFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setContentView(layout)
            // Both the dialog and the fragment are made non-cancelable, since DialogFragment
            // applies its own cancelable flag to the dialog it manages.
            setCancelable(false)
            this@PersistentLoadingDialogFragment.isCancelable = false
            findViewById<TextView>(R.id.loadingText)?.let {
                it.text = this@PersistentLoadingDialogFragment.arguments?.getString(ARG_MESSAGE)
            }
            show()
            findViewById<RotateLoading>(R.id.loading)?.start()
        }

        return loadingDialog
    }

    companion object {
        val TAG = PersistentLoadingDialogFragment::class.java.simpleName

        private val ARG_MESSAGE = "ARG_MESSAGE"

        /**
         * A null msg is stored as null and leaves loadingText with no text.
         */
        fun newInstance(msg: String?): PersistentLoadingDialogFragment {
            val args = Bundle().apply { putString(ARG_MESSAGE, msg) }

            return PersistentLoadingDialogFragment().apply { arguments = args }
        }
    }
}
