/*
 * An immutable list entry holding a display name with optional numeric and string ids.
 */
package com.galritro.apac.common.ui

data class DropDownItem @JvmOverloads constructor(
    val displayName: String,
    val itemId: Int = 0,
    val itemCompositeId: String = ""
)
