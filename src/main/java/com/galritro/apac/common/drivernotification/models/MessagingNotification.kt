/*
 * Carries a back-office message as a Parcelable inside displayMessage, or as a database row whose
 * additional_config holds only messagingType. messagingType is a plain String compared against
 * MessagingType constants, so any value outside them gets the OK action. All button and dismiss
 * intents go through messageIntent, which adds childId under EXTRA_MESSAGING_NOTIFICATION_ID. The
 * parcel puts messagingType first, and writeToParcel and createFromParcel must keep the same
 * order.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.galritro.apac.common.db.model.NotificationEntity
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.settings.Constants
import com.google.gson.Gson
import java.util.UUID
import org.joda.time.DateTime

/**
 * A back-office message from the messaging app, com.galritro.apac.messaging. messagingType is one
 * of the MessagingType values and decides the positive button: acknowledge for NEED_ACK, route to
 * for ROUTE_TO, OK otherwise. The neutral button replies and is there only with a text. Every
 * intent carries childId as the message id. additional_config stores messagingType as a JSON
 * string.
 */
data class MessagingNotification(
        val messagingType: String = MessagingType.NORMAL,
        override val id: String = UUID.randomUUID().toString(),
        override val childId: String = "",
        override val packageName: String,
        override val title: String,
        override val header: String,
        override val messageBody: String,
        override val createdAt: Long = DateTime.now().millis,
        val notificationType: NotificationType = NotificationType.NEGATIVE,
        override val autoDismissType: AutoDismissType = AutoDismissType.AUTO_DISMISS,
        override val positiveButtonText: String = "",
        override val negativeButtonText: String,
        override val neutralButtonText: String = ""
) : Notification, Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    companion object CREATOR : Parcelable.Creator<MessagingNotification> {
        /**
         * Each string is read with !!, so a null string throws, and an unknown enum name makes
         * valueOf throw IllegalArgumentException. writeToParcel writes only non-null strings.
         */
        override fun createFromParcel(parcel: Parcel): MessagingNotification {
            return MessagingNotification(
                    messagingType = parcel.readString()!!,
                    id = parcel.readString()!!,
                    childId = parcel.readString()!!,
                    packageName = parcel.readString()!!,
                    title = parcel.readString()!!,
                    header = parcel.readString()!!,
                    messageBody = parcel.readString()!!,
                    createdAt = parcel.readLong(),
                    notificationType = NotificationType.valueOf(parcel.readString()!!),
                    autoDismissType = AutoDismissType.valueOf(parcel.readString()!!),
                    positiveButtonText = parcel.readString()!!,
                    negativeButtonText = parcel.readString()!!,
                    neutralButtonText = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<MessagingNotification?> {
            return arrayOfNulls(size)
        }
    }

    override val type: NotificationType
        get() = notificationType

    /**
     * The when compares strings by equality. An empty or unrecognised messagingType falls to else
     * and gives the OK action, not an error.
     */
    override val positiveIntent: Intent
        get() = messageIntent(when (messagingType) {
            MessagingType.NEED_ACK -> Constants.ACTION_MESSAGING_NOTIFICATION_ACKNOWLEDGE
            MessagingType.ROUTE_TO -> Constants.ACTION_MESSAGING_NOTIFICATION_ROUTE_TO
            else -> Constants.ACTION_MESSAGING_NOTIFICATION_OK
        })

    override val negativeIntent: Intent
        get() = messageIntent(Constants.ACTION_MESSAGING_NOTIFICATION_DISMISS)

    /**
     * An empty neutralButtonText gives a null intent, which hides the reply button. Any text shows
     * it.
     */
    override val neutralIntent: Intent?
        get() = if (neutralButtonText.isNotEmpty()) messageIntent(Constants.ACTION_MESSAGING_NOTIFICATION_REPLY) else null

    /**
     * This is the same action as negativeIntent, so pressing negative and closing the dialog both
     * report a dismissal.
     */
    override val dismissIntent: Intent
        get() = messageIntent(Constants.ACTION_MESSAGING_NOTIFICATION_DISMISS)

    override val countdownFinishIntent: Intent?
        get() = null

    override val displayMessage: Intent
        get() = Intent().apply {
            action = Constants.ACTION_MESSAGING_NOTIFICATION
            putExtra(Constants.EXTRA_NOTIFICATION_DATA, this@MessagingNotification)
        }

    /**
     * Each call builds a new Intent, so extras added by one caller don't leak into another
     * button's intent.
     */
    private fun messageIntent(action: String) = Intent(action).apply {
        putExtra(Constants.EXTRA_MESSAGING_NOTIFICATION_ID, childId)
    }

    /**
     * Gson writes the String as a quoted JSON string. For example, a messagingType of abc is
     * stored as "abc" with the quotes, not as bare abc.
     */
    override fun toEntity() =
            NotificationEntity(
                    id, childId, packageName, title, header, messageBody, createdAt,
                    type.name, autoDismissType.name,
                    positiveButtonText, negativeButtonText, neutralButtonText,
                    Gson().toJson(messagingType)
            )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * messagingType goes first, matching createFromParcel. Any field added must take the same
     * place in both methods.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(messagingType)
        parcel.writeString(id)
        parcel.writeString(childId)
        parcel.writeString(packageName)
        parcel.writeString(title)
        parcel.writeString(header)
        parcel.writeString(messageBody)
        parcel.writeLong(createdAt)
        parcel.writeString(notificationType.name)
        parcel.writeString(autoDismissType.name)
        parcel.writeString(positiveButtonText)
        parcel.writeString(negativeButtonText)
        parcel.writeString(neutralButtonText)
    }
}
