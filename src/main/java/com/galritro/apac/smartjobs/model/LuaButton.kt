/*
 * Pairs an Android Button with an integer result code and a style string.
 */
package com.galritro.apac.smartjobs.model

import android.widget.Button

data class LuaButton(val resultCode: Int, val button: Button, val style: String)
