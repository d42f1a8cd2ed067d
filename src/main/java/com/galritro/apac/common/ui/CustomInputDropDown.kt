/*
 * Builds a titled drop-down input: a ConstraintLayout that inflates a horizontal or vertical
 * layout holding a title, an optional icon, a Spinner, a read-only lock icon, a check button and
 * icon, and a progress bar. XML attributes are read once in setupView and applied to those child
 * views before any listeners are attached. The Spinner is filled either from plain strings or from
 * DropDownItem objects, and both paths write the shared data list that backs the adapter, so
 * selection getters map a spinner position back into data or items. Selecting an item runs the
 * binder runnable, then the item-selected runnable, and then may hide the keyboard. The outline is
 * dark by default, red while showValidationError is set, and blue while the spinner has focus and
 * is editable; read-only and progress states switch the spinner on or off and show or hide the
 * right-side controls.
 */
package com.galritro.apac.common.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galritro.apac.common.R

/**
 * Drop-down input with a title label.
 */
class CustomInputDropDown : ConstraintLayout {

    /**
     * Input hint text.
     */
    private var hintText: String = ""

    /**
     * Title string.
     */
    private var titleString: String = ""

    /**
     * Icon resource.
     */
    private var iconRes: Drawable? = null

    /**
     * Flag showing if text is single line or multi line.
     */
    private var isMultiLine: Boolean = false

    /**
     * Value of not specified attribute.
     */
    private val notSpecified = -1

    /**
     * Title text size.
     */
    private var titleTextSize: Int = notSpecified

    /**
     * Title text color.
     */
    private var titleTextColor: Int = notSpecified
    /**
     * Set from hasValue rather than by comparing with notSpecified, because every Int is a valid
     * color: opaque white, 0xFFFFFFFF, is -1 as an Int and would otherwise be taken as "not
     * given".
     */
    private var titleTextColorSpecified = false

    /**
     * Title text width.
     */
    private var titleTextWidth: Int = notSpecified

    /**
     * Gravity of the title text.
     */
    private var titleTextGravity: Int = notSpecified

    /**
     * Title text hidden.
     */
    private var titleTextHidden: Boolean = false

    /**
     * Input text size.
     */
    private var inputTextSize: Int = notSpecified

    /**
     * Icon size.
     */
    private var iconSize: Int = notSpecified

    /**
     * Readonly Lock icon size.
     */
    private var lockIconSize: Int = notSpecified

    /**
     * Progress bar size.
     */
    private var progressBarSize: Int = notSpecified

    /**
     * Right Container Size.
     */
    private var rightContainerSize: Int = notSpecified

    /**
     * Icon padding.
     */
    private var iconPadding: Int = notSpecified

    /**
     * If true no drawable background is set for the view.
     */
    private var noBackground: Boolean = false

    /**
     * If true the input will be readonly.
     */
    private var readOnly: Boolean = false

    /**
     * If true the layout will be vertically aligned.
     */
    private var verticalLayout: Boolean = false

    /**
     * Input Id.
     */
    private var uniqueViewId: Int = notSpecified

    /**
     * Flag showing if should show the validation error (red) border.
     */
    private var showValidationError: Boolean = false

    /**
     * Original paddingRight value of the input.
     */
    private var originalPaddingRight = notSpecified

    /**
     * If true the keyboard will be hidden, if a value is selected.
     */
    private var hideKeyboardOnSelected: Boolean = true

    /**
     * Readonly lock icon click runnable.
     */
    private var readonlyIconClickRunnable: Runnable =
            Runnable { }

    /**
     * Item selected event runnable.
     */
    private var itemSelectedRunnable: Runnable =
            Runnable { }

    /**
     * Binder update functionality on item selected.
     */
    private var binderUpdateRunnable: Runnable =
            Runnable { }

    /**
     * Adapter items.
     */
    var data: ArrayList<String> = ArrayList<String>()

    /**
     * Drop down items.
     */
    var items: ArrayList<DropDownItem> = ArrayList<DropDownItem>()

    @JvmOverloads
    constructor(
            context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0,
            verticalMode: Boolean = false
    ) : super(
            context,
            attrs,
            defStyleAttr
    ) {
        setupView(context, attrs, verticalMode)
    }

