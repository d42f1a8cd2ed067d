/*
 * Builds and shows the app's modal dialogs (loading spinner, message, confirm, choice list, app
 * menu and custom view), a styled toast, and a delayed launch of ServiceDisabledActivity. Every
 * plain Dialog is recorded in dialogMap under its activity's toString() key, and every loading
 * DialogFragment in dialogFragmentMap, so cleanupDialogs and cleanupDialogFragments can dismiss
 * whatever that activity still has open. The show functions share one order: inflate the layout,
 * request no title before setContentView, fill the optional texts, wire the Runnable callbacks,
 * then show. Auto-dismiss countdowns run on an Anko background thread and post each label change
 * and the final dismiss back to the UI thread.
 */
package com.galritro.apac.common.ui

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.ui.register.ServiceDisabledActivity
import com.victor.loading.rotate.RotateLoading

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import timber.log.Timber

/**
 * Default countdown length in seconds for auto-dismiss; each countdown step sleeps 1000 ms, so 5
 * closes the dialog about five seconds after it is shown.
 */
private const val AUTO_DISMISS_DURATION = 5

/**
 * Values for showToast's type parameter; any other number falls back to the info background.
 */
const val TOAST_TYPE_ERROR = 1
const val TOAST_TYPE_INFO = 2

/**
 * Shared top-level registry keyed by the string form of the owning activity. Entries leave only
 * through cleanupDialogs, so a dialog that closes by itself stays in its list until that activity
 * is cleaned up.
 */
private val dialogMap = mutableMapOf<String, MutableList<Dialog>>()
/**
 * Filled only by showLoadingDialogFragment and emptied per activity by cleanupDialogFragments.
 */
private val dialogFragmentMap = mutableMapOf<String, MutableList<DialogFragment>>()

/**
 * Dismisses every Dialog registered for this activity and then forgets the activity's entry.
 * Calling it for an activity with no entry does nothing.
 */
fun cleanupDialogs(activity: Activity) {

    val contextString = activity.toString()

    // dismiss on a window that is no longer attached throws IllegalArgumentException. Because the
    // try wraps the whole inner loop, such a throw also skips the dialogs after it in the same
    // list.
    dialogMap.forEach {

        if (it.key == contextString) {

            Timber.d("Cleaning up dialog ${it.value} from $contextString")
            try {
                it.value.forEach {
                    it.dismiss()
                }
            } catch (e: IllegalArgumentException) {
                Timber.d("Unable to clean up dialog: $e")
            }

        }

    }

    // The key is removed only after iteration has finished, because removing it from inside
    // forEach would modify the map while it is being iterated.
    dialogMap.remove(contextString)
}

/**
 * Appends to the activity's list and creates the list on first use. Registering the same fragment
 * twice leaves two entries in the list.
 */
private fun addToDialogFragmentMap(context: Activity, dialogFragment: DialogFragment) {
    Timber.d("Adding dialogFragment $dialogFragment from ${context}} to tracked dialogs")
    val dialogList = dialogFragmentMap.get(context.toString())
    if (dialogList != null) {
        dialogList.add(dialogFragment)
    } else {
        dialogFragmentMap.put(context.toString(), mutableListOf(dialogFragment))
    }
}

/**
 * Same pattern as cleanupDialogs, but it calls DialogFragment.dismiss on each fragment registered
 * for the activity.
 */
fun cleanupDialogFragments(activity: Activity) {

    val contextString = activity.toString()

    dialogFragmentMap.forEach {

        if (it.key == contextString) {

            Timber.d("Cleaning up dialog ${it.value} from $contextString")
            try {
                it.value.forEach {
                    it.dismiss()
                }
            } catch (e: IllegalArgumentException) {
                Timber.d("Unable to clean up dialog: $e")
            }

        }

    }

    dialogFragmentMap.remove(contextString)
}

