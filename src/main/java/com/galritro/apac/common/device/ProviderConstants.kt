/*
 * Content-provider authority of the Shell's configs, and the URI of its iap configs.
 */
package com.galritro.apac.common.device

const val SHELL_AUTHORITY = "com.galritro.apac.shell.configs.provider"
const val URI_SHELL_CONFIG_IAP = "content://$SHELL_AUTHORITY/configs/iap"
