/*
 * A labelled text-input compound view that builds a title, an icon, a plain or autocomplete input,
 * a read-only lock icon and a progress bar inside a ConstraintLayout, styled from XML attributes.
 * setupView reads the attributes into fields, inflates one of two layouts, then applies each field
 * that differs from the -1 sentinel; some unspecified sizes are read back from the inflated views
 * so later methods have a value. Accessors and setters go through getInputView, so isAutoComplete
 * must be settled before anything touches the input. setReadOnly and adjustPadding share the
 * read-only flag, the lock width and the saved right padding. setBackgroundResource and its focus
 * listener share the validation-error flag.
 */
package com.galritro.apac.common.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.galritro.apac.common.R
import kotlinx.android.synthetic.main.custom_edit_text.view.*

class CustomInputText : ConstraintLayout {

    // Both constructors end in setupView, so every instance is inflated and styled before any
    // caller can use it.
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) { setupView(context, attrs) }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyleRes) { setupView(context, attrs) }

    // Reads and writes whichever input getInputView returns, so in autocomplete mode this is the
    // text of inputTextAuto, not inputText.
    var text: String?
        get() = getInputView().text.toString()
        set(value) = getInputView().setText(value)

    private var hintText = ""
    private var titleString = ""
    // Sentinel for "attribute absent": the typed-array getters below take it as their default, and
    // the apply steps compare against it.
    private val notSpecified = -1
    private val defaultMinLines = 3
    private var titleTextSize = notSpecified
    private var titleTextColor = notSpecified
    // Needed because a colour int can legitimately equal -1 (opaque white), so the sentinel alone
    // cannot tell "absent" from that colour.
    private var titleTextColorSpecified = false
    private var inputTextSize = notSpecified
    private var titleTextWidth = notSpecified
    private var titleTextGravity = notSpecified
    private var iconSize = notSpecified
    private var progressBarSize = notSpecified
    private var lockIconSize = notSpecified
    private var iconPadding = notSpecified
    private var rightContainerSize = notSpecified
    private var inputType = notSpecified
    private var keyboardNext = true
    private var initialLines = notSpecified
    private var iconRes: Drawable? = null
    private var maxLength = notSpecified
    private var imeOptions = notSpecified
    private var onClickRunnable: Runnable? = null
    private var uniqueViewId = notSpecified
    // Captured once after inflation so adjustPadding can restore the input's right padding when
    // read-only mode is turned off.
    private var originalPaddingRight = notSpecified
    private var readOnly = false
    private var multiline = false
    private var titleTextHidden = false
    private var showValidationError = false
    private var verticalLayout = false
    private var disableEmojis = false
    private var isAutoComplete = false
    // Defaults to a no-op so the lock icon's click listener can always call run without a null
    // check.
    private var readonlyIconClickRunnable: Runnable = Runnable {}

    // The property initializers above run before the constructors' bodies, so setupView's values
    // survive.

    private fun setupView(context: Context, attrs: AttributeSet?) {
        // The input views only exist after inflation, so the initial text is applied afterwards
        var initialText: String? = null
        attrs?.let {
            // No default style attribute or resource is passed, so only values written on the
            // element itself are read; the array must be recycled, as done at the end of this
            // block.
            val sets = context.obtainStyledAttributes(attrs, R.styleable.custom_edit_text_attributes, 0, 0)
            sets.getString(R.styleable.custom_edit_text_attributes_hint)?.let { hint ->
                hintText = hint
            }
            sets.getString(R.styleable.custom_edit_text_attributes_title)?.let { title ->
                titleString = title
            }
            sets.getString(R.styleable.custom_edit_text_attributes_android_text)?.let { text ->
                initialText = text
            }
            sets.getDrawable(R.styleable.custom_edit_text_attributes_icon)?.let {
                iconRes = it
            }
            titleTextColor = sets.getInt(R.styleable.custom_edit_text_attributes_title_color, notSpecified)
            titleTextColorSpecified = sets.hasValue(R.styleable.custom_edit_text_attributes_title_color)
            titleTextSize = sets.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_size, notSpecified)
            titleTextWidth = sets.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_width, notSpecified)
            titleTextGravity = sets.getInt(R.styleable.custom_edit_text_attributes_title_gravity, notSpecified)
            titleTextHidden = sets.getBoolean(R.styleable.custom_edit_text_attributes_title_hidden, false)
            inputTextSize = sets.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_text_size, notSpecified)
            iconSize = sets.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_icon_size, notSpecified)
            lockIconSize = sets.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_lock_icon_size, notSpecified)
            iconPadding = sets.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_icon_padding, notSpecified)
            progressBarSize = sets.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_progress_bar_size, notSpecified)
            inputType = sets.getInt(R.styleable.custom_edit_text_attributes_android_inputType, notSpecified)
            keyboardNext = sets.getBoolean(R.styleable.custom_edit_text_attributes_keyboard_next, true)
            uniqueViewId = sets.getInt(R.styleable.custom_edit_text_attributes_unique_input_id, notSpecified)
            readOnly = sets.getBoolean(R.styleable.custom_edit_text_attributes_readonly, false)
            rightContainerSize = sets.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_right_container_size, notSpecified)
            multiline = sets.getBoolean(R.styleable.custom_edit_text_attributes_multiline, false)
            initialLines = sets.getInt(R.styleable.custom_edit_text_attributes_initial_lines, notSpecified)
            verticalLayout = sets.getBoolean(R.styleable.custom_edit_text_attributes_allow_vertical_layout, false)
            disableEmojis = sets.getBoolean(R.styleable.custom_edit_text_attributes_disable_emojis, false)
            isAutoComplete = sets.getBoolean(R.styleable.custom_edit_text_attributes_is_autocomplete, false)
            maxLength = sets.getInt(R.styleable.custom_edit_text_attributes_max_length, notSpecified)
            imeOptions = sets.getInt(R.styleable.custom_edit_text_attributes_android_imeOptions, notSpecified)
            sets.recycle()
        }

        // The code below reaches the same child ids (titleTxt, inputText, icon, rightContainer and
        // so on) in either layout.
        val layout = if (verticalLayout) R.layout.custom_edit_text_vertical else R.layout.custom_edit_text
        LayoutInflater.from(context).inflate(layout, this, true)

        // Swaps which input is visible; from here on getInputView returns inputTextAuto.
        if (isAutoComplete) {
            inputText.visibility = View.GONE
            inputTextAuto.visibility = View.VISIBLE
        }

        titleTxt.text = titleString
        getInputView().hint = hintText
        // Without an android:text attribute, the input's own current text is written back to it.
        getInputView().text = initialText ?: this.text
        if (iconRes != null) {
            icon.setImageDrawable(iconRes)
        } else {
            // No Icon
            icon.visibility = View.GONE
            // Without an icon, the title's left padding is set to the multiline padding dimension;
            // its other paddings are kept.
            var marginIcon = context.resources.getDimension(R.dimen.multiline_text_padding).toInt()
            titleTxt.setPadding(marginIcon, titleTxt.paddingTop, titleTxt.paddingRight, titleTxt.paddingBottom)
        }

        if (titleTextColorSpecified) {
            titleTxt.setTextColor(titleTextColor)
        }

        if (titleTextSize != notSpecified) {
            titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())
        }

        // A fixed title width applies only to the side-by-side layout; in the vertical layout the
        // attribute is ignored.
        if (titleTextWidth != notSpecified && !verticalLayout) {
            setTitleWidthAttr()
        }

        if (titleTextGravity != notSpecified) {
            titleTxt.gravity = titleTextGravity
        }

        if (titleTextHidden) {
            titleTxt.visibility = View.GONE
        }

        if (iconSize != notSpecified) {
            val params = icon.layoutParams as LayoutParams
            params.width = iconSize
            params.height = iconSize
            icon.layoutParams = params
        } else {
            // With no attribute, the width from the inflated layout is stored, so the field holds
            // a real layout value rather than the sentinel. The lock-icon size below works the
            // same way, and adjustPadding uses it as right padding.
            iconSize = icon.layoutParams.width
        }

        if (iconPadding != notSpecified) {
            icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        }

        if (lockIconSize != notSpecified) {
            val params = iconReadonly.layoutParams as LayoutParams
            params.width = lockIconSize
            iconReadonly.layoutParams = params
        } else {
            lockIconSize = iconReadonly.layoutParams.width
        }

        if (rightContainerSize != notSpecified) {
            val params = rightContainer.layoutParams as LayoutParams
            params.width = rightContainerSize
            rightContainer.layoutParams = params
        } else {
            rightContainerSize = rightContainer.layoutParams.width
        }

        if (progressBarSize != notSpecified) {
            val params = progressBar.layoutParams as LayoutParams
            params.width = progressBarSize
            progressBar.layoutParams = params
        } else {
            progressBarSize = progressBar.layoutParams.width
        }

        if(maxLength != notSpecified) {
            // Kotlin turns += on the filters array into a set of a new, longer array, so existing
            // filters are kept and this one is appended.
            getInputView().filters += InputFilter.LengthFilter(maxLength)
        }

        // A tap anywhere on the compound view is routed to the input: the caller's runnable runs
        // first, then the input gets the click and focus, and the keyboard is requested only if
        // the input is enabled.
        setOnClickListener {
            onClickRunnable?.run()
            getInputView().performClick()
            getInputView().requestFocus()
            if (getInputView().isEnabled) {
                showKeyboard()
            }
        }

        iconReadonly.setOnClickListener { readonlyIconClickRunnable.run() }

        if (uniqueViewId != notSpecified) {
            // Replaces the id the input got from the inflated layout, so each instance's input can
            // carry a distinct id.
            getInputView().id = uniqueViewId
        }

        if (inputTextSize != notSpecified) {
            getInputView().setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize.toFloat())
        }

        // Must be read before setReadOnly runs, because read-only mode overwrites the right
        // padding with the lock width.
        originalPaddingRight = getInputView().paddingRight

        val padding = context.resources.getDimensionPixelSize(R.dimen.custom_view_outline)
        val params = title_container.layoutParams as LayoutParams
        // Horizontal layout keeps the title container's existing right margin; vertical layout
        // keeps its bottom margin instead.
        if (!verticalLayout)
            params.setMargins(padding, padding, params.rightMargin, padding)
        else
            params.setMargins(padding, padding, padding, params.bottomMargin)

        if (imeOptions != notSpecified) {
            getInputView().imeOptions = imeOptions
        }

        if (multiline) {
            var multilineTitlePadding = context.resources.getDimension(R.dimen.multiline_text_padding).toInt()
            titleTxt.setPadding(getInputView().paddingLeft, multilineTitlePadding, getInputView().paddingRight, multilineTitlePadding)

            // Only when no gravity was given: the title is right-aligned, and icon and title are
            // pinned to the top. The ConstraintSet clones the current constraints, changes the two
            // vertical biases and applies them back.
            if (titleTextGravity == notSpecified) {
                titleTxt.gravity = Gravity.RIGHT
                val constraintSet = ConstraintSet()
                constraintSet.clone(this)
                constraintSet.setVerticalBias(R.id.icon, 0f)
                constraintSet.setVerticalBias(R.id.titleTxt, 0f)
                constraintSet.applyTo(this)
            }

            // Posted so the heights are measured ones; the icon is clamped so it is never taller
            // than the title container.
            icon.post(object : Runnable {
                override fun run() {
                    if (icon.height > title_container.height) {
                        icon.layoutParams.height = title_container.height
                    }
                }
            })

            getInputView().gravity = Gravity.TOP or Gravity.LEFT
            var marginInput = context.resources.getDimension(R.dimen.multiline_text_padding).toInt()
            getInputView().setPadding(getInputView().paddingLeft, marginInput, getInputView().paddingRight, marginInput)

            if (initialLines != notSpecified) {
                getInputView().minLines = initialLines
            } else {
                // Multiline inputs get at least 3 lines unless initial_lines is set; with
                // initial_lines=5, minLines becomes 5.
                getInputView().minLines = defaultMinLines
            }

            // Without keyboard_next, a supplied inputType gains the text class and the multi-line
            // flag. With keyboard_next, any supplied inputType is dropped in favour of the raw type
            // set below.
            if(inputType != notSpecified && !keyboardNext) {
                // For example, a supplied TYPE_TEXT_FLAG_CAP_SENTENCES becomes TYPE_CLASS_TEXT |
                // TYPE_TEXT_FLAG_CAP_SENTENCES | TYPE_TEXT_FLAG_MULTI_LINE.
                inputType = inputType or InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            } else if (keyboardNext) {
                inputType = notSpecified
            } else {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }

            // The raw type is plain text without the multi-line flag, so the keyboard offers an
            // action key, while disabled horizontal scrolling and the line cap still let the text
            // wrap over several lines.
            if(keyboardNext) {
                if(imeOptions == notSpecified) {
                    setIMEActionNextOrDone()
                }
                getInputView().setHorizontallyScrolling(false)
                getInputView().maxLines = 100
                getInputView().setRawInputType(InputType.TYPE_CLASS_TEXT)
            }

            // Posted so rightContainer has been laid out; the input then gets at least that
            // container's height as its minimum height.
            getInputView().post(object : Runnable {
                override fun run() {
                    var constraintParams = getInputView().layoutParams as LayoutParams
                    if (constraintParams.height < rightContainer.height) {
                        getInputView().minHeight = rightContainer.height
                    }
                }
            })
        }

        // In the multiline keyboard_next case inputType was reset to the sentinel, so this is
        // skipped and the raw text type set above stays in force.
        if (inputType != notSpecified) {
            getInputView().setInputType(inputType)
        }

        setReadOnly(readOnly)
        // Called with its default of false: this clears any error flag, draws the dark outline and
        // installs the focus listener.
        setBackgroundResource()

        if (disableEmojis) {
            // Block emoji in the input text
            disableEmojiInTitle()
        }
    }

    // Applies to inputText only, not to the autocomplete input. If any character in the inserted
    // range is a surrogate or an other-symbol, returning "" drops the whole insertion; null
    // accepts it unchanged. Pasting "hi" followed by an emoji is rejected entirely, because the
    // emoji's surrogate pair fails the check.
    private fun disableEmojiInTitle() {
        inputText.filters += InputFilter { source, start, end, dest, dstart, dend ->
            for (index in start until end) {
                val type = Character.getType(source[index]).toByte()
                if (type == Character.SURROGATE.toByte() || type == Character.OTHER_SYMBOL.toByte()) {
                    return@InputFilter ""
                }
            }
            null
        }
    }

    // With no argument the stored width is applied again; with one, the new width is stored first,
    // so later calls without an argument reuse it.
    fun setTitleWidthAttr(width: Int? = null) {
        if (width != null && width != titleTextWidth) {
            titleTextWidth = width
        }
        val layoutParams = titleTxt.layoutParams as LayoutParams
        layoutParams.width = titleTextWidth
        titleTxt.layoutParams = layoutParams
    }

    // Disabling the input also stops the container's click from showing the keyboard, because that
    // listener checks isEnabled.
    fun setReadOnly(value: Boolean) {
        this.readOnly = value
        getInputView().isEnabled = !value
        iconReadonly.visibility = if (value) View.VISIBLE else View.GONE
        adjustPadding()
    }

    fun setHint(hintText: String) {
        this.hintText = hintText
        getInputView().hint = this.hintText
    }

    fun setTitle(title: String) {
        titleString = title
        titleTxt.text = title
    }

    private fun adjustPadding() {
        if (this.readOnly) {
            // Read-only mode reserves right padding equal to the lock icon's width, so the text
            // does not run under the lock.
            getInputView().setPadding(getInputView().paddingLeft, getInputView().paddingTop, lockIconSize, getInputView().paddingBottom)
        } else {
            getInputView().setPadding(getInputView().paddingLeft, getInputView().paddingTop, originalPaddingRight, getInputView().paddingBottom)
        }
    }

    // null keeps the current error flag; the default false clears it. The calls inside pass an
    // Int, so they resolve to View.setBackgroundResource(Int), not back to this method. Each call
    // replaces the input's focus listener. Any later focus change clears the error and switches
    // the outline to blue while the input is focused and editable, dark otherwise.
    fun setBackgroundResource(showError: Boolean? = false) {
        if (showError != null) {
            showValidationError = showError
        }

        if(showValidationError) {
            setBackgroundResource(R.drawable.custom_red_box_outline_shape)
        } else {
            setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
        }

        getInputView().onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                showValidationError = false
                if (hasFocus && !readOnly) {
                    setBackgroundResource(R.drawable.custom_blue_box_outline_shape)
                } else {
                    setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
                }
            }
        }
    }

    // Posted so focusSearch runs after layout: if another focusable view lies below, the keyboard
    // shows Next, otherwise Done.
    fun setIMEActionNextOrDone() {
        getInputView().post(object : Runnable {
            override fun run() {
                getInputView().imeOptions = if (this@CustomInputText.focusSearch(this@CustomInputText, View.FOCUS_DOWN) != null) {
                    EditorInfo.IME_ACTION_NEXT
                } else {
                    EditorInfo.IME_ACTION_DONE
                }
            }
        })
    }

    // With disableInput, hiding the bar enables the input again unless it is read-only.
    fun setProgressBarVisibility(visible: Boolean, disableInput: Boolean = true) {
        // With disableInput false, only the bar changes and the input's enabled state is left
        // alone.
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
        if (disableInput) {
            getInputView().isEnabled = !visible && !readOnly
        }
    }

    // Stores the runnable run by the lock icon's click listener set up in setupView.
    private fun setReadonlyIconOnClickListener(runnable: Runnable) {
        readonlyIconClickRunnable = runnable
    }

    // Runs before the click is forwarded to the input when the compound view is tapped; null
    // disables it.
    fun setOnClickRunnable(runnable: Runnable?) {
        onClickRunnable = runnable
    }

    fun getTitleText(): TextView {
        return titleTxt
    }


    // The cast applies only to inputText; both branches are TextViews, so callers get whichever
    // input is visible.
    fun getInputView(): TextView {
        return if(isAutoComplete) inputTextAuto else inputText as TextView
    }

    fun getAutoCompleteInputView(): AutoCompleteTextView {
        return inputTextAuto
    }

    // In autocomplete mode this returns the hidden plain input; getInputView returns the visible
    // one.
    fun getInputText(): EditText {
        return inputText
    }

    fun setInputTextMaxLength(maxLength: Int) {
        // Appends to the plain input's filters; each call adds another length filter, so the
        // smallest limit set so far applies.
        inputText.filters += InputFilter.LengthFilter(maxLength)
    }

    fun setShowValidationError() {
        // The red outline stays until the input's next focus change, when the listener clears the
        // flag.
        showValidationError = true
        setBackgroundResource(true)
    }

    private fun showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Asks the input method service to toggle the soft keyboard with SHOW_FORCED.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    fun setIconDrawable(iconDrawable : Drawable) {
        // Stores the drawable in iconRes as well as setting it on the icon.
        iconRes = iconDrawable
        icon.setImageDrawable(iconRes)
    }
}
