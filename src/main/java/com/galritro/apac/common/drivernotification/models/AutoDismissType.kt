package com.galritro.apac.common.drivernotification.models

/**
 * How NotificationDialogActivity closes a notification on its own. Stored and parcelled by name.
 */
enum class AutoDismissType {
    /**
     * The names are stored and parcelled, so renaming or removing a constant makes valueOf throw
     * on older rows and parcels.
     */
    AUTO_DISMISS,
    AUTO_DISMISS_POPUP,
    NEVER,
    NO_LIST
}
