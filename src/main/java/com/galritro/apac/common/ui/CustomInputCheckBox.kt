/*
 * A labelled toggle built on ConstraintLayout: construction inflates R.layout.custom_check_box
 * into this view, reads the styled attributes once and applies them to the title, icon and label
 * children. A tap on the label or on checkBtn flips isChecked through performCheck, and every
 * state change, tapped or set in code, goes through setCheckImage. That method redraws the label
 * text, colour and check icon, then runs the binder runnable and, unless told not to, the
 * check-change runnable. The outline background shows a red error state until the label's focus
 * changes, then blue while focused and editable, dark otherwise. Runnables can only be installed
 * after construction, so the first redraw in setupView runs the no-op defaults.
 */
package com.galritro.apac.common.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galritro.apac.common.R

class CustomInputCheckBox : ConstraintLayout {
    /**
     * Sentinel for "attribute absent", passed as the default to getInt and getDimensionPixelSize,
     * so an attribute explicitly given the value -1 is treated as missing too.
     */
    private val notSpecified = -1

    private var isChecked: Boolean = false
    var data:ArrayList<String> = ArrayList()

    private var hintText:String = ""
    private var titleString:String = ""
    private var checkedText:String = ""
    private var unCheckedText:String = ""
    private var titleTextSize = notSpecified
    private var titleTextColor = notSpecified
    /**
     * Needed because -1 is also a valid ARGB int (opaque white), so the sentinel alone cannot tell
     * a missing title_color from a white one; hasValue decides instead.
     */
    private var titleTextColorSpecified = false
    private var inputTextSize = notSpecified
    private var titleTextWidth = notSpecified
    private var titleTextGravity = notSpecified
    private var iconSize = notSpecified
    private var lockIconSize = notSpecified
    private var rightContainerSize = notSpecified
    private var iconPadding = notSpecified

    private var iconRes: Drawable? = null
    private var uniqueViewId = notSpecified
    private var readOnly = false
    private var showValidationError = false

    /**
     * All callbacks start as no-ops, so each run() call is safe even before the matching setter
     * has been called.
     */
    private var readonlyIconClickRunnable:Runnable = Runnable { }
    private var checkChangeRunnable:Runnable = Runnable { }
    private var postCheckChangeRunnable:Runnable = Runnable { }
    private var binderUpdateRunnable:Runnable = Runnable { }

    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs,0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        setupView(context,attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleRes) {
        setupView(context,attrs)
    }

    /**
     * Reads attributes into the fields first, then applies only the ones that differ from the
     * sentinel, leaving the layout's defaults otherwise; the order of the final steps matters, see
     * the checkBtn id and the initial redraw below.
     */
    private fun setupView(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.custom_check_box, this, true)