/**
 * Appends the dialog to the list under the activity's key and creates that list the first time.
 * Every show function below calls this before it shows its dialog.
 */
private fun addToDialogMap(context: Activity, dialog: Dialog) {
    Timber.d("Adding dialog $dialog from ${context}} to tracked dialogs")
    val dialogList = dialogMap.get(context.toString())
    if (dialogList != null) {
        dialogList.add(dialog)
    } else {
        dialogMap.put(context.toString(), mutableListOf(dialog))
    }
}

/**
 * Shows a non-cancelable spinner dialog, so back presses and outside touches cannot close it. It
 * ends only through hideLoadingDialog, hideLoadingDialogAbrupt or cleanupDialogs. A null text
 * keeps the layout's own label.
 */
@JvmOverloads
fun showLoadingDialog(context: Activity, text: String? = null): Dialog {
    val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
    val dialog = Dialog(context)

    addToDialogMap(context = context, dialog = dialog)

    // Window features must be requested before setContentView adds content, so this line has to
    // stay ahead of the next two.
    dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
    // A transparent window background lets only the rounded or styled content of the layout show,
    // not the default dialog frame.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setContentView(contentView)
    dialog.setCancelable(false)

    if (text != null) {
        dialog.findViewById<TextView?>(R.id.loadingText)?.text = text
    }
    dialog.show()
    // The spinner animation starts only after show, once the view is attached.
    dialog.findViewById<RotateLoading?>(R.id.loading)?.start()
    return dialog
}

/**
 * Uses a non-null lookup, so it throws if the dialog was not built from dialog_loading.
 * updateLoadingDialogTxt is the variant that tolerates a null dialog or text.
 */
fun updateLoadingDialogText(dialog: Dialog, text: String) {
    dialog.findViewById<TextView>(R.id.loadingText).text = text
}

/**
 * Hides loading dialog and executes an optional action.
 * @param dialog Dialog to hide
 * @param onFinish Runnable (Action) that will be executed after the dialog is hidden.
 */
@JvmOverloads
fun hideLoadingDialog(
    dialog: Dialog?,
    onFinish: Runnable? = null,
    text: String? = null
) {

    // The final text is set first so the user can read it during the 500 ms pause before the
    // dialog closes.
    text?.let {
        dialog?.findViewById<TextView?>(R.id.loadingText)?.text = it
    }

    // Stops the spinner at once and then defers closing. Called at t=0, the dialog cancels and
    // onFinish runs at about 500 ms, and onFinish runs even when dialog is null. Handler() binds
    // to the calling thread's Looper, so this must be called from a thread that has one.
    dialog?.findViewById<RotateLoading?>(R.id.loading)?.stop()
    Handler().postDelayed(object : Runnable {
        override fun run() {
            dialog?.cancel()
            onFinish?.run()
        }
    }, 500)

}

/**
 * A no-op when either the dialog or the text is null; otherwise it replaces the loading label.
 */
@JvmOverloads
fun updateLoadingDialogTxt(dialog: Dialog?, text: String? = null) {
    text?.let {
        dialog?.findViewById<TextView?>(R.id.loadingText)?.text = it
    }
}

/**
 * Shows the fragment under a fixed tag, which is how hideLoadingDialogFragment finds it again.
 * show commits its transaction asynchronously, so a hide issued before that commit has executed
 * may find nothing.
 */
@JvmOverloads
fun showLoadingDialogFragment(context: AppCompatActivity, text: String? = null): DialogFragment {
    val loadingDialogFragment = PersistentLoadingDialogFragment.newInstance(text)
    addToDialogFragmentMap(context = context, dialogFragment = loadingDialogFragment)
    loadingDialogFragment.show(
            context.supportFragmentManager,
            PersistentLoadingDialogFragment.TAG)
    return loadingDialogFragment
}

