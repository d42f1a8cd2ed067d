/*
 * Names the keys and values of the configs table, whose rows are found by environment, scope and
 * key; Utils reads most of them under the current environment and scope COMMON, and reads the
 * environment itself under ENV_ALL.
 */
package com.galritro.apac.common.device

// Config Keys
const val ENVIRONMENT = "environment"
const val PROVISION_VERSION = "provision.version"
const val GLOBAL_VERSION = "version"
/**
 * JSON of the current vehicle type; when it is unset, Utils uses a default type with id -1.
 */
const val GLOBAL_VEHICLE_TYPE = "VehicleTypeSettings"
const val VEHICLE_REGISTRATION = "vehicle.registration"
const val VEHICLE_NAME = "vehicle.name"
const val VEHICLE_ID = "vehicle.id"
const val VEHICLE_STATE = "vehicle.state"
const val COMPANY_NAME = "company.name"
const val COMPANY_ID = "company.id"
const val COMPANY_SLUG = "company.slug"
const val COMPANY_COUNTRY = "company.country"
const val COMPANY_KEY = "company.key"
const val GLOBAL_DECLARED_REG = "declared.registration"
const val GLOBAL_DECLARED_REG_STATE = "declared.state"
const val DEVICE_ID = "device.id"
/**
 * When set, this replaces the id that deviceImei() would read from the device.
 */
const val DEVICE_IMEI = "device.imei"
/**
 * Same key string as DEVICE_ID, so its row differs only by scope.
 */
const val SMARTNAV3D_DEVICE_ID = "device.id"
const val GLOBAL_LAST_UPDATE_DATE = "update_date"
const val GLOBAL_LAST_BATTERY_LEVEL = "global_last_battery_level"
const val GLOBAL_LAST_BATTERY_LEVEL_UPDATED_TIME = "global_last_battery_level_updated_time"
const val GLOBAL_LAST_SHUTDOWN_EXPECTED = "global_shutdown_expected"
const val GLOBAL_LAST_SHUTDOWN_TIME = "global_shutdown"
const val GLOBAL_LAST_SHUTDOWN_REASON = "global_shutdown_reason"
const val GLOBAL_UPDATE_STATUS = "updateStatus"
const val GLOBAL_VEHICLE_TYPES = "vehicle.types"
const val APPS_DOWNLOAD_RETRY_INTERVAL = "apps.download.retry.interval"
const val GLOBAL_PAN_ENABLED = "pan.enabled"
const val SHELL = "SHELL"
const val SMARTNAV3D = "SMARTNAV3D"
const val COMMON = "COMMON"
const val OLD_SERVICES = "old.enabled.services"
const val ENABLED_SERVICES = "enabled.services"
const val THIRD_PARTY_APPS = "third.party.apps"
const val GLOBAL_COUNTRY_NAME = "country.name"
const val GLOBAL_COUNTRY_CODE = "country.code"
const val GLOBAL_SHUTDOWN_AFTER_POWER_DISCONNECT = "shutdown.after.power.disconnect"
const val LOCK_DEVICE_WHEN_MOVING = "lock.device.when.moving"
const val PHOTO_IMAGE_QUALITY = "image.quality"
/**
 * Holds an IMAGE_SIZE name such as MEDIUM, read with valueOf; unset means SMALL.
 */
const val PHOTO_IMAGE_SIZE = "image.size"
const val GLOBAL_DATA_PACK_ENABLED = "datapack.enabled"
const val SMARTNAV3D_CURRENT_MAP_VERSION_CODE = "current.map.version"
const val COMMON_WIFI_PREFIX = "wifi."
const val COMMON_WIFI_IDS = "wifi.ids"
const val REGISTRATION_STATES = "states"
const val SERVICES_REMOVED = "services.removed"
const val GLOBAL_IVU_ID = "ivu.id"

// Config Values
const val ENV_TEST = "test"
const val ENV_QA = "qa"
const val ENV_STAGING = "staging"
const val ENV_PRODUCTION = "production"
/**
 * The environment config itself is stored under this environment, so it can be read before the
 * environment is known.
 */
const val ENV_ALL = "ALL"
/**
 * Source written with the vehicle configs that setVehicleIfSetByUser copies from the driver's
 * selection.
 */
const val SOURCE_USER = "USER"