    @JvmOverloads
    constructor(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int,
            defStyleRes: Int,
            verticalMode: Boolean = false
    ) : super(
            context,
            attrs,
            defStyleRes
    ) {
        setupView(context, attrs, verticalMode)
    }

    /**
     * Inflates the layout and sets custom attributes if any set.
     */
    private fun setupView(
            context: Context,
            attrs: AttributeSet?,
            verticalMode: Boolean
    ) {

        verticalLayout = verticalMode

        if (attrs != null) {
            // Reads with no default style. Every dimension and int defaults to notSpecified, so
            // the steps after inflation can tell which values were given. ta has to stay open
            // until all reads are done and is recycled at 283.
            val ta = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.custom_edit_text_attributes,
                    0, 0
            )
            // getString returns null for an absent attribute, so the elvis keeps the field's
            // initial value; the same applies to title and icon.
            hintText =
                    ta.getString(R.styleable.custom_edit_text_attributes_hint) ?: hintText
            titleString =
                    ta.getString(R.styleable.custom_edit_text_attributes_title) ?: titleString
            iconRes = ta.getDrawable(R.styleable.custom_edit_text_attributes_icon)
                    ?: iconRes

            titleTextColor = ta.getInt(
                    R.styleable.custom_edit_text_attributes_title_color,
                    notSpecified
            )
            titleTextColorSpecified = ta.hasValue(R.styleable.custom_edit_text_attributes_title_color)
            titleTextSize = ta.getDimensionPixelSize(
                    R.styleable.custom_edit_text_attributes_title_size,
                    notSpecified
            )
            titleTextWidth = ta.getDimensionPixelSize(
                    R.styleable.custom_edit_text_attributes_title_width,
                    notSpecified
            )
            titleTextGravity = ta.getInt(
                    R.styleable.custom_edit_text_attributes_title_gravity,
                    notSpecified
            )
            titleTextHidden = ta.getBoolean(
                    R.styleable.custom_edit_text_attributes_title_hidden,
                    false
            )
            inputTextSize = ta.getDimensionPixelSize(
                    R.styleable.custom_edit_text_attributes_text_size,
                    notSpecified
            )
            iconSize = ta.getDimensionPixelSize(
                    R.styleable.custom_edit_text_attributes_icon_size,
                    notSpecified
            )
            lockIconSize = ta.getDimensionPixelSize(
                    R.styleable.custom_edit_text_attributes_lock_icon_size,
                    notSpecified
            )
            progressBarSize = ta.getDimensionPixelSize(
                    R.styleable.custom_edit_text_attributes_progress_bar_size,
                    notSpecified
            )
            rightContainerSize = ta.getDimensionPixelSize(
                    R.styleable.custom_edit_text_attributes_right_container_size,
                    notSpecified
            )
            iconPadding = ta.getDimensionPixelSize(
                    R.styleable.custom_edit_text_attributes_icon_padding,
                    notSpecified
            )
            uniqueViewId = ta.getInt(
                    R.styleable.custom_edit_text_attributes_unique_input_id,
                    notSpecified
            )
            readOnly = ta.getBoolean(R.styleable.custom_edit_text_attributes_readonly, false)
            isMultiLine = ta.getBoolean(R.styleable.custom_edit_text_attributes_multiline, false)
            // Replaces the verticalMode constructor argument whenever attributes exist.
            verticalLayout =
                    ta.getBoolean(R.styleable.custom_edit_text_attributes_allow_vertical_layout, false)
            noBackground =
                    ta.getBoolean(R.styleable.custom_edit_text_attributes_no_background, false)

            ta.recycle()
        }

        // Both layouts must contain every id looked up below. Otherwise findViewById returns null
        // and the calls or LayoutParams casts fail.
        val layout =
                if (verticalLayout)
                    R.layout.custom_drop_down_vertical else
                    R.layout.custom_drop_down

        // attachToRoot is true, so the inflated children belong to this view and later
        // findViewById calls search them.
        LayoutInflater.from(context).inflate(
                layout, this, true
        )

        setTitle(titleString)

        if (titleTextColorSpecified) {
            findViewById<TextView>(R.id.titleTxt).setTextColor(titleTextColor)
        }