/**
 * Looks the fragment up by tag rather than by reference. If none of that type is found, nothing
 * happens and onFinish never runs. Otherwise it uses the same sequence as hideLoadingDialog: set
 * the text, stop the spinner, then dismiss and run onFinish after 500 ms.
 */
@JvmOverloads
fun hideLoadingDialogFragment(
        context: AppCompatActivity,
        onFinish: Runnable? = null,
        text: String? = null
) {
    val loadingDialogFragment =
            context.supportFragmentManager.findFragmentByTag(PersistentLoadingDialogFragment.TAG)
    if (loadingDialogFragment != null && loadingDialogFragment is PersistentLoadingDialogFragment) {

        text?.let {
            loadingDialogFragment.dialog?.findViewById<TextView?>(R.id.loadingText)?.text = it
        }

        loadingDialogFragment.dialog?.findViewById<RotateLoading?>(R.id.loading)?.stop()
        Handler().postDelayed(object : Runnable {
            override fun run() {
                loadingDialogFragment.dismiss()
                onFinish?.run()
            }
        }, 500)

    }

}

/**
 * Closes at once, without stopping the spinner, without a delay and without any callback. The
 * isShowing guard makes it a no-op for null or already hidden dialogs.
 */
fun hideLoadingDialogAbrupt(dialog: Dialog?) {
    if (dialog != null && dialog.isShowing()) {
        dialog.dismiss()
    }
}

/**
 * Always parses the text as HTML, whatever htmlText was when the dialog was built, so characters
 * such as < or & are read as markup. The dialog must come from dialog_msg or the lookup throws.
 */
fun updateDialogMsgText(msgDialog: Dialog, text: String) {
    val textView = msgDialog.findViewById<TextView>(R.id.msgTxt)
    textView.text = Html.fromHtml(text)
}

/**
 * Shows a generic message dialog.
 * @param heading Main heading to display
 * @param text Message to display
 * @param buttonText Text to display on button
 * @param onBtnClick Runnable (Action) that should be executed when button is clicked
 * @param onDismiss Runnable (Action) that should be executed when dialog is dismissed without clicking button
 * @param iconResId Resource id of icon to be placed before heading text
 */