        attrs?.let {
            val typedArray: TypedArray = context.obtainStyledAttributes(
                it, R.styleable.custom_edit_text_attributes, 0, 0)

            typedArray.getString(R.styleable.custom_edit_text_attributes_hint)?.let {
                hintText = it
            }
            typedArray.getString(R.styleable.custom_edit_text_attributes_title)?.let {
                titleString = it
            }
            titleTextColor = typedArray.getInt(R.styleable.custom_edit_text_attributes_title_color, notSpecified)
            titleTextColorSpecified = typedArray.hasValue(R.styleable.custom_edit_text_attributes_title_color)
            typedArray.getString(R.styleable.custom_edit_text_attributes_checked_text)?.let {
                checkedText = it
            }
            typedArray.getString(R.styleable.custom_edit_text_attributes_unchecked_text)?.let {
                unCheckedText = it
            }

            typedArray.getDrawable(R.styleable.custom_edit_text_attributes_icon)?.let {
                iconRes = it
            }

            titleTextSize = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_size, notSpecified)
            titleTextWidth = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_width, notSpecified)
            inputTextSize = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_text_size, notSpecified)
            titleTextGravity = typedArray.getInt(R.styleable.custom_edit_text_attributes_title_gravity, notSpecified)
            iconSize = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_icon_size, notSpecified)
            lockIconSize = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_lock_icon_size, notSpecified)
            rightContainerSize = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_right_container_size, notSpecified)
            iconPadding = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_icon_padding, notSpecified)
            uniqueViewId = typedArray.getInt(R.styleable.custom_edit_text_attributes_unique_input_id, notSpecified)
            readOnly = typedArray.getBoolean(R.styleable.custom_edit_text_attributes_readonly, false)
            // Recycled only inside the attrs block, the only place a TypedArray is obtained.
            typedArray.recycle()
        }

        // This text is replaced by setCheckImage at the end of setup; with isChecked still false
        // the label ends up showing unCheckedText.
        findViewById<TextView>(R.id.labelText).text = checkedText
        findViewById<TextView>(R.id.titleTxt).text = titleString
        // Without an icon the ImageView is hidden and the title gets a left padding from
        // multiline_text_padding so it does not sit against the outline.
        iconRes?.let{ findViewById<ImageView>(R.id.icon).setImageDrawable(it) } ?: let {
            findViewById<ImageView>(R.id.icon).visibility = View.GONE
            val spaceFromLeft: Int = context.resources.getDimension(R.dimen.multiline_text_padding).toInt()
            findViewById<TextView>(R.id.titleTxt).setPadding(spaceFromLeft, findViewById<TextView>(R.id.titleTxt).paddingTop, findViewById<TextView>(R.id.titleTxt).paddingRight, findViewById<TextView>(R.id.titleTxt).paddingBottom)
        }

        if(titleTextSize != notSpecified)   findViewById<TextView>(R.id.titleTxt).setTextSize(TypedValue.COMPLEX_UNIT_PX,titleTextSize.toFloat())
        if(titleTextColorSpecified)  findViewById<TextView>(R.id.titleTxt).setTextColor(titleTextColor)
        if(inputTextSize != notSpecified)   findViewById<TextView>(R.id.labelText).setTextSize(TypedValue.COMPLEX_UNIT_PX,inputTextSize.toFloat())
        if(titleTextWidth != notSpecified)  {
            val params = findViewById<TextView>(R.id.titleTxt).layoutParams as LayoutParams
            params.width=titleTextWidth
            findViewById<TextView>(R.id.titleTxt).layoutParams = params
        }

        if(titleTextGravity != notSpecified) findViewById<TextView>(R.id.titleTxt).gravity = titleTextGravity

        if(iconSize != notSpecified)        {
            val params = findViewById<ImageView>(R.id.icon).layoutParams as LayoutParams
            params.width=iconSize
            params.height=iconSize
            findViewById<ImageView>(R.id.icon).layoutParams = params
        } else {
            // With no icon_size attribute, the field takes the width from the inflated layout
            // params instead of staying at the sentinel.
            iconSize = findViewById<ImageView>(R.id.icon).layoutParams.width
        }
        if(iconPadding != notSpecified){
            findViewById<ImageView>(R.id.icon).setPadding(iconPadding,iconPadding,iconPadding,iconPadding)
        }

        if(lockIconSize != notSpecified)    {
            val params = findViewById<ImageView>(R.id.iconReadonly).layoutParams as LayoutParams
            params.width=lockIconSize
            findViewById<ImageView>(R.id.iconReadonly).layoutParams = params
        } else {
            lockIconSize = findViewById<ImageView>(R.id.iconReadonly).layoutParams.width
        }

        val outlineSpacing = context.resources.getDimensionPixelSize(R.dimen.custom_view_outline)
        val titleContainerParam = findViewById<View>(R.id.title_container).layoutParams as LayoutParams
        // Left, top and bottom margins take the outline dimension while the existing right margin
        // is kept.
        titleContainerParam.setMargins(outlineSpacing,outlineSpacing,titleContainerParam.rightMargin,outlineSpacing)

        findViewById<ImageView>(R.id.iconReadonly).setOnClickListener { _ ->
            readonlyIconClickRunnable.run()
        }

        // Applied after the icons exist so the read-only lock icon and check icon visibility match
        // the attribute from the start.
        setReadOnly(readOnly)



        findViewById<TextView>(R.id.labelText).isFocusable = true
        findViewById<TextView>(R.id.labelText).isFocusableInTouchMode = true
        // The listener consumes every touch event by returning true and toggles only on ACTION_UP,
        // so one press toggles once; performCheck calls performClick itself to keep click handling
        // and accessibility events.
        findViewById<TextView>(R.id.labelText).setOnTouchListener { v: View?, event: MotionEvent ->
            if(event.action == MotionEvent.ACTION_UP)  performCheck()
            true
        }

        findViewById<Button>(R.id.checkBtn).setOnClickListener { _ ->
            performCheck()
        }
        // Must follow the setOnClickListener call above: after the id is replaced,
        // findViewById(R.id.checkBtn) no longer finds this button.
        if(uniqueViewId != notSpecified) findViewById<Button>(R.id.checkBtn).id = uniqueViewId

        setCheckImage()
        // Calls the private no-argument overload, which also installs the label's focus listener.
        setBackgroundResource()
    }

    /**
     * Updates only the title; the field is kept so it reflects the last value shown.
     */
    fun setTitleText(text:String) {
        titleString = text
        findViewById<TextView>(R.id.titleTxt).text = titleString
    }

    /**
     * Stores the text always but shows it only while checked; otherwise it appears on the next
     * switch to checked.
     */
    fun setCheckedText(text:String) {
        checkedText = text
        if(isChecked) findViewById<TextView>(R.id.labelText).text = checkedText
    }

    fun setUnCheckedText(text:String) {
        unCheckedText = text
        if(!isChecked) findViewById<TextView>(R.id.labelText).text = unCheckedText
    }

    /**
     * Order matters: the keyboard is hidden, the state flipped, then requestFocus fires the focus
     * listener (blue outline when editable) before the redraw runs the callbacks.
     */
    private fun performCheck() {
        context?.let { hideKeyboardFrom(it, findViewById(R.id.labelText)) }
        isChecked = !isChecked
        findViewById<TextView>(R.id.labelText).requestFocus()
        findViewById<TextView>(R.id.labelText).performClick()
        setCheckImage()
    }

    /**
     * Never called inside the class; callers invoke it to run the runnable set through
     * setPostCheckChangeRunnable.
     */
    fun runPostCheckChangeRunnable() {
        postCheckChangeRunnable.run()
    }


    /**
     * Example: isChecked true gives checkedText in customViewTxt colour with icon_check_selected;
     * false gives unCheckedText in customViewHint colour with icon_check. The binder runnable runs
     * in both cases, whatever runCheckChangeListener is.
     */
    private fun setCheckImage(runCheckChangeListener:Boolean = true){
        if (isChecked) {
            findViewById<TextView>(R.id.labelText).text = checkedText
            findViewById<TextView>(R.id.labelText).setTextColor(resources.getColor(R.color.customViewTxt))
            findViewById<ImageView>(R.id.iconCheck).setImageResource(R.drawable.icon_check_selected)
        } else {
            findViewById<TextView>(R.id.labelText).text = unCheckedText
            findViewById<TextView>(R.id.labelText).setTextColor(resources.getColor(R.color.customViewHint))
            findViewById<ImageView>(R.id.iconCheck).setImageResource(R.drawable.icon_check)
        }

        // Update editable binder data
        binderUpdateRunnable.run()

        if(runCheckChangeListener) checkChangeRunnable.run()
    }

    /**
     * Hides the soft keyboard using the given view's window token, whereas hideKeyboard uses this
     * layout's own token.
     */
    private fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager?

        imm!!.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Switches the label's enabled state and swaps the lock icon in for the check icon; checkBtn
     * and its click listener are not changed here.
     */
    fun setReadOnly(value:Boolean) {
        readOnly = value
        findViewById<TextView>(R.id.labelText).isEnabled = !value
        findViewById<ImageView>(R.id.iconReadonly).visibility = if(value) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.iconCheck).visibility = if(value) View.GONE else View.VISIBLE
    }

    /**
     * Private overload with no parameters; the single-argument setBackgroundResource calls inside
     * it go to the inherited View method that takes a drawable id.
     */
    private fun setBackgroundResource(){
        if(showValidationError) {
            this.setBackgroundResource(R.drawable.custom_red_box_outline_shape)
        }
        else {
            this.setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
        }

        // Registered again on every call, replacing the previous listener. Any focus change clears
        // the validation error, so the red outline lasts only until the label gains or loses
        // focus.
        findViewById<TextView>(R.id.labelText).setOnFocusChangeListener { _, hasFocus ->
            showValidationError = false

            if (hasFocus && !readOnly) {
                hideKeyboard()
                setBackgroundResource(R.drawable.custom_blue_box_outline_shape)
            }
            else {
                setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
            }
        }
    }
    private fun hideKeyboard() {
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Sets the state in code without hiding the keyboard or moving focus; passing false for
     * runCheckChangeListener updates the view and binder without firing the check-change runnable.
     */
    fun setIsChecked(check:Boolean, runCheckChangeListener:Boolean = true) {
        isChecked = check
        setCheckImage(runCheckChangeListener)
    }

    fun setCheckChangeRunnable(runnable:Runnable) {
        checkChangeRunnable = runnable
    }

    fun setPostCheckChangeRunnable(runnable:Runnable) {
        postCheckChangeRunnable = runnable
    }

    fun setBinderUpdateRunnable(runnable: Runnable) {
        binderUpdateRunnable = runnable
    }

    fun getIsChecked(): Boolean {
        return isChecked
    }

    private fun setReadonlyIconOnClickListener(runnable:Runnable) {
        readonlyIconClickRunnable = runnable
    }

    /**
     * Returns the label TextView, which holds focus and shows the checked or unchecked text.
     */
    fun getInputView():TextView {
        return findViewById(R.id.labelText)
    }

    /**
     * Sets the flag first so the redraw picks the red outline; the flag stays set until the
     * label's next focus change.
     */
    fun setShowValidationError() {
        showValidationError = true
        setBackgroundResource()
    }

}