        // When there is no icon, the icon view is hidden with GONE and only the title's left
        // padding is replaced; its top, right and bottom padding are copied unchanged.
        if (iconRes != null) { // Set icon image.
            (findViewById<ImageView>(R.id.icon)).setImageDrawable(iconRes)
        } else {
            (findViewById<ImageView>(R.id.icon)).visibility = View.GONE
            // Apply padding if icon is missing.
            val iconPaddingSpace: Int =
                    context.resources.getDimension(R.dimen.multiline_text_padding).toInt()

            findViewById<TextView>(R.id.titleTxt).
                    setPadding(
                            iconPaddingSpace,
                            findViewById<TextView>(R.id.titleTxt).paddingTop,
                            findViewById<TextView>(R.id.titleTxt).paddingRight,
                            findViewById<TextView>(R.id.titleTxt).paddingBottom
                    )
        }

        // The size arrives in pixels from getDimensionPixelSize, so COMPLEX_UNIT_PX stops it from
        // being scaled again. For example, 16sp on a 2x display is read as 32 and set as 32px.
        if (titleTextSize != notSpecified) {
            findViewById<TextView>(R.id.titleTxt).
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())
        }

        // The title width applies only to the horizontal layout and is ignored in vertical mode.
        if (titleTextWidth != notSpecified && !verticalLayout) {
            val labelParams: LayoutParams =
                    findViewById<TextView>(R.id.titleTxt).
                            layoutParams as LayoutParams

            labelParams.width = titleTextWidth
            findViewById<TextView>(R.id.titleTxt).
                    layoutParams = labelParams
        }

        if (titleTextGravity != notSpecified) {
            findViewById<TextView>(R.id.titleTxt).
                    gravity = titleTextGravity
        }

        if (titleTextHidden) {
            (findViewById<TextView>(R.id.titleTxt)).
                    visibility = View.GONE
        }

        // An explicit size makes the icon square by setting both width and height. Otherwise the
        // layout's own width is stored, which may be a negative LayoutParams constant such as
        // WRAP_CONTENT (-2).
        if (iconSize != notSpecified) {
            val iconParams: LayoutParams =
                    (findViewById<ImageView>(R.id.icon)).layoutParams as LayoutParams
            iconParams.width = iconSize
            iconParams.height = iconSize
            findViewById<ImageView>(R.id.icon).
                    layoutParams = iconParams
        } else {
            iconSize = (findViewById<ImageView>(R.id.icon)).
                    layoutParams.width
        }

        if (iconPadding != notSpecified) {
            (findViewById<ImageView>(R.id.icon)).
                    setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        }

        // Only the lock icon's width is set; its height stays as the layout defines it.
        if (lockIconSize != notSpecified) {
            val iconParams: LayoutParams =
                    (findViewById<ImageView>(R.id.iconReadonly)).
                            layoutParams as LayoutParams
            iconParams.width = lockIconSize
            findViewById<ImageView>(R.id.iconReadonly).
                    layoutParams = iconParams
        } else {
            lockIconSize = (findViewById<ImageView>(R.id.iconReadonly)).
                    layoutParams.width
        }

        if (progressBarSize != notSpecified) {
            val progressBarParams: LayoutParams =
                    (findViewById<ProgressBar>(R.id.progressBar)).
                            layoutParams as LayoutParams
            progressBarParams.width = progressBarSize
            findViewById<ProgressBar>(R.id.progressBar).
                    layoutParams = progressBarParams
        } else {
            progressBarSize =
                    (findViewById<ProgressBar>(R.id.progressBar)).
                            layoutParams.width
        }

        if (rightContainerSize != notSpecified) {
            val rightContainerParams: LayoutParams =
                    (findViewById<View>(R.id.rightContainer)).
                            layoutParams as LayoutParams
            rightContainerParams.width = rightContainerSize
            findViewById<View>(R.id.rightContainer).
                    layoutParams = rightContainerParams
        } else {
            rightContainerSize =
                    (findViewById<View>(R.id.rightContainer)).
                            layoutParams.width
        }

        // The outline inset is applied as margins on the title container. In horizontal mode the
        // existing right margin is kept; in vertical mode the existing bottom margin is kept.
        val outlineSize =
                context.resources.getDimensionPixelSize(R.dimen.custom_view_outline)
        val params =
                (findViewById<View>(R.id.title_container)).
                        layoutParams as LayoutParams

        if (!verticalLayout) {
            params.setMargins(
                    outlineSize,
                    outlineSize,
                    params.rightMargin,
                    outlineSize
            )
        } else {
            params.setMargins(
                    outlineSize,
                    outlineSize,
                    outlineSize,
                    params.bottomMargin
            )
        }

        // The listener reads the field when the click happens, so a runnable assigned later takes
        // effect without registering the listener again.
        findViewById<ImageView>(R.id.iconReadonly).
                setOnClickListener {
                    readonlyIconClickRunnable.run()
                }

        getInputView().
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                // binderUpdateRunnable runs before itemSelectedRunnable, so anything the first one
                // writes is in place when the second runs. A Spinner also reports its initial
                // selection after an adapter is set, so both can run without any user action.
                binderUpdateRunnable.run()
                itemSelectedRunnable.run()

                print("onItemSelected position = $position id = $id")

                if (hideKeyboardOnSelected) {
                    hideKeyboardFrom(context, getInputView())
                }
            }

            // Resets only the drawable to the dark outline. The showValidationError flag is left
            // as it was.
            override fun onNothingSelected(parent: AdapterView<*>) {
                if (!noBackground) {
                    setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
                }
            }
        }

        originalPaddingRight = getInputView().paddingRight

        // Applies the attribute value so the spinner's enabled state and the lock, check button
        // and check icon visibility match readOnly from the start.
        setReadOnly(readOnly)

        // Once the spinner's id changes, R.id.inputSpinner no longer resolves, and getInputView
        // falls back to looking up uniqueViewId. The listeners above were attached before the
        // change.
        if (uniqueViewId != notSpecified) {
            findViewById<Spinner>(R.id.inputSpinner).id = uniqueViewId
        }

        // Focusable in touch mode so that requestFocus in showDropDown can take focus and fire the
        // focus listener installed by setBackgroundResource.
        getInputView().isFocusable = true
        getInputView().isFocusableInTouchMode = true

        // Returning true consumes every touch, so the Spinner's own touch handling never runs and
        // the popup opens only through showDropDown on ACTION_UP. While read-only the spinner is
        // disabled, and a disabled view does not pass events to its touch listener.
        getInputView().setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                showDropDown()
            }

            true
        }

        findViewById<Button>(R.id.checkBtn).
                setOnClickListener {
                    showDropDown()
                }

        // With no argument, showError is false: the outline is set to dark and the focus listener
        // is installed. With noBackground, neither the outline nor the focus listener is set up.
        if (!noBackground) {
            setBackgroundResource()
        }
    }

    /**
     * Shows the drop down on click.
     */
    fun showDropDown() {
        // Focus is requested before the click, so the focus listener can switch to the blue
        // outline. performClick opens the Spinner popup, and the keyboard is then hidden.
        getInputView().requestFocus()
        getInputView().performClick()
        hideKeyboardFrom(context, getInputView())
    }

    /**
     * Hide keyboard.
     */
    private fun hideKeyboardFrom(context: Context, view: android.view.View) {
        val imm = context.getSystemService(
                Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // Uses the window token of the given view; flags 0 means no hide conditions.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Updates readonly property for input.
     * If property is True iconReadonly icon will be shown.
     */
    fun setReadOnly(value: Boolean) {
        // The lock uses GONE, while the check button and check icon use INVISIBLE and so keep
        // their layout space. Disabling the spinner also blocks its touch listener.
        readOnly = value

        getInputView().isEnabled = !value
        findViewById<ImageView>(R.id.iconReadonly).
                visibility = if (value) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.checkBtn).
                visibility = if (value) View.INVISIBLE else View.VISIBLE
        findViewById<ImageView>(R.id.iconCheck).
                visibility = if (value) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Updates input border based on the validation state and its focus events.
     */
    fun setBackgroundResource(
            showError: Boolean? = false
    ) {
        // Called on every update so the check icon is drawn above its siblings.
        findViewById<ImageView>(R.id.iconCheck).
                bringToFront()

        // null keeps the current flag, while true or false overwrite it. After
        // setShowValidationError, setBackgroundResource(null) keeps the red outline and
        // setBackgroundResource() clears it.
        if (showError != null) {
            showValidationError = showError
        }

        if (showValidationError) {
            setBackgroundResource(R.drawable.custom_red_box_outline_shape)
        } else {
            setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
        }

        // The listener is replaced on each call. Any focus change clears the error flag, so the
        // red outline disappears at the next focus gain or loss: blue with the keyboard hidden
        // when focused and editable, dark otherwise.
        getInputView().
                setOnFocusChangeListener { _, hasFocus ->
                    showValidationError = false

                    if (hasFocus && !readOnly) {
                        hideKeyboard()
                        setBackgroundResource(R.drawable.custom_blue_box_outline_shape)
                    } else {
                        setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
                    }
                }

    }

    /**
     * Hides the keyboard.
     */
    private fun hideKeyboard() {
        // Uses this layout's window token, whereas hideKeyboardFrom uses the token of the view
        // passed to it.
        val imm =
                context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
        imm.hideSoftInputFromWindow(this.windowToken, 0)
    }

    /**
     * Sets the readonly icon's on click listener.
     */
    private fun setReadonlyIconOnClickListener(action: Runnable) {
        readonlyIconClickRunnable = action
    }

    /**
     * Returns the input of the component.
     */
    fun getInputView(): Spinner {
        // Falls back to uniqueViewId after setupView has renamed the spinner.
        return findViewById<Spinner>(R.id.inputSpinner) ?: findViewById(uniqueViewId)
    }

    /**
     * Get the selected value.
     */
    fun getSelectedValue(): String? {
        // selectedItem is null when there is no adapter, the adapter is empty or nothing is
        // selected. The String cast matches both adapters this class creates.
        return if (getInputView().selectedItem != null)
            getInputView().selectedItem as String
        else null
    }

    /**
     * Sets the selected value.
     */
    fun setSelectedValue(value: String) {
        // The loop has no break, so with duplicates the last match wins: with data ["A","B","A"]
        // and "A", setSelection runs for 0 and then 2. With no match, the selection is left
        // unchanged.
        for ((index, item) in data.withIndex()) {
            if (item == value) {
                getInputView().setSelection(index)
            }
        }
    }

    /**
     * Returns the index of the selected item.
     */
    fun getSelectedIndex(): Int {
        // Returns -1 (INVALID_POSITION) when nothing is selected.
        return getInputView().selectedItemPosition
    }

    /**
     * Sets an action that will be executed when an item is selected.
     */
    fun setOnItemSelectedEvent(action: Runnable) {
        itemSelectedRunnable = action
    }

    /**
     * Sets binder update functionality on item selected.
     */
    fun setBinderUpdateRunnable(action: Runnable) {
        binderUpdateRunnable = action
    }

    /**
     * Getter for readOnly field.
     */
    fun isReadOnly(): Boolean {
        return readOnly
    }

    /**
     * Getter for the layout of the drop down items.
     */
    private fun getDropDownItemLayout(): Int {
        // Used only for the popup rows; the closed spinner always uses drop_down_item.
        return if (isMultiLine) R.layout.multi_line_drop_down_item
        else R.layout.drop_down_item
    }

    /**
     * Set content strings
     */
    fun setStringValues(stringValues: ArrayList<String>) {
        // data now refers to the caller's list, so a later clear in setDropDownItems or
        // clearDropDownItems empties that same list.
        data = stringValues

        // Only getView is overridden, so inputTextSize changes the closed selection's text but not
        // the popup rows.
        val adapter: ArrayAdapter<String> =
                object : ArrayAdapter<String>(context, R.layout.drop_down_item, data) {
                    override fun getView(
                            position: Int,
                            convertView: View?,
                            parent: ViewGroup
                    ): View {
                        // The cast requires the root of drop_down_item to be a TextView; otherwise
                        // it throws ClassCastException.
                        val view: TextView? =
                                super.getView(
                                        position,
                                        convertView,
                                        parent
                                ) as TextView

                        if (inputTextSize != notSpecified) {
                            view!!.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    inputTextSize.toFloat()
                            )
                        }

                        return view!!
                    }
                }

        adapter.setDropDownViewResource(getDropDownItemLayout())

        getInputView().
                setAdapter(adapter)
    }

    /**
     * Set content items to show in the drop-down
     */
    fun setDropDownItems(dropDownItems: ArrayList<DropDownItem>) {
        // data is rebuilt in place from displayName in the same order, so a spinner position
        // indexes both data and items.
        items = dropDownItems
        data.clear()

        for (item: DropDownItem in items) {
            data.add(item.displayName)
        }

        // This plain adapter does not apply inputTextSize, unlike the one in setStringValues.
        val adapter: ArrayAdapter<String> =
                ArrayAdapter(context, R.layout.drop_down_item, data)

        adapter.setDropDownViewResource(getDropDownItemLayout())

        getInputView().
                setAdapter(adapter)
    }

    /**
     * Get the selected drop-down item
     */
    fun getSelectedDropDownItem(): DropDownItem {
        // There is no bounds check. A position of -1, or one beyond items (for example after
        // setStringValues), throws IndexOutOfBoundsException, whereas getSelectedItemId guards
        // against this.
        return items.
                get(getInputView().selectedItemPosition)
    }

    /**
     * Returns the selected drop-down item id.
     */
    fun getSelectedItemId(): Int {
        val selectedItemPosition: Int =
                getInputView().selectedItemPosition

        // Out-of-range positions give -1. For example, nothing selected (-1), or five strings
        // loaded by setStringValues while items still holds two entries and position 3 is
        // selected.
        return if (selectedItemPosition > -1 && selectedItemPosition < items.size) {
            items.get(getInputView().selectedItemPosition).itemId
        } else {
            -1
        }
    }

    /**
     * Returns the selected drop-down item composite id.
     */
    fun getSelectedItemCompositeId(): String {
        val selectedItemPosition: Int =
                getInputView().selectedItemPosition

        // Uses the same range guard as getSelectedItemId and returns an empty string when the
        // position is outside items.
        return if (selectedItemPosition > -1 && selectedItemPosition < items.size) {
            items.get(getInputView().selectedItemPosition).itemCompositeId
        } else {
            ""
        }
    }

    /**
     * Update the spinner to display a particular value.
     */
    fun setSelectedId(id: Int) {
        // The first item with a matching itemId wins. If none matches, the selection is unchanged.
        for ((index, item: DropDownItem) in items.withIndex()) {
            if (item.itemId == id) {
                getInputView().
                        setSelection(index)
                break
            }
        }
    }

    /**
     * Removes drop down selection.
     */
    fun removeSelection() {
        // Requests INVALID_POSITION (-1) so the spinner shows no item.
        getInputView().setSelection(-1)
    }

    /**
     * Returns the selected item.
     */
    fun getSelectedItem(): Any? {
        return getInputView().selectedItem
    }

    /**
     * Sets progressBar visibility.
     */
    fun setProgressBarVisibility(isVisible: Boolean) {
        // First restores the visibilities from readOnly, then layers the progress state on top.
        // With readOnly false and isVisible true, the progress bar shows, the check button and
        // check icon become INVISIBLE and the spinner is disabled; calling with false restores
        // them. With readOnly true, the spinner stays disabled either way.
        setReadOnly(isReadOnly())

        findViewById<ProgressBar>(R.id.progressBar).
                visibility =
                if (isVisible) View.VISIBLE else View.GONE

        findViewById<Button>(R.id.checkBtn).
                visibility =
                if (isVisible || isReadOnly()) View.INVISIBLE else View.VISIBLE

        findViewById<ImageView>(R.id.iconCheck).
                visibility =
                if (isVisible || isReadOnly()) View.INVISIBLE else View.VISIBLE

        getInputView().
                isEnabled = !isVisible && !isReadOnly()
    }

    /**
     * Sets showValidationError property to true.
     */
    fun setShowValidationError() {
        // The flag is set even with noBackground, but the red outline is drawn only when a
        // background is allowed.
        showValidationError = true
        if (!noBackground) {
            setBackgroundResource(true)
        }
    }

    /**
     * Sets the title.
     */
    fun setTitle(title: String) {
        findViewById<TextView>(R.id.titleTxt).
                text = title
    }

    /**
     * Sets the title text size in pixels.
     */
    fun setTitleSize(size: Int) {
        // The size is in pixels, like the title_size attribute applied in setupView.
        findViewById<TextView>(R.id.titleTxt).
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    /**
     * Sets the Title Gravity.
     */
    fun setTitleGravity(gravity: Int) {
        findViewById<TextView>(R.id.titleTxt).
                gravity = gravity
    }

    /**
     * Clears values added to the drop-down
     */
    fun clearDropDownItems() {
        data.clear()
        // Assigning the same adapter again makes the Spinner reload it with the now-empty list.
        // items is left unchanged.
        getInputView().adapter = getInputView().adapter
    }

    /**
     * Sets hide keyboard flag.
     */
    fun setHideKeyboardOnSelected(value: Boolean) {
        hideKeyboardOnSelected = value
    }
}