@JvmOverloads
fun showMsgDialog(
    context: Activity,
    heading: String? = null,
    text: String? = null,
    buttonText: String? = null,
    onBtnClick: Runnable? = null,
    onDismiss: Runnable? = null,
    iconResId: Int = -1,
    autoDismiss: Boolean = false,
    autoDismissDuration: Int = AUTO_DISMISS_DURATION,
    htmlText: Boolean = false,
    leftAligned: Boolean = false,
    cancelable: Boolean = true,
    coloredButtons: Boolean = false,
    hideAutoDismissTimer: Boolean = false
): Dialog {
    // Set by the OK button before it cancels the dialog. Because cancel ends in a dismiss, the
    // dismiss listener then sees true and skips onDismiss. onDismiss therefore runs only for back
    // presses, outside touches, auto-dismiss, cleanup or an external dismiss.
    var userClicked = false
    val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_msg, null)
    val dialog = Dialog(context)

    addToDialogMap(context = context, dialog = dialog)


    dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setContentView(contentView)

    // Lets a message longer than the TextView scroll inside it instead of being cut off.
    dialog.findViewById<TextView>(R.id.msgTxt).movementMethod = ScrollingMovementMethod()
    if (leftAligned) {
        dialog.findViewById<TextView>(R.id.msgTxt).gravity = Gravity.LEFT
    }

    if (heading != null) {
        dialog.findViewById<TextView?>(R.id.msgTxtHeading)?.text = heading
    }
    if (text != null) {
        // With htmlText, markup in the message is rendered; otherwise the string is shown
        // literally.
        if (htmlText) {
            dialog.findViewById<TextView?>(R.id.msgTxt)?.text = Html.fromHtml(text)
        } else {
            dialog.findViewById<TextView?>(R.id.msgTxt)?.text = text
        }
    }

    // Restyles OK as a bold green button and resizes it from dimension resources. The cast
    // requires okBtn's parent in dialog_msg to be a ConstraintLayout, and reassigning layoutParams
    // makes the new margin and height take effect.
    if (coloredButtons) {
        dialog.findViewById<Button>(R.id.okBtn).apply {
            setBackgroundResource(R.drawable.dialog_green_btn)
            setTypeface(Typeface.DEFAULT_BOLD)
            (layoutParams as ConstraintLayout.LayoutParams)?.let {
                it.bottomMargin = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_colored_btn_bottom_margin)
                it.height = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_colored_btn_height)
                setPadding(0, 0, 0, 0)
                layoutParams = it
            }

        }
    }

    if (buttonText != null) {
        dialog.findViewById<Button?>(R.id.okBtn)?.text = buttonText
    }
    // The default of -1 means no icon, since resource ids are positive. When given, the icon is
    // drawn to the left of the heading text.
    if (iconResId > 0) {
        dialog.findViewById<TextView>(R.id.msgTxtHeading)
            .setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0)
    }

    dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
        override fun onDismiss(di: DialogInterface?) {
            if (!userClicked) {
                onDismiss?.run()
            }
        }
    })

    // Runs onBtnClick before cancel, so the callback sees the dialog still open.
    dialog.findViewById<Button?>(R.id.okBtn)?.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            userClicked = true
            onBtnClick?.run()

            dialog.cancel()
        }
    })

    dialog.show()
    // With cancelable false, back and outside touches are ignored, but the button, auto-dismiss
    // and cleanupDialogs can still close the dialog.
    dialog.setCancelable(cancelable)

    if (autoDismiss) {

        // The original label is captured once, so each tick rebuilds it from the same base instead
        // of appending to the previous countdown.
        val buttonText = dialog.findViewById<Button?>(R.id.okBtn)?.text.toString()

        context.doAsync {
            // For a duration of 5 the label reads "OK  ( 5 )" down to "OK  ( 1 )", one step per
            // second. A duration of 0 or less skips the loop, and the dialog closes almost at
            // once. The loop keeps running even if the user has already closed the dialog.
            for (i in autoDismissDuration downTo 1) {
                uiThread {
                    if (!hideAutoDismissTimer) {
                        if (dialog != null) {
                            val btn = dialog.findViewById<Button?>(R.id.okBtn)
                            if (btn != null) btn.text = "$buttonText  ( $i )"
                        }
                    }
                }
                Thread.sleep(1000)
            }
            // Uses dismiss with userClicked still false, so an auto-dismiss runs onDismiss and not
            // onBtnClick. On a dialog that is already closed, dismiss has no further effect.
            uiThread {
                if (dialog != null) {
                    dialog?.dismiss()
                }
            }
        }

    }


    return dialog

}

/**
 * Shows confirmation dialog with Yes/No options.
 * @param heading Main heading to display
 * @param text Message to display
 * @param onOkBtnClick Runnable (Action) that should be executed when OK button is clicked
 * @param onCancelBtnClick Runnable (Action) that should be executed when Cancel button is clicked
 * @param onDismiss Runnable (Action) that should be executed when dialog is dismissed without clicking any button
 */
