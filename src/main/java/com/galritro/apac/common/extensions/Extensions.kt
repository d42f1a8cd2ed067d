/*
 * Small helpers for setting a text appearance across API levels, splitting PascalCase words and
 * finding a string in an array regardless of case.
 */
package com.galritro.apac.common.extensions

import android.content.Context
import android.os.Build
import android.widget.TextView

@Suppress("DEPRECATION")
fun TextView.contextCompatSetTextAppearance(context: Context, id: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setTextAppearance(id)
    } else {
        setTextAppearance(context, id)
    }
}

/**
 * Convert a Pascal string into sentence case
 * e.g. String input: CustomAddress
 * String output: Custom Address
 */
fun String.unPascalString(): String {
    val unpascaled = StringBuilder()
    this.toCharArray().fold(0) { i, c ->
        if (i > 0 && c.isUpperCase()) {
            unpascaled.append(" ")
        }
        unpascaled.append(c)

        return@fold i + 1
    }
    return unpascaled.toString().capitalize()
}

fun Array<String>.indexOfIgnoreCase(element: String): Int {
    var found = -1
    // Found is overwritten on every match, so the last match wins; ["a","A"] searched for "a"
    // gives 1, and no match gives -1.
    this.fold(0) { i, item ->
        if (item.lowercase() == element.lowercase()) {
            found = i
        }
        return@fold i + 1 }
    return found
}
