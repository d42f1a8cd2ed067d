/*
 * Builds a form field that shows a title, an optional icon and a non-typeable label holding a
 * date, a time or both, and fills that label from native picker dialogs. setupView inflates the
 * layout, reads the XML attributes into fields, applies them, and routes touches on the label and
 * the check button to performSelection. Picks flow through showDateSelectionDialog and
 * showTimeSelectionDialog into selectedDate, the one shared value, which setDateString then
 * formats, using displayTimeZone when it is set. After each pick the binder-update runnable runs
 * before the date or time runnable. The setters for date limits and the time zone change only what
 * the next dialog or format call reads.
 */
package com.galritro.apac.common.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galritro.apac.common.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class CustomInputDateTime : ConstraintLayout {
    /**
     * JvmOverloads generates the one-, two- and three-argument Java constructors, so XML inflation
     * (context plus attrs) reaches setupView.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0):
            super(context, attrs, defStyle) {
        setupView(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int):
            super(context, attrs, defStyleRes) {
        setupView(context, attrs)
    }

    private var hintText = ""
    private var titleString = ""
    private lateinit var iconRes: Drawable
    /**
     * Null until setDate is called or a picker is confirmed; setDateString is only called after it
     * has been assigned, so it never formats null.
     */
    private var selectedDate: Date? = null
    /**
     * A time zone ID used both to seed and read the pickers and to format the label; null means
     * the device default zone.
     */
    private var displayTimeZone: String? = null
    /**
     * Sentinel for size, colour, gravity and ID attributes that were not given; every apply step
     * in setupView checks against it before touching the view.
     */
    private val notSpecified = -1
    private var titleTextSize = notSpecified
    private var titleTextColor = notSpecified
    private var titleTextColorSpecified = false
    private var inputTextSize = notSpecified
    private var titleTextWidth = notSpecified
    private var titleTextGravity = notSpecified
    private var iconSize = notSpecified
    private var lockIconSize = notSpecified
    private var rightContainerSize = notSpecified
    private var iconPadding = notSpecified
    private var uniqueViewId = notSpecified

    private var onlySelectDate = false
    private var onlySelectTime = false
    private var noFutureAllowed = false
    /**
     * Number of days back from now that the date picker allows; -1 leaves the picker without a
     * minimum.
     */
    private var oldestDaysAllowed = -1
    private var readOnly = false
    private var dateSelected = false
    private var showValidationError = false

    private lateinit var readonlyIconClickRunnable: Runnable
    private lateinit var dateSelectionRunnable: Runnable
    private lateinit var timeSelectionRunnable: Runnable
    private lateinit var binderUpdateRunnable: Runnable

    private lateinit var dateTimeFormatStr: String
    private lateinit var dateFormatStr: String
    private lateinit var timeFormatStr: String

    var data: ArrayList<String> = arrayListOf()

    private fun setupView(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.custom_date_time, this, true)
        dateFormatStr = "MMM dd, yyyy"
        timeFormatStr = "h:mm:ss aa"
        // The callbacks start as no-ops so pickers can fire before any caller registers a
        // listener; running an unassigned lateinit property would throw.
        readonlyIconClickRunnable = Runnable { }
        dateSelectionRunnable = Runnable { }
        timeSelectionRunnable = Runnable { }
        binderUpdateRunnable = Runnable { }
        // Built after both parts are assigned, so the default combined pattern is "MMM dd, yyyy
        // h:mm:ss aa".
        dateTimeFormatStr = "$dateFormatStr $timeFormatStr"
        attrs?.let {
            val typedArray: TypedArray =
                context.obtainStyledAttributes(attrs, R.styleable.custom_edit_text_attributes, 0, 0)
            typedArray.getString(R.styleable.custom_edit_text_attributes_hint)?.let {
                hintText = it
            }
            typedArray.getString(R.styleable.custom_edit_text_attributes_title)?.let {
                titleString = it
            }
            typedArray.getString(R.styleable.custom_edit_text_attributes_date_format)?.let {
                // Only the combined pattern can be overridden; date-only and time-only modes keep
                // the fixed patterns set above.
                dateTimeFormatStr = it
            }
            typedArray.getDrawable(R.styleable.custom_edit_text_attributes_icon)?.let {
                iconRes = it
            }
            titleTextColor = typedArray.getInt(R.styleable.custom_edit_text_attributes_title_color, notSpecified)
            // A colour read with getInt can legitimately be -1 (opaque white), so hasValue decides
            // whether a colour was given instead of the sentinel.
            titleTextColorSpecified = typedArray.hasValue(R.styleable.custom_edit_text_attributes_title_color)
            titleTextSize = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_size, notSpecified)
            titleTextWidth = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_width, notSpecified)
            titleTextGravity = typedArray.getInt(R.styleable.custom_edit_text_attributes_title_gravity, notSpecified)
            inputTextSize = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_text_size, notSpecified)
            iconSize = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_icon_size, notSpecified)
            lockIconSize = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_lock_icon_size, notSpecified)
            rightContainerSize = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_right_container_size, notSpecified)
            iconPadding = typedArray.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_icon_padding, notSpecified)
            uniqueViewId = typedArray.getInt(R.styleable.custom_edit_text_attributes_unique_input_id, notSpecified)
            readOnly = typedArray.getBoolean(R.styleable.custom_edit_text_attributes_readonly, false)
            onlySelectDate = typedArray.getBoolean(R.styleable.custom_edit_text_attributes_only_date_selection, false)
            onlySelectTime = typedArray.getBoolean(R.styleable.custom_edit_text_attributes_only_time_selection, false)
            noFutureAllowed = typedArray.getBoolean(R.styleable.custom_edit_text_attributes_no_future_allowed, false)
            oldestDaysAllowed = typedArray.getInt(R.styleable.custom_edit_text_attributes_oldest_days_allowed, -1)
            // The TypedArray is recycled only after every attribute has been read from it.
            typedArray.recycle()
        }

        findViewById<TextView>(R.id.labelText).hint = hintText
        findViewById<TextView>(R.id.titleTxt).text = titleString

        if (titleTextColorSpecified) {
            findViewById<TextView>(R.id.titleTxt).setTextColor(titleTextColor)
        }
        // iconRes is only assigned when the icon attribute holds a drawable, so the lateinit check
        // decides between showing the icon and hiding it.
        if (::iconRes.isInitialized) {
            findViewById<ImageView>(R.id.icon).setImageDrawable(iconRes)
        } else {
            findViewById<ImageView>(R.id.icon).visibility = View.GONE
            val pixels = context.resources.getDimension(R.dimen.multiline_text_padding).toInt()
            // With the icon gone, only the title's left padding is replaced so the text keeps
            // clear of the outline; the other paddings are copied back unchanged.
            findViewById<TextView>(R.id.titleTxt).setPadding(pixels, findViewById<TextView>(R.id.titleTxt).paddingTop, findViewById<TextView>(R.id.titleTxt).paddingRight, findViewById<TextView>(R.id.titleTxt).paddingBottom)
        }

        if (titleTextSize != notSpecified) findViewById<TextView>(R.id.titleTxt).setTextSize(
            TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat()
        )
        if (inputTextSize != notSpecified) findViewById<TextView>(R.id.labelText).setTextSize(
            TypedValue.COMPLEX_UNIT_PX, inputTextSize.toFloat()
        )
        if (titleTextWidth != notSpecified) {
            val titleParams = findViewById<TextView>(R.id.titleTxt).layoutParams as ConstraintLayout.LayoutParams
            titleParams.width = titleTextWidth
            findViewById<TextView>(R.id.titleTxt).layoutParams = titleParams
        }
        if (titleTextGravity != notSpecified) findViewById<TextView>(R.id.titleTxt).gravity = titleTextGravity
        if (iconSize != notSpecified) {
            val iconParams = findViewById<ImageView>(R.id.icon).layoutParams as ConstraintLayout.LayoutParams
            iconParams.width = iconSize
            iconParams.height = iconSize
            findViewById<ImageView>(R.id.icon).layoutParams = iconParams
        } else {
            // Records the inflated layout width so iconSize holds the real value either way.
            iconSize = findViewById<ImageView>(R.id.icon).layoutParams.width
        }
        if (iconPadding != notSpecified) findViewById<ImageView>(R.id.icon).setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        if (lockIconSize != notSpecified) {
            val iconParams = findViewById<ImageView>(R.id.iconReadonly).layoutParams as ConstraintLayout.LayoutParams
            iconParams.width = lockIconSize
            findViewById<ImageView>(R.id.iconReadonly).layoutParams = iconParams
        } else {
            lockIconSize = findViewById<ImageView>(R.id.iconReadonly).layoutParams.width
        }

        if (onlySelectDate) findViewById<ImageView>(R.id.iconCalendar).setImageResource(R.drawable.icon_date)
        if (onlySelectTime) findViewById<ImageView>(R.id.iconCalendar).setImageResource(R.drawable.icon_time)

        val outlineSize = context.resources.getDimensionPixelSize(R.dimen.custom_view_outline)
        //Default outline size for any view
        val layoutParams = findViewById<View>(R.id.title_container).layoutParams as ConstraintLayout.LayoutParams
        // Insets the title container by the outline width on the left, top and bottom, keeping its
        // existing right margin.
        layoutParams.setMargins(outlineSize, outlineSize, layoutParams.rightMargin, outlineSize)

        findViewById<ImageView>(R.id.iconReadonly).setOnClickListener {
            readonlyIconClickRunnable.run()
        }
        // Runs while the calendar icon still has its layout ID, before it may be renamed below.
        setReadOnly(readOnly)

        // After this the icon can no longer be found under R.id.iconCalendar, which is why
        // setReadOnly falls back to looking it up by uniqueViewId.
        if (uniqueViewId != notSpecified) findViewById<ImageView>(R.id.iconCalendar).id = uniqueViewId

        // The label must be focusable in touch mode so requestFocus in the dialogs moves focus to
        // it and triggers the outline change in the focus listener.
        findViewById<TextView>(R.id.labelText).isFocusable = true
        findViewById<TextView>(R.id.labelText).isFocusableInTouchMode = true
        // The listener returns true for every event, so the label never takes normal touch input;
        // a picker opens only on ACTION_UP, once per tap.
        findViewById<TextView>(R.id.labelText).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                performSelection()
            }
            return@setOnTouchListener true
        }
        findViewById<Button>(R.id.checkBtn).setOnClickListener { performSelection() }

        // Calls the private no-argument overload below, not View.setBackgroundResource(int).
        setBackgroundResource()
    }

    /**
     * Only affects the next dialog and the next formatting call; text already shown is not
     * reformatted.
     */
    fun setDisplayTimeZone(timeZone: String) {
        displayTimeZone = timeZone
    }

    /**
     * Time-only fields go straight to the time picker; otherwise the date picker opens first and,
     * unless the field is date-only, chains into the time picker when it is dismissed.
     */
    private fun performSelection() {
        if (onlySelectTime) {
            showTimeSelectionDialog()
        } else {
            showDateSelectionDialog()
        }
    }

    private fun hideKeyboardFrom(context: Context, view: View) {
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Disables the label and swaps the check button and calendar icon for the lock icon; the icon
     * is looked up by uniqueViewId when setupView has given it that ID.
     */
    fun setReadOnly(value: Boolean) {
        readOnly = value
        findViewById<TextView>(R.id.labelText).isEnabled = !value
        findViewById<ImageView>(R.id.iconReadonly).visibility = if (value) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.checkBtn).visibility = if (value) View.INVISIBLE else View.VISIBLE
        (findViewById<ImageView>(R.id.iconCalendar) ?: findViewById<ImageView>(uniqueViewId)).visibility = if (value) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Read when the date picker opens and when the time picker decides whether to cap the hour, so
     * it applies to the next dialog.
     */
    fun setNoFutureAllowed(noFutureAllowed: Boolean) {
        this.noFutureAllowed = noFutureAllowed
    }

    fun setOldestDaysAllowed(oldestDaysAllowed: Int) {
        this.oldestDaysAllowed = oldestDaysAllowed
    }

    /**
     * Draws the red outline when a validation error is flagged, otherwise the dark one, then
     * installs a focus listener that clears the flag and shows a blue outline while an editable
     * label has focus. Each call replaces that listener.
     */
    private fun setBackgroundResource() {
        if (showValidationError) {
            setBackgroundResource(R.drawable.custom_red_box_outline_shape)
        } else {
            setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
        }
        findViewById<TextView>(R.id.labelText).setOnFocusChangeListener { _, hasFocus ->
            showValidationError = false
            if (hasFocus && !readOnly) {
                hideKeyboard()
                setBackgroundResource(R.drawable.custom_blue_box_outline_shape)

            } else {
                setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
            }
        }
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this.windowToken, 0)
    }

    /**
     * Seeds the picker from selectedDate in the display zone when a date exists, otherwise from
     * the current date in the device zone.
     */
    private fun showDateSelectionDialog() {
        findViewById<TextView>(R.id.labelText).requestFocus()
        val calendar = Calendar.getInstance()
        selectedDate?.let {
            if (displayTimeZone != null) {
                calendar.timeZone = TimeZone.getTimeZone(displayTimeZone)
            }
            calendar.time = it
        }
        val now = calendar
        val dialog = DatePickerDialog(
            context,
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                val calendar = Calendar.getInstance()
                if (displayTimeZone != null) {
                    calendar.timeZone = TimeZone.getTimeZone(displayTimeZone)
                }
                selectedDate?.let {
                    calendar.time = selectedDate
                }
                calendar.set(year, month, day, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], 0)
                selectedDate = calendar.time
                setDateString()
                dateSelected = true
                // The binder update runs before the date callback, so that callback sees bound
                // data that already holds the new date.
                binderUpdateRunnable.run()
                dateSelectionRunnable.run()
            },
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH),
        )
        // Unless only a date is wanted, the time picker follows the date picker
        if (!onlySelectDate) {
            // Dismissal follows both confirming and cancelling the date dialog, so the time picker
            // opens in either case.
            dialog.setOnDismissListener {
                showTimeSelectionDialog()
            }
        }
        if (noFutureAllowed) dialog.datePicker.maxDate = System.currentTimeMillis()
        if (oldestDaysAllowed != -1)  {
            // For example, with oldestDaysAllowed = 7 the minimum is now minus 604,800,000 ms,
            // measured when the dialog opens.
            dialog.datePicker.minDate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(oldestDaysAllowed.toLong())
        }
        dialog.show()
    }

    /**
     * Time-only takes precedence if both the time-only and date-only flags are set. Without a zone
     * ID, SimpleDateFormat uses the device locale and zone; with one, Joda prints in that zone,
     * and DateTimeZone.forID throws for an ID Joda does not know.
     */
    private fun setDateString() {
        var format = dateTimeFormatStr
        if (onlySelectTime) {
            format = timeFormatStr
        } else if (onlySelectDate) {
            format = dateFormatStr
        }
        if (displayTimeZone == null) {
            findViewById<TextView>(R.id.labelText).text = SimpleDateFormat(format).format(selectedDate)
        } else {
            val dateTimeFormatter: DateTimeFormatter = DateTimeFormat.forPattern(format)
            findViewById<TextView>(R.id.labelText).text = dateTimeFormatter.print(
                DateTime(
                selectedDate,
                DateTimeZone
                    .forID(displayTimeZone)
            ))
        }
    }

    private fun showTimeSelectionDialog() {
        findViewById<TextView>(R.id.labelText).requestFocus()
        // Holds the selected date in the display zone, or the current time when nothing is
        // selected yet; both the initial hour and minute and the date used by the listener come
        // from it.
        val mcurrentTime = Calendar.getInstance()
        selectedDate?.let {
            if (displayTimeZone != null) {
                mcurrentTime.timeZone = TimeZone.getTimeZone(displayTimeZone)
            }
            mcurrentTime.time = it
        }

        val timePickerDialog = RangeTimePickerDialog(context, TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
            val calendar = Calendar.getInstance()
            selectedDate?.let {
                calendar.time = selectedDate
            }
            // Indexed assignment on a Calendar calls set(year, month, day, hour, minute, 0), so
            // the chosen time lands on the date shown when the dialog opened and the seconds are
            // set to 0.
            calendar[mcurrentTime[Calendar.YEAR], mcurrentTime[Calendar.MONTH], mcurrentTime[Calendar.DAY_OF_MONTH], selectedHour, selectedMinute] = 0
            if (displayTimeZone != null) {
                calendar.timeZone = TimeZone.getTimeZone(displayTimeZone)
            }
            selectedDate = calendar.time
            setDateString()
            binderUpdateRunnable.run()
            timeSelectionRunnable.run()
        }, mcurrentTime[Calendar.HOUR_OF_DAY], mcurrentTime[Calendar.MINUTE], false)
        // Caps the time at the current hour and minute only when the selection falls on today by
        // the device clock; with no selection, -1 is never today, so no cap is applied.
        if (noFutureAllowed && DateUtils.isToday(selectedDate?.time ?: -1)) {
            val cal = Calendar.getInstance()
            timePickerDialog.setMax(cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE])
        }
        timePickerDialog.show()
    }

    /**
     * Sets the value from code and refreshes the label without running any of the callbacks.
     */
    fun setDate(date: Date) {
        dateSelected = true
        selectedDate = date
        setDateString()
    }

    fun setDateSelectionRunnable(runnable: Runnable) {
        dateSelectionRunnable = runnable
    }

    fun setTimeSelectionRunnable(runnable: Runnable) {
        timeSelectionRunnable = runnable
    }

    fun setBinderUpdateRunnable(runnable: Runnable) {
        binderUpdateRunnable = runnable
    }

    /**
     * Returns null until a date has been set or picked.
     */
    fun getDate(): Date? {
        return selectedDate
    }

    fun setHint(hintText: String) {
        this.hintText = hintText
        findViewById<TextView>(R.id.labelText).hint = this.hintText
    }

    /**
     * Runs on clicks of the lock icon, which is only visible in read-only mode.
     */
    fun setReadonlyIconOnClickListener(runnable: Runnable) {
        readonlyIconClickRunnable = runnable
    }

    fun getInputView(): TextView {
        return findViewById(R.id.labelText)
    }

    /**
     * The red outline stays until the label's focus changes, because the focus listener clears the
     * flag and redraws.
     */
    fun setShowValidationError() {
        showValidationError = true
        setBackgroundResource()
    }
}