@JvmOverloads
fun showConfirmDialog(
    context: Activity,
    heading: String? = null,
    text: String? = null,
    okBtnTxt: String? = null,
    cancelBtnTxt: String? = null,
    onCancelBtnClick: Runnable? = null,
    onOkBtnClick: Runnable? = null,
    onDismiss: Runnable? = null,
    iconResId: Int = -1,
    cancelable: Boolean = true,
    coloredButtons: Boolean = false,
    autoDismiss: Boolean = false,
    autoDismissDuration: Int = AUTO_DISMISS_DURATION,
    hideAutoDismissTimer: Boolean = false
): Dialog {
    // Two-button variant of showMsgDialog. Both buttons set userClicked, so onDismiss fires only
    // when the dialog closes without a button press. Unlike showMsgDialog, cancelable is applied
    // here before show.
    val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null)
    var userClicked = false

    val dialog = Dialog(context)

    addToDialogMap(context = context, dialog = dialog)

    dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setContentView(contentView)
    if (heading != null) {
        dialog.findViewById<TextView?>(R.id.confirmationTxtHeading)?.text = heading
    }
    if (text != null) {
        dialog.findViewById<TextView?>(R.id.confirmMsgTxt)?.text = text
    }
    if (okBtnTxt != null) {
        dialog.findViewById<Button?>(R.id.confirmOkBtn)?.text = okBtnTxt
    }
    if (cancelBtnTxt != null) {
        dialog.findViewById<Button?>(R.id.confirmCancelBtn)?.text = cancelBtnTxt
    }
    if (iconResId > 0) {
        dialog.findViewById<TextView?>(R.id.confirmationTxtHeading)
            ?.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0)
    }

    dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
        override fun onDismiss(di: DialogInterface?) {
            if (!userClicked) {
                onDismiss?.run()
            }
        }
    })

    if (coloredButtons) {
        dialog.findViewById<Button>(R.id.confirmOkBtn).apply {
            setBackgroundResource(R.drawable.dialog_green_btn)
            setTypeface(Typeface.DEFAULT_BOLD)
            (layoutParams as ConstraintLayout.LayoutParams)?.let {
                it.bottomMargin = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_colored_btn_bottom_margin)
                it.height = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_colored_btn_height)
                // Horizontal padding of 20 pixels on each side, where the message dialog uses
                // none.
                setPadding(20, 0, 20, 0)
                layoutParams = it
            }

        }

        dialog.findViewById<Button>(R.id.confirmCancelBtn).apply {
            setBackgroundResource(R.drawable.dialog_red_btn)
            setTypeface(Typeface.DEFAULT_BOLD)
            (layoutParams as ConstraintLayout.LayoutParams)?.let {
                it.bottomMargin = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_colored_btn_bottom_margin)
                it.height = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_colored_btn_height)
                setPadding(20, 0, 20, 0)
                layoutParams = it
            }

        }
    }

    dialog.findViewById<Button?>(R.id.confirmOkBtn)?.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            userClicked = true
            onOkBtnClick?.run()

            dialog.cancel()
        }
    })

    dialog.findViewById<Button?>(R.id.confirmCancelBtn)?.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            userClicked = true
            onCancelBtnClick?.run()

            dialog.cancel()
        }
    })
    dialog.setCancelable(cancelable)
    dialog.show()

    if (autoDismiss) {
        // The countdown is drawn on the OK button, but the timeout dismisses the dialog without
        // running onOkBtnClick; it runs onDismiss instead.
        val buttonText = dialog.findViewById<Button?>(R.id.confirmOkBtn)?.text.toString()
        context.doAsync {
            for (i in autoDismissDuration downTo 1) {
                uiThread {
                    if (!hideAutoDismissTimer) {
                        val btn = dialog.findViewById<Button?>(R.id.confirmOkBtn)
                        if (btn != null) btn.text = "$buttonText  ( $i )"
                    }
                }
                Thread.sleep(1000)
            }
            uiThread {
                dialog.dismiss()
            }
        }
    }

    return dialog
}

/**
 * Shows dialog asking the user to log in or exit.
 */
