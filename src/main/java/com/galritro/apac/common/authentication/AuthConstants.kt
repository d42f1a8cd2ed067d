/*
 * Holds string keys for user data, errors, intent arguments, account types and the region, plus a
 * request code, shared by the authentication code. Three account types are defined: full access,
 * attribute sharing and internal.
 */
package com.galritro.apac.common.authentication

// User Data
const val KEY_USER_DATA = "user.data"
const val KEY_DEVICE_ID = "device.id"
const val KEY_SHARED_JSON_ATTRIBUTES = "shared.attributes"
const val KEY_DEVICE_SIM = "device.sim"
const val KEY_DEVICE_SERIAL = "device.serial"
const val KEY_VEHICLES = "vehicles"

// Errors
const val KEY_ERROR_MESSAGE = "ERR_MSG"

/**
 * Request code used when the login screen is launched for a result.
 */
const val LOGIN_SCREEN_REQUEST_CODE = 10001

// Intent arguments
const val ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT"
const val ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE"
const val ARG_AUTH_TYPE = "AUTH_TYPE"
const val ARG_ACCOUNT_NAME = "ACCOUNT_NAME"
const val PARAM_USER_PASS = "USER_PASS"

// Accounts
const val ACCOUNT_TYPE = "com.tnau.auth"
/**
 * Token type string passed to the account framework; the label below is its display text.
 */
const val AUTHTOKEN_TYPE_FULL_ACCESS = "Full access"
const val AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to GalriTro account"

// Attribute Sharing
const val ACCOUNT_TYPE_ATTRIBUTES_SHARING = "com.tnau.attributes.sharing"
/**
 * Fixed username and password for the attribute sharing account.
 */
const val USERNAME_ATTRIBUTES_SHARING = "GalriTro Attributes Sharing"
const val PASSWORD_ATTRIBUTES_SHARING = "ATTRIBUTESSHARING"

// Internal
const val ACCOUNT_TYPE_INTERNAL = "com.tnau.internal"
/**
 * Fixed username and password for the internal account.
 */
const val USERNAME_INTERNAL = "GalriTro Shared"
const val PASSWORD_INTERNAL = "INTERNAL"

// Global region
const val KEY_REGION = "key.region"
/**
 * Keys under which the chosen region and where it came from are stored.
 */
const val KEY_REGION_SOURCE = "key.region.source"
