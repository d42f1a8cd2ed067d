package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcelable
import com.galritro.apac.common.db.model.NotificationEntity

/**
 * A notification shown to the driver by NotificationDialogActivity and stored as a
 * NotificationEntity. Each button is shown only when its intent is not null, and pressing it
 * broadcasts that intent; displayMessage carries the notification itself.
 */
interface Notification : Parcelable {
    /**
     * id identifies the stored entity. The button intents of the geofence and messaging
     * notifications carry childId instead.
     */
    val id: String
    val childId: String
    val packageName: String
    val title: String
    val header: String
    val messageBody: String
    /**
     * Epoch milliseconds; the implementations default it to the creation time.
     */
    val createdAt: Long
    val type: NotificationType
    val autoDismissType: AutoDismissType
    val positiveButtonText: String
    val negativeButtonText: String
    val neutralButtonText: String

    val positiveIntent: Intent?
    val negativeIntent: Intent?
    val neutralIntent: Intent?
    val dismissIntent: Intent?
    val countdownFinishIntent: Intent?
    val displayMessage: Intent?

    fun toEntity(): NotificationEntity
}
