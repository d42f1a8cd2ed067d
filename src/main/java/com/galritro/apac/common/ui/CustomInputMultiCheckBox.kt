/*
 * Shows a titled outline holding up to three checkboxes that behave as a single-choice picker
 * whose value is the checked box's label text. Construction reads the styled attributes into the
 * fields, inflates a horizontal or vertical layout, applies title, icon and size overrides, and
 * then attaches listeners to each box. Checking a box unchecks the others, runs
 * binderUpdateRunnable and clears showValidationError. That flag is shared with
 * setBackgroundResource and setShowValidationError, which draw the red or dark outline. Read-only
 * mode disables the boxes and shows a lock icon whose clicks run readonlyIconClickRunnable.
 */
package com.galritro.apac.common.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galritro.apac.common.R

class CustomInputMultiCheckBox : ConstraintLayout {
    // Properties of the custom view.
    var checkboxLabels = listOf<String>()
    /**
     * Number of boxes to show. setupView replaces it with the label count whenever labels are
     * given, so labels "A,B" with checkboxes set to 3 end up showing 2 boxes.
     */
    var checkboxes: Int? = 1
    private var titleString = ""
    /**
     * Filled in setupView with checkbox1, checkbox2 and checkbox3 in that order, so index i lines
     * up with checkboxLabels[i] and getSelectedValue prefers the earliest checked box.
     */
    val checkBoxList = mutableListOf<CheckBox>()
    /**
     * Sentinel for integer and dimension attributes that were not set in XML; each guarded setting
     * in setupView is skipped while its field still holds it.
     */
    private val notSpecified = -1
    private var titleTextSize = -1
    private var titleTextWidth = -1
    private var titleTextColor = -1
    /**
     * Needed because the sentinel -1 is itself a valid colour int (opaque white), so comparing the
     * colour with notSpecified cannot tell an unset colour from white.
     */
    private var titleTextColorSpecified = false
    private var titleTextGravity = -1
    private var checkboxTextSize = -1
    /**
     * Null instead of the sentinel for the same reason: any int may be a real colour.
     */
    private var checkboxTextColor: Int? = null
    private var iconRes: Drawable? = null
    var checkbox1Drawable: Drawable? = null
    var checkbox2Drawable: Drawable? = null
    var checkbox3Drawable: Drawable? = null
    private var iconSize = -1
    private var lockIconSize = -1
    private var rightContainerSize = -1
    private var iconPadding = -1
    private var titleTextHidden = false
    private var readOnly = false
    private var verticalLayout = false
    private var uniqueViewId = -1
    /**
     * Set by setShowValidationError, cleared whenever a box changes state, and read by
     * setBackgroundResource to choose the red or dark outline.
     */
    private var showValidationError = false
    /**
     * Both runnables start as no-ops so the listeners can run them before a caller has registered
     * anything.
     */
    private var readonlyIconClickRunnable = Runnable {}
    private var binderUpdateRunnable = Runnable {}

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setupView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleRes
    ) {
        setupView(context, attrs)
    }

    /**
     * Reads the styleable attributes, inflates the layout and sets up the child views.
     * Called from each constructor.
     */
    private fun setupView(context: Context, attrs: AttributeSet?) {
        // With no attributes every field keeps its default, giving one checkbox, the horizontal
        // layout, no title text and no icon.
        attrs?.let {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.custom_edit_text_attributes, 0, 0)

            ta.getString(R.styleable.custom_edit_text_attributes_title)?.let {
                this.titleString = it
            }

            this.titleTextColor = ta.getInt(R.styleable.custom_edit_text_attributes_title_color, notSpecified)
            this.titleTextColorSpecified = ta.hasValue(R.styleable.custom_edit_text_attributes_title_color)

            ta.getString(R.styleable.custom_edit_text_attributes_checkbox_labels_text)?.let {
                // Labels are not trimmed, so "A, B" yields "A" and " B". This matters because
                // setSelectedValue compares the text exactly.
                this.checkboxLabels = it.split(',')
            }

            this.checkboxes = ta.getInt(R.styleable.custom_edit_text_attributes_checkboxes, 1)

            ta.getDrawable(R.styleable.custom_edit_text_attributes_icon)?.let {
                this.iconRes = it
            }

            ta.getDrawable(R.styleable.custom_edit_text_attributes_checkbox1_drawable)?.let {
                this.checkbox1Drawable = it
            }

            ta.getDrawable(R.styleable.custom_edit_text_attributes_checkbox2_drawable)?.let {
                this.checkbox2Drawable = it
            }

            ta.getDrawable(R.styleable.custom_edit_text_attributes_checkbox3_drawable)?.let {
                this.checkbox3Drawable = it
            }

            // Checked with hasValue because the fallback passed to getColor (-1) would otherwise
            // be read as white.
            this.checkboxTextColor = if (ta.hasValue(R.styleable.custom_edit_text_attributes_checkbox_text_color)) {
                ta.getColor(R.styleable.custom_edit_text_attributes_checkbox_text_color, notSpecified)
            } else {
                null
            }

            titleTextSize = ta.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_size, notSpecified)

            this.titleTextWidth = ta.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_width, notSpecified)

            this.titleTextGravity = ta.getInt(R.styleable.custom_edit_text_attributes_title_gravity, notSpecified)

            this.titleTextHidden = ta.getBoolean(R.styleable.custom_edit_text_attributes_title_hidden, false)

            this.checkboxTextSize = ta.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_text_size, notSpecified)

            this.iconSize = ta.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_icon_size, notSpecified)

            this.lockIconSize = ta.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_lock_icon_size, notSpecified)

            this.rightContainerSize = ta.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_right_container_size, notSpecified)

            this.iconPadding = ta.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_icon_padding, notSpecified)

            this.uniqueViewId = ta.getInt(R.styleable.custom_edit_text_attributes_unique_input_id, notSpecified)

            this.readOnly = ta.getBoolean(R.styleable.custom_edit_text_attributes_readonly, false)

            this.verticalLayout = ta.getBoolean(R.styleable.custom_edit_text_attributes_allow_vertical_layout, false)

            ta.recycle()
        }

        // verticalLayout has to be read before inflating, since it picks which layout supplies the
        // child views.
        val layoutId = if (verticalLayout) {
            R.layout.custom_multi_check_box_vertical
        } else {
            R.layout.custom_multi_check_box
        }

        LayoutInflater.from(context).inflate(layoutId, this, true)
        // The order of these adds fixes the order of checkBoxList used by every later loop.
        this.checkBoxList.add(this.findViewById(R.id.checkbox1))
        this.checkBoxList.add(this.findViewById(R.id.checkbox2))
        this.checkBoxList.add(this.findViewById(R.id.checkbox3))

        // Set text for title using xml, styleable or both.
        // styleable override xml.
        this.findViewById<TextView>(R.id.titleTxt).text = titleString

        // Set text color for title using xml, styleable or both.
        // styleable override xml.
        if (titleTextColorSpecified) {
            this.findViewById<TextView>(R.id.titleTxt).setTextColor(titleTextColor)
        }

        // Hide the icon and pad the title instead if no icon was provided in styleable.
        if (this.iconRes != null) {
            this.findViewById<ImageView>(R.id.icon).setImageDrawable(iconRes)
        } else {
            // Without an icon the title is shifted by the multiline padding instead, keeping its
            // other three paddings.
            this.findViewById<ImageView>(R.id.icon).visibility = View.GONE
            val pad = context.resources.getDimension(R.dimen.multiline_text_padding).toInt()
            this.findViewById<TextView>(R.id.titleTxt).setPadding(pad, this.findViewById<TextView>(R.id.titleTxt).paddingTop, this.findViewById<TextView>(R.id.titleTxt).paddingRight, this.findViewById<TextView>(R.id.titleTxt).paddingBottom)
        }

        if (titleTextSize != notSpecified) {
            this.findViewById<TextView>(R.id.titleTxt).setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())
        }

        // A fixed title width applies only to the horizontal layout; in the vertical layout the
        // title keeps its layout width.
        if (titleTextWidth != notSpecified && !verticalLayout) {
            val params = this.findViewById<TextView>(R.id.titleTxt).layoutParams as LayoutParams
            params.width = titleTextWidth
            this.findViewById<TextView>(R.id.titleTxt).layoutParams = params
        }

        if (titleTextGravity != notSpecified) {
            this.findViewById<TextView>(R.id.titleTxt).gravity = titleTextGravity
        }

        if (titleTextHidden) {
            this.findViewById<TextView>(R.id.titleTxt).visibility = View.GONE
        }

        // The icon, lock icon and right container sizes, the icon padding and the checkbox text
        // colour are all applied inside this branch, so they take effect only when a checkbox text
        // size is set.
        if (checkboxTextSize != notSpecified) {
            checkBoxList.forEach { it.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkboxTextSize.toFloat()) }
            if (iconSize != notSpecified) {
                val params = findViewById<ImageView>(R.id.icon).layoutParams as LayoutParams
                params.width = iconSize
                params.height = iconSize
                findViewById<ImageView>(R.id.icon).layoutParams = params
            } else {
                // When no size is given, the layout's own width is stored back into the field,
                // replacing the sentinel.
                iconSize = findViewById<ImageView>(R.id.icon).layoutParams.width
            }

            if (iconPadding != notSpecified) {
                findViewById<ImageView>(R.id.icon).setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            }

            if (lockIconSize != notSpecified) {
                val params = findViewById<ImageView>(R.id.iconReadonly).layoutParams as LayoutParams
                params.width = lockIconSize
                findViewById<ImageView>(R.id.iconReadonly).layoutParams = params
            } else {
                lockIconSize = findViewById<ImageView>(R.id.iconReadonly).layoutParams.width
            }

            if (rightContainerSize != notSpecified) {
                val params = findViewById<LinearLayout>(R.id.rightContainer).layoutParams as LayoutParams
                params.width = rightContainerSize
                findViewById<LinearLayout>(R.id.rightContainer).layoutParams = params
            } else {
                rightContainerSize = findViewById<LinearLayout>(R.id.rightContainer).layoutParams.width
            }

            if (checkboxTextColor != null) {
                checkBoxList.forEach { (it.setTextColor(checkboxTextColor!!)) }
            }
        }

        val viewOutline = context.resources.getDimensionPixelSize(R.dimen.custom_view_outline)
        // Horizontal layout keeps the title container's existing right margin and vertical keeps
        // its bottom margin; the other three sides get the outline width.
        with(this.findViewById<View>(R.id.title_container).layoutParams as LayoutParams) {
            if (!verticalLayout) {
                setMargins(
                    viewOutline,
                    viewOutline,
                    rightMargin,
                    viewOutline
                )
            } else {
                setMargins(
                    viewOutline,
                    viewOutline,
                    viewOutline,
                    bottomMargin
                )
            }
        }

        // The label count overrides the checkboxes attribute whenever labels exist.
        if (this.checkboxLabels.isNotEmpty() && this.checkboxes != checkboxLabels.size) {
            this.checkboxes = checkboxLabels.size
        }

        // Must run after checkboxes is settled, because visibility depends on that count.
        setVisibleCheckBoxes()
        setCheckBoxLabels()
        setCheckBoxDrawables()

        findViewById<ImageView>(R.id.iconReadonly).setOnClickListener {
            readonlyIconClickRunnable.run()
        }

        checkBoxList.forEach {
            // Focusable in touch mode, so the tap that gives a box focus would normally not toggle
            // it; the touch listener below handles that tap.
            it.isFocusable = true
            it.isFocusableInTouchMode = true

            // only allow one checkbox to be checked
            it.setOnCheckedChangeListener { button, isChecked ->
                if (isChecked) {
                    // Keeps at most one box checked. The unchecks made here fire their own
                    // listeners, so with box 1 checked, tapping box 2 runs binderUpdateRunnable
                    // twice: once for box 1 and once for box 2.
                    unCheckOtherCheckBoxes(button.id)
                }
                binderUpdateRunnable.run()
                // Only the flag changes; the outline is not redrawn until setBackgroundResource is
                // called again or focus changes.
                showValidationError = false
            }

            it.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus && !readOnly) {
                    // Hides the soft keyboard, which may still be open from a text field focused
                    // earlier.
                    hideKeyboardFrom(context, this)
                    setBackgroundResource(R.drawable.custom_blue_box_outline_shape)
                } else {
                    setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
                }
            }

            it.setOnTouchListener(OnTouchListener { v, event ->
                if (!readOnly) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        // Perform the click on release while the checkbox isn't focused yet.
                        if (!v.isFocused) {
                            // On release, the box is not yet focused, so the click is performed
                            // here. The listener returns false, so the normal touch handling still
                            // runs and gives the box focus.
                            v.performClick()
                        }
                    }
                }
                return@OnTouchListener false
            })
        }
        // Runs after the listeners are attached, so the disabled state and lock icon match the
        // attribute; setBackgroundResource then draws the initial dark outline.
        setReadOnly(readOnly)
        setBackgroundResource()
    }

    private fun hideKeyboardFrom(context: Context, view: View) {
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun setVisibleCheckBoxes() {
        // Only ever makes boxes visible and never hides them, so lowering checkboxes afterwards
        // leaves already shown boxes on screen.
        if (checkboxes!! >= 2) this.findViewById<CheckBox>(R.id.checkbox2).visibility =
            View.VISIBLE
        if (checkboxes!! >= 3) this.findViewById<CheckBox>(R.id.checkbox3).visibility =
            View.VISIBLE
    }

    fun setCheckBoxDrawables() {
        // Replaces the button drawable only for boxes that were given one; the others keep the
        // layout's drawable.
        if (checkbox1Drawable != null) this.findViewById<CheckBox>(R.id.checkbox1)
            .setButtonDrawable(checkbox1Drawable)
        if (checkbox2Drawable != null) this.findViewById<CheckBox>(R.id.checkbox2)
            .setButtonDrawable(checkbox2Drawable)
        if (checkbox3Drawable != null) this.findViewById<CheckBox>(R.id.checkbox3)
            .setButtonDrawable(checkbox3Drawable)
    }

    fun setCheckBoxLabels() {
        // getOrNull leaves a box's layout text when fewer labels exist, and labels beyond the
        // third are ignored.
        checkboxLabels.getOrNull(0)?.let { this.findViewById<CheckBox>(R.id.checkbox1).text = it }
        checkboxLabels.getOrNull(1)?.let { this.findViewById<CheckBox>(R.id.checkbox2).text = it }
        checkboxLabels.getOrNull(2)?.let { this.findViewById<CheckBox>(R.id.checkbox3).text = it }
    }

    /**
     * The default id -1 matches none of the three boxes, so calling this with no argument, or with
     * null, unchecks every box.
     */
    fun unCheckOtherCheckBoxes(checkedId: Int? = -1) {
        checkBoxList.forEach {
            val id = it.id
            if (checkedId == null || checkedId != id) {
                it.isChecked = false
            }
        }
    }

    fun setReadOnly(value: Boolean) {
        // Stored because the focus and touch listeners check it on every event.
        readOnly = value
        checkBoxList.forEach {
            it.isEnabled = !value
        }
        findViewById<ImageView>(R.id.iconReadonly).visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * true sets the error flag and false clears it, while null keeps the current flag and only
     * redraws. For example, null after setShowValidationError keeps the red outline.
     */
    fun setBackgroundResource(showError: Boolean? = false) {
        showError?.let {
            showValidationError = it
        }

        if (showValidationError) {
            this.setBackgroundResource(R.drawable.custom_red_box_outline_shape)
        } else {
            this.setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
        }
    }

    private fun setReadonlyIconOnClickListener(runnable: Runnable) {
        readonlyIconClickRunnable = runnable
    }

    /**
     * Checks the first box whose text equals value exactly, and its listener then unchecks the
     * others. If nothing matches, every box is cleared; for example, "B" does not match a label
     * parsed as " B".
     */
    fun setSelectedValue(value: String) {
        this.checkBoxList.forEach {
            if (it.text.toString() == value) {
                it.isChecked = true
                return@setSelectedValue
            }
        }
        this.unCheckOtherCheckBoxes()
    }

    fun getSelectedValue(): String {
        // Returns the first checked box's text in list order, or "" when none is checked.
        this.checkBoxList.forEach {
            if (it.isChecked) {
                return it.text.toString()
            }
        }
        return ""
    }

    fun setShowValidationError() {
        // Draws the red outline; it stays until a box changes state and setBackgroundResource is
        // called again.
        showValidationError = true
        setBackgroundResource(true)
    }

    fun setBinderUpdateRunnable(runnable: Runnable) {
        // Replaces the runnable that runs on every check and uncheck of any box.
        binderUpdateRunnable = runnable
    }
}