fun showLoginRequiredDialog(activity: Activity): Dialog {
    // Every way out except Login finishes the activity: Exit through its button, and back, outside
    // touch or any other dismissal through onDismiss, since the dialog stays cancelable. Login
    // hands the activity to TNUserManager.showLoginScreenForResult.
    return showConfirmDialog(
            activity,
            heading = activity.getString(R.string.login_required),
            text = activity.getString(R.string.login_required_msg),
            okBtnTxt = activity.getString(R.string._login),
            cancelBtnTxt = activity.getString(R.string.exit),
            onCancelBtnClick = object : Runnable {
                override fun run() {
                    activity.finish()
                }
            },
            onOkBtnClick = object : Runnable {
                override fun run() {
                    TNUserManager.showLoginScreenForResult(activity)
                }
            },
            onDismiss = object : Runnable {
                override fun run() {
                    activity.finish()
                }
            })
}

/**
 * Displays a list of actions on dialog
 * @param actionTexts List of action names to be displayed and related actions will be automatically mapped based on index
 */
@JvmOverloads
fun showChoiceDialog(
    context: Activity,
    heading: String? = null,
    actionTexts: Array<String>,
    actions: Array<Runnable>,
    buttonText: String? = null,
    onBtnClick: Runnable = object : Runnable {
        override fun run() {}
    },
    onDismiss: Runnable = object : Runnable {
        override fun run() {}
    },
    iconResId: Int = -1,
    customText: String? = null,
    cancelable: Boolean = true
) {

    // actions is matched to actionTexts by index, so it must be at least as long as actionTexts or
    // a tap throws ArrayIndexOutOfBoundsException; extra actions are ignored. Nothing is returned,
    // so only cleanupDialogs can close the dialog from code.
    var contentView = LayoutInflater.from(context).inflate(R.layout.dialog_choice, null)

    var dialog = Dialog(context)

    addToDialogMap(context = context, dialog = dialog)

    dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setContentView(contentView)

    if (heading != null) {
        dialog.findViewById<TextView?>(R.id.choiceTxtHeading)?.text = heading
    }

    if (buttonText != null) {
        dialog.findViewById<Button?>(R.id.dialogBtn)?.text = buttonText
    }

    // Without customText the message view is set to GONE, so it takes no space in the layout.
    if (customText != null) {
        dialog.findViewById<TextView?>(R.id.choiceMsgText)?.text = customText
    } else {
        dialog.findViewById<TextView?>(R.id.choiceMsgText)?.visibility = View.GONE
    }

    if (iconResId > 0) {
        dialog.findViewById<TextView?>(R.id.choiceTxtHeading)
            ?.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0)
    }

    // Inflates one button row per text and appends it to the container in array order, so the
    // on-screen order follows actionTexts.
    for ((index, actionText) in actionTexts.withIndex()) {

        val actionBtnContainer =
            LayoutInflater.from(context).inflate(R.layout.dialog_action_btn, null) as LinearLayout
        actionBtnContainer.findViewById<Button>(R.id.btn).text = actionText
        actionBtnContainer.findViewById<Button>(R.id.btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                actions[index]!!.run()

                // There is no userClicked flag here, so onDismiss runs after every close. Tapping
                // the second of ["A", "B"] runs actions[1], then cancels the dialog, then runs
                // onDismiss.
                dialog.cancel()
            }
        })
        dialog.findViewById<LinearLayout>(R.id.container).addView(actionBtnContainer)



    }

    dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
        override fun onDismiss(di: DialogInterface?) {
            onDismiss.run()
        }
    })

    dialog.findViewById<Button?>(R.id.dialogBtn)?.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            onBtnClick.run()
            dialog.cancel()
        }
    })

    dialog.setCancelable(cancelable)
    dialog.show()

}

/**
 * Displays a dialog with main menu options.
 */
