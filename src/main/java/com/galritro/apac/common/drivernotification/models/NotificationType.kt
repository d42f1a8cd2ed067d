package com.galritro.apac.common.drivernotification.models

/**
 * Colours the dialog: POSITIVE green, NEUTRAL blue, NEGATIVE red. Stored and parcelled by name.
 */
enum class NotificationType {
    /**
     * Names are stored and parcelled, so renaming a constant breaks reading the old name back.
     */
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
