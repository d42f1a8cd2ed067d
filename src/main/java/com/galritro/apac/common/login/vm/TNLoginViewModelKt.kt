/*
 * Integer codes for the login flow screens, stored in TNLoginViewModel.currentScreen.
 */
@file:JvmName("TNLoginViewModelKt")

package com.galritro.apac.common.login.vm

const val SCREEN_DRIVER_LIST = 1
const val SCREEN_NEW_DRIVER = 2
const val SCREEN_LOGIN = 3
const val SCREEN_CHANGE_PASSWORD = 4
const val SCREEN_VEHICLE = 5
