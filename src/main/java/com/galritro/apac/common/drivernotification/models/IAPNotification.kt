/*
 * Carries an IAP alert, either as a Parcelable inside displayMessage or as a database row. Unlike
 * the geofence and messaging notifications, its intents carry no extras, so the receiver learns
 * only the action. Its stored row has an empty additional_config. Parcelling works by position
 * throughout: writeToParcel follows the constructor's parameter order, and createFromParcel passes
 * values back positionally.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.galritro.apac.common.db.model.NotificationEntity
import com.galritro.apac.common.settings.Constants
import java.util.UUID
import org.joda.time.DateTime

/**
 * A notification from the IAP app, com.galritro.apac.iap. The positive button declares, the negative
 * button dismisses, as does closing the dialog.
 */
data class IAPNotification(
        override val id: String = UUID.randomUUID().toString(),
        override val childId: String = "",
        override val packageName: String,
        override val title: String,
        override val header: String,
        override val messageBody: String,
        override val createdAt: Long = DateTime.now().millis,
        override val type: NotificationType = NotificationType.NEGATIVE,
        override val autoDismissType: AutoDismissType = AutoDismissType.AUTO_DISMISS,
        override val positiveButtonText: String = "",
        override val negativeButtonText: String,
        override val neutralButtonText: String = ""
) : Notification, Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    companion object CREATOR : Parcelable.Creator<IAPNotification> {
        override fun createFromParcel(parcel: Parcel): IAPNotification {
            // The arguments are positional and most are Strings. If the constructor parameters are
            // reordered, this still compiles but silently swaps fields, for example title and
            // header.
            return IAPNotification(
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

        override fun newArray(size: Int): Array<IAPNotification?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The intent is never null, so the declare button is always shown, even when
     * positiveButtonText is empty.
     */
    override val positiveIntent: Intent
        get() = Intent(Constants.ACTION_IAP_NOTIFICATION_DECLARE)

    /**
     * negativeIntent and dismissIntent share one action, so pressing negative and closing the
     * dialog look the same to the receiver.
     */
    override val negativeIntent: Intent
        get() = Intent(Constants.ACTION_IAP_NOTIFICATION_DISMISS)

    /**
     * With no neutral intent there is no neutral button, whatever neutralButtonText holds.
     */
    override val neutralIntent: Intent?
        get() = null

    override val dismissIntent: Intent
        get() = Intent(Constants.ACTION_IAP_NOTIFICATION_DISMISS)

    override val countdownFinishIntent: Intent?
        get() = null

    override val displayMessage: Intent
        get() = Intent().apply {
            action = Constants.ACTION_IAP_NOTIFICATION
            putExtra(Constants.EXTRA_NOTIFICATION_DATA, this@IAPNotification)
        }

    /**
     * The empty string as additional_config means there are no extra fields to restore from the
     * row.
     */
    override fun toEntity() =
            NotificationEntity(
                    id, childId, packageName, title, header, messageBody, createdAt,
                    type.name, autoDismissType.name,
                    positiveButtonText, negativeButtonText, neutralButtonText,
                    ""
            )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must stay the constructor's parameter order, because createFromParcel reads
     * positionally into it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(childId)
        parcel.writeString(packageName)
        parcel.writeString(title)
        parcel.writeString(header)
        parcel.writeString(messageBody)
        parcel.writeLong(createdAt)
        // type is stored by enum name and read back with valueOf, so a renamed constant makes old
        // parcels throw.
        parcel.writeString(type.name)
        parcel.writeString(autoDismissType.name)
        parcel.writeString(positiveButtonText)
        parcel.writeString(negativeButtonText)
        parcel.writeString(neutralButtonText)
    }
}
