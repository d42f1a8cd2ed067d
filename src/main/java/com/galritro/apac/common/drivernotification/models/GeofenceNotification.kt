/*
 * Carries a geofence alert in two forms: as a Parcelable inside the displayMessage intent, and as
 * a database row built by toEntity. A parcel survives the round trip only while writeToParcel and
 * CREATOR.createFromParcel read and write the same fields in the same order, so a new field must
 * go into both at the same position. Every button and dismiss intent sends childId, not id, under
 * EXTRA_GEOFENCE_NOTIFICATION_ID. The two enums travel by name, so renaming a constant breaks
 * parcels written before the rename.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.galritro.apac.common.db.model.NotificationEntity
import com.galritro.apac.common.settings.Constants
import java.util.UUID
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * A geofence notification from the tracking app, com.galritro.apac.tracking. Besides the common
 * fields it carries the document and pre-trip checklist to open, the position to navigate to and
 * whether the driver must acknowledge it. The geofence fields are stored as JSON in
 * additional_config, under the keys NotificationEntity.toData reads.
 */
data class GeofenceNotification(
        val documentRef: String = "",
        val pretripRef: String = "",
        val lat: String = "",
        val lng: String = "",
        val navigate: Boolean = false,
        val requiresAck: Boolean = false,
        val onlyOnIgnition: Boolean = false,
        val interval: Int = 0,
        val extraData: String = "",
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
    companion object CREATOR : Parcelable.Creator<GeofenceNotification> {
        /**
         * Each string is read with !!, so a null string in the parcel throws NullPointerException.
         * writeToParcel never writes null, because every string field is non-null. A flag reads
         * true for any non-zero int. NotificationType.valueOf and AutoDismissType.valueOf throw
         * IllegalArgumentException on a name they don't know.
         */
        override fun createFromParcel(parcel: Parcel): GeofenceNotification {
            return GeofenceNotification(
                    documentRef = parcel.readString()!!,
                    pretripRef = parcel.readString()!!,
                    lat = parcel.readString()!!,
                    lng = parcel.readString()!!,
                    navigate = parcel.readInt() != 0,
                    requiresAck = parcel.readInt() != 0,
                    onlyOnIgnition = parcel.readInt() != 0,
                    interval = parcel.readInt(),
                    extraData = parcel.readString()!!,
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

        override fun newArray(size: Int): Array<GeofenceNotification?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * writeToParcel writes notificationType while toEntity writes type.name. Both come from the
     * same value, so a parcelled notification and a stored one agree.
     */
    override val type: NotificationType
        get() = notificationType

    /**
     * The acknowledge button is there only when the geofence asks for an acknowledgement.
     */
    override val positiveIntent: Intent?
        get() = if (requiresAck) Intent(Constants.ACTION_GEOFENCE_NOTIFICATION_ACKNOWLEDGE).apply {
            // Only childId is sent with the acknowledgement, so the receiver has to find the
            // geofence from that id alone.
            putExtra(Constants.EXTRA_GEOFENCE_NOTIFICATION_ID, childId)
        } else null

    /**
     * negativeIntent and dismissIntent build the same action and extra, so a receiver can't tell a
     * pressed negative button from a closed dialog.
     */
    override val negativeIntent: Intent
        get() = Intent(Constants.ACTION_GEOFENCE_NOTIFICATION_DISMISS).apply {
            putExtra(Constants.EXTRA_GEOFENCE_NOTIFICATION_ID, childId)
        }

    /**
     * With a null intent the neutral button is never shown, even when neutralButtonText is set.
     */
    override val neutralIntent: Intent?
        get() = null

    override val dismissIntent: Intent
        get() = Intent(Constants.ACTION_GEOFENCE_NOTIFICATION_DISMISS).apply {
            putExtra(Constants.EXTRA_GEOFENCE_NOTIFICATION_ID, childId)
        }

    /**
     * Without an intent here, nothing is broadcast when an auto-dismiss countdown ends.
     */
    override val countdownFinishIntent: Intent?
        get() = null

    override val displayMessage: Intent
        get() = Intent().apply {
            action = Constants.ACTION_GEOFENCE_NOTIFICATION
            // The notification goes in as a Parcelable extra, which runs writeToParcel, and the
            // receiver rebuilds it through CREATOR.
            putExtra(Constants.EXTRA_NOTIFICATION_DATA, this@GeofenceNotification)
        }

    /**
     * The nine geofence fields are packed into one JSON object, kept as additional_config. Strings
     * stay JSON strings, the flags become JSON booleans and interval a JSON number. For example,
     * navigate true with interval 30 stores true and 30 rather than "1" and "30".
     */
    override fun toEntity(): NotificationEntity {
        val config = JSONObject()
                .put(Constants.EXTRA_GEOFENCE_NOTIFICATION_DOCUMENT_REF, documentRef)
                .put(Constants.EXTRA_GEOFENCE_NOTIFICATION_PRETRIP_REF, pretripRef)
                .put(Constants.EXTRA_GEOFENCE_NOTIFICATION_LAT, lat)
                .put(Constants.EXTRA_GEOFENCE_NOTIFICATION_LNG, lng)
                .put(Constants.EXTRA_GEOFENCE_NOTIFICATION_NAVIGATE, navigate)
                .put(Constants.EXTRA_GEOFENCE_NOTIFICATION_REQUIRES_ACK, requiresAck)
                .put(Constants.EXTRA_GEOFENCE_NOTIFICATION_ONLY_ON_IGNITION, onlyOnIgnition)
                .put(Constants.EXTRA_GEOFENCE_NOTIFICATION_INTERVAL, interval)
                .put(Constants.EXTRA_GEOFENCE_NOTIFICATION_EXTRA_DATA, extraData)
        // The arguments are positional, so they must follow NotificationEntity's parameter order.
        // Types and dismiss types are stored by their enum name.
        return NotificationEntity(
                id, childId, packageName, title, header, messageBody, createdAt,
                type.name, autoDismissType.name,
                positiveButtonText, negativeButtonText, neutralButtonText,
                config.toString()
        )
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here is the read order in createFromParcel. Moving any line shifts every field
     * read after it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(documentRef)
        parcel.writeString(pretripRef)
        parcel.writeString(lat)
        parcel.writeString(lng)
        // Flags go out as 1 or 0 because there is no boolean write call here. createFromParcel
        // reads them back with != 0.
        parcel.writeInt(if (navigate) 1 else 0)
        parcel.writeInt(if (requiresAck) 1 else 0)
        parcel.writeInt(if (onlyOnIgnition) 1 else 0)
        parcel.writeInt(interval)
        parcel.writeString(extraData)
        parcel.writeString(id)
        parcel.writeString(childId)
        parcel.writeString(packageName)
        parcel.writeString(title)
        parcel.writeString(header)
        parcel.writeString(messageBody)
        parcel.writeLong(createdAt)
        // Names are written, not ordinals, so reordering enum constants doesn't break parcels, but
        // renaming them does.
        parcel.writeString(notificationType.name)
        parcel.writeString(autoDismissType.name)
        parcel.writeString(positiveButtonText)
        parcel.writeString(negativeButtonText)
        parcel.writeString(neutralButtonText)
    }
}
