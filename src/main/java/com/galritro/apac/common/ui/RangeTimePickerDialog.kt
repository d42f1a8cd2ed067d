package com.galritro.apac.common.ui

import android.app.TimePickerDialog
import android.content.Context
import android.widget.TimePicker

/**
 * A TimePickerDialog whose time can't be set past setMax's: a later time turned to on the picker
 * goes back to the maximum.
 */
class RangeTimePickerDialog(
    context: Context,
    listener: OnTimeSetListener,
    hourOfDay: Int,
    minute: Int,
    is24HourView: Boolean
) : TimePickerDialog(context, listener, hourOfDay, minute, is24HourView) {

    /**
     * 24:00 by default, so until setMax is called no time of day is past the maximum.
     */
    private var maxHour = 24
    private var maxMinute = 0

    fun setMax(hour: Int, minute: Int) {
        maxHour = hour
        maxMinute = minute
    }

    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
        // The same hour with a later minute is also past the maximum. For example, with a maximum
        // of 17:30, 17:45 goes back to 17:30.
        if (hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute)) {
            updateTime(maxHour, maxMinute)
        }
    }
}
