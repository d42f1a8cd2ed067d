package com.galritro.apac.common.ui.register

/**
 * Intent extra keys; the sender and the reader must use these same strings.
 */
const val EXTRA_SERVICE_CODE = "service.code"
const val EXTRA_ADDITIONAL_SERVICE_CODE = "additional.service.code"
const val EXTRA_SERVICE_ENABLED_PENDING_INTENT = "service.enabled.intent"