@JvmOverloads
fun showAppMenu(
    context: Activity,
    actionTexts: ArrayList<String> = ArrayList(),
    actions: ArrayList<Runnable> = ArrayList(),
    includeDefaults: Boolean = true
) {
    // The defaults are appended to the caller's own lists, so Login and Exit always come last, and
    // passing the same lists again adds them a second time. The default arguments create fresh
    // lists on each call.
    if (includeDefaults) {
        actionTexts.add(context.getString(R.string.options_login))
        actionTexts.add(context.getString(R.string.options_exit))

        actions.add(object : Runnable {
            override fun run() {
                TNUserManager.showLoginScreenForResult(context)
            }
        })

        actions.add(object : Runnable {
            override fun run() {
                // finishAffinity finishes this activity and the activities below it in the task
                // that share its affinity.
                context.finishAffinity()
            }
        })
    }

    // Shows the menu under the options heading with showChoiceDialog's no-op button and dismiss
    // callbacks.
    showChoiceDialog(context, context.getString(R.string.options), actionTexts.toTypedArray(), actions.toTypedArray())
}

/**
 * Shows a generic dialog with a custom view and up to 2 buttons.
 * @param heading Main heading to display
 * @param customView Custom view to display inside dialog
 * @param okBtnText Text to display on OK button
 * @param cancelBtnText Text to display on Cancel button
 * @param onOkBtnClick Runnable (Action) that should be executed when OK button is clicked
 * @param onCancelBtnClick Runnable (Action) that should be executed when Cancel button is clicked
 * @param onDismiss Runnable (Action) that should be executed when dialog is dismissed
 * @param iconResId Resource id of icon to be placed before heading text
 */
@JvmOverloads
fun showCustomViewDialog(
    context: Activity,
    heading: String? = null,
    customView: View,
    okBtnText: String? = null,
    cancelBtnText: String? = null,
    onOkBtnClick: Runnable = object : Runnable {
        override fun run() {}
    },
    onCancelBtnClick: Runnable = object : Runnable {
        override fun run() {}
    },
    onDismiss: Runnable? = object : Runnable {
        override fun run() {}
    },
    iconResId: Int = -1,
    showOkBtnOnly: Boolean = false,
    dismissOnOkBtnPress: Boolean = true,
    hideKeyBoard: Boolean = true,
    cancelable: Boolean = true,
    coloredButtons: Boolean = false
): Dialog {
    // onDismiss runs after every close, including button presses. With dismissOnOkBtnPress false,
    // OK runs onOkBtnClick and leaves the dialog open until code closes it.
    val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null)
    val dialog = Dialog(context)

    addToDialogMap(context = context, dialog = dialog)

    dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setContentView(contentView)
    if (heading != null) {
        dialog.findViewById<TextView?>(R.id.customTxtHeading)?.text = heading
    }
    if (okBtnText != null) {
        dialog.findViewById<Button?>(R.id.customOkBtn)?.text = okBtnText
    }
    if (cancelBtnText != null) {
        dialog.findViewById<Button?>(R.id.customCancelBtn)?.text = cancelBtnText
    }
    if (iconResId > 0) {
        dialog.findViewById<TextView?>(R.id.customTxtHeading)
            ?.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0)
    }

    // Hides Cancel and rebuilds OK's constraints: the ConstraintSet is cloned from the layout,
    // Cancel's constraints are cleared, OK is centred across msg_container and pinned to the
    // parent's bottom, its start margin is zeroed, and the result is applied back. The
    // dialog_custom root must be a ConstraintLayout for this cast to succeed.
    if (showOkBtnOnly) {
        dialog.findViewById<Button>(R.id.customCancelBtn).apply {
            visibility = View.GONE
        }
        val layout = contentView as ConstraintLayout
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        constraintSet.clear(R.id.customCancelBtn)
        constraintSet.connect(R.id.customOkBtn, ConstraintSet.START, R.id.msg_container, ConstraintSet.START)
        constraintSet.connect(R.id.customOkBtn, ConstraintSet.END, R.id.msg_container, ConstraintSet.END)
        constraintSet.connect(R.id.customOkBtn, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.setMargin(R.id.customOkBtn, ConstraintSet.START, 0)
        constraintSet.applyTo(layout)

    }

    if (coloredButtons) {
        dialog.findViewById<Button>(R.id.customOkBtn).apply {
            setBackgroundResource(R.drawable.dialog_green_btn)
            setTypeface(Typeface.DEFAULT_BOLD)
            (layoutParams as ConstraintLayout.LayoutParams)?.let {
                it.bottomMargin = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_colored_btn_bottom_margin)
                it.height = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_colored_btn_height)
                setPadding(0, 0, 0, 0)
                layoutParams = it
            }

        }

        dialog.findViewById<Button>(R.id.customCancelBtn).apply {
            setBackgroundResource(R.drawable.dialog_red_btn)
            setTypeface(Typeface.DEFAULT_BOLD)
            (layoutParams as ConstraintLayout.LayoutParams)?.let {
                it.bottomMargin = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_colored_btn_bottom_margin)
                it.height = context.resources.getDimensionPixelSize(R.dimen.alert_dialog_colored_btn_height)
                setPadding(0, 0, 0, 0)
                layoutParams = it
            }

        }
    }

    dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
        override fun onDismiss(di: DialogInterface?) {
            onDismiss?.run()
        }
    })

    dialog.findViewById<Button?>(R.id.customOkBtn)?.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            onOkBtnClick.run()
            if (dismissOnOkBtnPress) {
                dialog.cancel()
            }
        }
    })

    dialog.findViewById<Button?>(R.id.customCancelBtn)?.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            onCancelBtnClick.run()

            dialog.cancel()
        }
    })

    // Clears any children the layout placed in the container before inserting the caller's view.
    // customView must not already have a parent, or addView throws IllegalStateException.
    dialog.findViewById<LinearLayout>(R.id.customContainer).removeAllViews()
    dialog.findViewById<LinearLayout>(R.id.customContainer).addView(customView)

    if (hideKeyBoard) {
        // Keeps the soft keyboard from opening by itself when the dialog window takes focus, even
        // if customView contains an input field.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }
    dialog.setCancelable(cancelable)
    dialog.show()

    return dialog

}

