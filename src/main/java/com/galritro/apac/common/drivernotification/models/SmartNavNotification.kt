/*
 * Represents one smart-nav driver notification as an immutable value that can move between Android
 * components and be stored. writeToParcel writes the fields in a fixed order, and CREATOR reads
 * them back in that same order to rebuild the object. displayMessage puts the object itself into
 * an Intent extra. toEntity maps it to a database row, with both enums stored by their names.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.galritro.apac.common.db.model.NotificationEntity
import java.util.UUID
import org.joda.time.DateTime

/**
 * An instance built without an id gets a new random UUID string. One built without createdAt gets
 * the current time in epoch milliseconds.
 */
data class SmartNavNotification(
        override val id: String = UUID.randomUUID().toString(),
        override val childId: String = "",
        override val packageName: String,
        override val title: String,
        override val header: String,
        override val messageBody: String,
        override val createdAt: Long = DateTime.now().millis,
        override val type: NotificationType = NotificationType.NEGATIVE,
        override val autoDismissType: AutoDismissType,
        override val positiveButtonText: String = "",
        override val negativeButtonText: String,
        override val neutralButtonText: String = ""
): Notification, Parcelable {

    companion object CREATOR: Parcelable.Creator<SmartNavNotification> {
        override fun createFromParcel(parcel: Parcel): SmartNavNotification {
            // Each read must match the position of its write in writeToParcel. The enums are
            // rebuilt with valueOf from their stored names, so a name with no matching constant
            // throws IllegalArgumentException.
            return SmartNavNotification(
                    id = parcel.readString(),
                    childId = parcel.readString(),
                    packageName = parcel.readString(),
                    title = parcel.readString(),
                    header = parcel.readString(),
                    messageBody = parcel.readString(),
                    createdAt = parcel.readLong(),
                    type = NotificationType.valueOf(parcel.readString()),
                    autoDismissType = AutoDismissType.valueOf(parcel.readString()),
                    positiveButtonText = parcel.readString(),
                    negativeButtonText = parcel.readString(),
                    neutralButtonText = parcel.readString()
            )
        }

        /**
         * Parcelable arrays start with every slot empty, which is why the element type is
         * nullable.
         */
        override fun newArray(size: Int): Array<SmartNavNotification?> {
            return arrayOfNulls(size)
        }
    }

    override val positiveIntent: Intent?
        get() = null

    /**
     * The negative button and a dismissal send the same action, so a receiver cannot tell them
     * apart by action alone.
     */
    override val negativeIntent: Intent
        get() = Intent().apply {
            action = "com.galritro.smartnav.dismiss"
        }

    override val neutralIntent: Intent?
        get() = null

    override val dismissIntent: Intent
        get() = Intent().apply {
            action = "com.galritro.smartnav.dismiss"
        }

    override val countdownFinishIntent: Intent?
        get() = null

    override val displayMessage: Intent
        get() = Intent().apply {
            action = "com.galritro.smartnav.notification"
            // The receiver gets a copy of this object rebuilt through CREATOR, not the same
            // instance.
            putExtra("com.galritro.notification.data", this@SmartNavNotification)
        }

    /**
     * Fields are passed by position in the same order as the constructor. The trailing column is
     * always an empty string.
     */
    override fun toEntity() =
            NotificationEntity(
                    this@SmartNavNotification.id,
                    this@SmartNavNotification.childId,
                    this@SmartNavNotification.packageName,
                    this@SmartNavNotification.title,
                    this@SmartNavNotification.header,
                    this@SmartNavNotification.messageBody,
                    this@SmartNavNotification.createdAt,
                    this@SmartNavNotification.type.name,
                    this@SmartNavNotification.autoDismissType.name,
                    this@SmartNavNotification.positiveButtonText,
                    this@SmartNavNotification.negativeButtonText,
                    this@SmartNavNotification.neutralButtonText,
                    ""
            )

    // Equality ignores id, childId and autoDismissType
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SmartNavNotification

        if (packageName != other.packageName) return false
        if (title != other.title) return false
        if (header != other.header) return false
        if (messageBody != other.messageBody) return false
        if (createdAt != other.createdAt) return false
        if (type != other.type) return false
        if (positiveButtonText != other.positiveButtonText) return false
        if (negativeButtonText != other.negativeButtonText) return false
        if (neutralButtonText != other.neutralButtonText) return false

        return true
    }

    /**
     * Combines the same nine fields that equals compares, each step multiplying by 31. For
     * example, two notifications that differ only in id are equal and get the same hash.
     */
    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + header.hashCode()
        result = 31 * result + messageBody.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + positiveButtonText.hashCode()
        result = 31 * result + negativeButtonText.hashCode()
        result = 31 * result + neutralButtonText.hashCode()
        return result
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Changing the order or count of these writes breaks createFromParcel, which reads
        // positionally.
        parcel.writeString(id)
        parcel.writeString(childId)
        parcel.writeString(packageName)
        parcel.writeString(title)
        parcel.writeString(header)
        parcel.writeString(messageBody)
        parcel.writeLong(createdAt)
        parcel.writeString(type.name)
        parcel.writeString(autoDismissType.name)
        parcel.writeString(positiveButtonText)
        parcel.writeString(negativeButtonText)
        parcel.writeString(neutralButtonText)
    }
}
