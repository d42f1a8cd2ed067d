/*
 * Small UI helpers: a dp-to-pixel converter and a digit-limiting filter for decimal input text.
 */
package com.galritro.apac.common.ui

import android.content.Context

/**
 * Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25, which is returned as 26.
 */
fun dptoPx(context: Context, dp: Int): Int
    = Math.round(dp * context.resources.displayMetrics.density)

// Truncates the input to at most max integer digits and dec decimal digits
fun perfectDecimal(input: String, max: Int, dec: Int): String {
    var str = input
    if (str.startsWith('.')) str = "0$str"
    val max1 = max
    val max2 = dec
    var rFinal = ""
    var after = false
    var i = 0
    var up = 0
    var decnum = 0
    val length = str.length
    while (i < length) {
        val c = str[i]
        // With max 3 and dec 2, "12.345" gives "12.34", and "1234" stops at the fourth integer
        // digit, giving "123".
        if (c != '.' && !after) {
            up++
            if (up > max1) return rFinal
        } else if (c == '.') {
            after = true
        } else {
            decnum++
            if (decnum > max2) return rFinal
        }
        rFinal += c
        i++
    }
    return rFinal
}