/**
 * Displays a toast with a custom view on top of all activities
 */
@JvmOverloads
fun showToast(context: Context, text: String, type: Int = TOAST_TYPE_INFO, duration: Int = 0) {
    // Picks the background from type: TOAST_TYPE_ERROR gives the error style, and every other
    // value gives the info style.
    val background = when (type) {
        TOAST_TYPE_ERROR -> R.drawable.bg_toast_error
        TOAST_TYPE_INFO -> R.drawable.bg_toast_info
        else -> R.drawable.bg_toast_info
    }

    val view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null)
    view.findViewById<TextView>(R.id.text_custom_toast_message).text = text
    view.findViewById<TextView>(R.id.text_custom_toast_message).setBackgroundResource(background)

    // Built on the application context so the toast does not depend on the calling activity's
    // window. The duration is passed through unchanged: 0 is Toast.LENGTH_SHORT and 1 is
    // Toast.LENGTH_LONG.
    val toast = Toast(context.applicationContext)
    toast.view = view
    toast.duration = duration
    toast.show()
}

@JvmOverloads
fun showServiceDisabledDialog(
    activity: Activity,
    serviceCode: String,
    additionalServiceCode: String? = null,
    serviceEnabledIntent: PendingIntent
) {

    // Opens ServiceDisabledActivity after 500 ms rather than showing a Dialog, passing the service
    // codes and the PendingIntent as extras. FLAG_ACTIVITY_NO_HISTORY keeps that screen out of the
    // back stack once the user leaves it. Handler() binds to the calling thread's Looper.
    Handler().postDelayed(object : Runnable {
        override fun run() {
            val i = Intent(activity, ServiceDisabledActivity::class.java)
            i.putExtra("service.code", serviceCode)
            i.putExtra("additional.service.code", additionalServiceCode)
            i.putExtra("service.enabled.intent", serviceEnabledIntent)
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            activity.startActivity(i)
        }
    }, 500)

}
