/*
 * Holds the text, button labels and metadata of one generic alert, and builds the intents that
 * show it and report which button was pressed. It is Parcelable, so displayMessage can put the
 * whole object into an intent extra, and the receiver rebuilds it through Creator. toEntity turns
 * it into a NotificationEntity for storage. writeToParcel and createFromParcel must handle the
 * same fields in the same order, because fields are read back by position.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.galritro.apac.common.db.model.NotificationEntity
import java.util.UUID
import org.joda.time.DateTime

/**
 * When no values are given, id is a new random UUID, createdAt is the current time in epoch
 * milliseconds, and the alert is a negative one that dismisses itself.
 */
data class GenericAlertNotification(
    override val id: String = UUID.randomUUID().toString(),
    override val childId: String = "",
    override val packageName: String,
    override val title: String,
    override val header: String,
    override val messageBody: String,
    override val createdAt: Long = DateTime.now().millis,
    override val type: NotificationType = NotificationType.NEGATIVE,
    override val autoDismissType: AutoDismissType = AutoDismissType.AUTO_DISMISS,
    override val positiveButtonText: String,
    override val negativeButtonText: String,
    override val neutralButtonText: String = ""
) : Notification, Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<GenericAlertNotification> = Creator()
    }

    class Creator : Parcelable.Creator<GenericAlertNotification> {
        override fun createFromParcel(parcel: Parcel): GenericAlertNotification {
            // Reads values in the exact order writeToParcel wrote them and passes them by
            // position, so the order of the constructor parameters matters too. A null string
            // fails the !! check, and an unknown enum name makes valueOf throw
            // IllegalArgumentException.
            return GenericAlertNotification(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                NotificationType.valueOf(parcel.readString()!!),
                AutoDismissType.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        /**
         * Returns an array of nulls with the requested length, which the Parcelable.Creator
         * contract allows.
         */
        override fun newArray(size: Int): Array<GenericAlertNotification?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The action is packageName with the suffix joined directly after it, with no separator added.
     * The extra holds childId, not id.
     */
    override val positiveIntent: Intent get() {
        return Intent().apply {
            action = packageName + "com.galritro.generic.alert.accept"
            putExtra("com.galritro.user.force.logged.off.message.id", childId)
        }
    }

    /**
     * Uses the same extra key as positiveIntent, so a receiver can tell accept from cancel only by
     * the action.
     */
    override val negativeIntent: Intent get() {
        return Intent().apply {
            action = packageName + "com.galritro.generic.alert.cancel"
            putExtra("com.galritro.user.force.logged.off.message.id", childId)
        }
    }

    /**
     * Always null, so this alert gives no intent for a neutral button.
     */
    override val neutralIntent: Intent? get() {
        return null
    }

    /**
     * The dismiss intent and the countdown intent below carry no extras, only an action prefixed
     * with the package name.
     */
    override val dismissIntent: Intent get() {
        return Intent().apply {
            action = packageName + "com.galritro.notification.dialog.dismiss"
        }
    }

    override val countdownFinishIntent: Intent get() {
        return Intent().apply {
            action = packageName + "com.galritro.notification.dialog.countdown.finish"
        }
    }

    /**
     * Unlike the other actions, this one has no packageName prefix. The extra is the notification
     * itself, written through writeToParcel.
     */
    override val displayMessage: Intent get() {
        return Intent().apply {
            action = "com.galritro.generic.alert.notification"
            putExtra("com.galritro.notification.data", this@GenericAlertNotification)
        }
    }

    /**
     * Enums are stored by name, and additionalConfig is always empty for this type.
     */
    override fun toEntity(): NotificationEntity {
        return NotificationEntity(
            id = id,
            childId = childId,
            packageName = packageName,
            title = title,
            header = header,
            messageBody = messageBody,
            createdAt = createdAt,
            type = type.name,
            autoDismissType = autoDismissType.name,
            positiveButtonText = positiveButtonText,
            negativeButtonText = negativeButtonText,
            neutralButtonText = neutralButtonText,
            additionalConfig = ""
        )
    }

    // id, childId and autoDismissType are left out of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GenericAlertNotification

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
     * Hashes the same nine fields that equals compares, so equal alerts always get equal hashes.
     * Each step multiplies the running result by 31 and adds the next field's hash.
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
     * Returns 0 because the parcel holds only strings and a long, and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Enums are written by name, and createdAt is the only long, written seventh. Adding a field
     * here means adding a matching read at the same position in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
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
