/*
 * Defines the action names, extra keys and color values passed by intent to update the sentinel
 * and sa widgets.
 */
@file:JvmName("WidgetConstantsKt")

package com.galritro.apac.common.widgets

const val ACTION_SEN_UPDATE = "sentinel.widget.update"
const val SEN_EXTRA_COLOR = "sentinel.color"
const val SEN_EXTRA_TITLE = "sentinel.title"
/**
 * This has the same text as KEY_SENTINEL_MODE, but here it is an intent extra key, not a
 * preference key.
 */
const val SEN_EXTRA_MODE = "sentinel.mode"
const val SEN_EXTRA_ADVICE = "sentinel.advice"
const val SEN_EXTRA_ACTIONS = "sentinel.actions"
const val SEN_EXTRA_ACTION = "sentinel.action"
/**
 * Color extras carry one of these name strings, not a numeric color.
 */
const val SEN_COLOR_GRAY = "sentinel.color.gray"
const val SEN_COLOR_RED = "sentinel.color.red"
const val SEN_COLOR_GREEN = "sentinel.color.green"

const val ACTION_SA_UPDATE = "sa.widget.update"
const val SA_EXTRA_COLOR = "sa.color"
const val SA_EXTRA_LIMIT = "sa.limit"
const val SA_EXTRA_SPEED = "sa.speed"
const val SA_EXTRA_INIT_ONLY = "sa.init.only"
const val SA_EXTRA_LIMIT_SOURCE = "sa.source"
const val SA_COLOR_GRAY = "sa.color.gray"
const val SA_COLOR_RED = "sa.color.red"
const val SA_COLOR_GREEN = "sa.color.green"
