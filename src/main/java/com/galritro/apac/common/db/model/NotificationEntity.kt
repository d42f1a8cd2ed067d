/*
 * Holds one row of the notifications table as flat text and number columns, and toData rebuilds
 * the typed Notification from it. The package name column picks which Notification subclass is
 * built. The type and auto-dismiss columns hold enum constant names. A JSON text column carries
 * extra settings that only the tracking and messaging branches read. Loading a row depends on its
 * stored enum names still existing, since an unknown name makes toData throw.
 */
package com.galritro.apac.common.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.galritro.apac.common.drivernotification.models.AutoDismissType
import com.galritro.apac.common.drivernotification.models.EWDNotification
import com.galritro.apac.common.drivernotification.models.EasyDocsNotification
import com.galritro.apac.common.drivernotification.models.GenericAlertNotification
import com.galritro.apac.common.drivernotification.models.GeofenceNotification
import com.galritro.apac.common.drivernotification.models.IAPNotification
import com.galritro.apac.common.drivernotification.models.MessagingNotification
import com.galritro.apac.common.drivernotification.models.Notification
import com.galritro.apac.common.drivernotification.models.NotificationType
import com.galritro.apac.common.drivernotification.models.SmartNavNotification
import com.galritro.apac.common.messaging.MessagingType
import org.json.JSONObject
import timber.log.Timber

/**
 * Room entity for the notifications table, keyed by id so two rows cannot share one; every
 * ColumnInfo name must match the table's columns, including auto_dismiss_type, or Room rejects the
 * schema when the database opens.
 */
@Entity(tableName = "notifications")
class NotificationEntity(

    @PrimaryKey()
    @ColumnInfo(name = "id")
    var id: String,

    @ColumnInfo(name = "child_id")
    var childId: String,

    @ColumnInfo(name = "package_name")
    var packageName: String,

    @ColumnInfo(name = "title")
    var title: String,

    @ColumnInfo(name = "header")
    var header: String,

    @ColumnInfo(name = "message_body")
    var messageBody: String,

    @ColumnInfo(name = "created_at")
    var createdAt: Long,

    @ColumnInfo(name = "type")
    var type: String,

    @ColumnInfo(name = "auto_dismiss_type")
    var autoDismissType: String,

    @ColumnInfo(name = "positive_button_text")
    var positiveButtonText: String,

    @ColumnInfo(name = "negative_button_text")
    var negativeButtonText: String,

    @ColumnInfo(name = "neutral_button_text")
    var neutralButtonText: String,

    @ColumnInfo(name = "additional_config") // Stores Json string
    var additionalConfig: String

) {

    /**
     * Builds a new Notification on each call; in every branch NotificationType.valueOf and
     * AutoDismissType.valueOf throw IllegalArgumentException unless the stored text is exactly a
     * constant's name.
     */
    fun toData(): Notification {
        // Exact, case-sensitive match on packageName; any value not listed, an empty one included,
        // falls through to the generic alert branch.
        return when (packageName) {
            "com.galritro.apac.smartnav3d" -> {
                // Arguments here are positional, so they bind to the constructor parameters purely
                // by order; additionalConfig is not passed, so any JSON stored for this package is
                // ignored, as in the other positional branches.
                SmartNavNotification(
                    id, childId, packageName, title, header, messageBody,
                    createdAt, NotificationType.valueOf(type), AutoDismissType.valueOf(autoDismissType),
                    positiveButtonText, negativeButtonText, neutralButtonText
                )
            }
            "com.galritro.apac.sentinel" -> {
                EWDNotification(
                    id, childId, packageName, title, header, messageBody,
                    createdAt, NotificationType.valueOf(type), AutoDismissType.valueOf(autoDismissType),
                    positiveButtonText, negativeButtonText, neutralButtonText
                )
            }
            "com.galritro.apac.tracking" -> {
                // Malformed or empty JSON makes the JSONObject constructor throw; the catch logs
                // it and swaps in an empty object so the geofence notification is still built.
                val jsonObject = try {
                    JSONObject(additionalConfig)
                } catch (e: Exception) {
                    Timber.e(e.message)
                    JSONObject()
                }
                // Each opt call yields a default when its key is missing: an empty string for
                // text, false for booleans and 0 for the interval. For example, additionalConfig
                // "abc" fails to parse, so documentRef is empty, navigate is false and interval is
                // 0.
                GeofenceNotification(
                    documentRef = jsonObject.optString("com.galritro.geofence.document.ref"),
                    pretripRef = jsonObject.optString("com.galritro.geofence.pretrip.ref"),
                    lat = jsonObject.optString("com.galritro.geofence.lat"),
                    lng = jsonObject.optString("com.galritro.geofence.lng"),
                    navigate = jsonObject.optBoolean("com.galritro.geofence.navigate"),
                    requiresAck = jsonObject.optBoolean("com.galritro.geofence.requires.ack"),
                    onlyOnIgnition = jsonObject.optBoolean("com.galritro.geofence.only.on.ignition"),
                    interval = jsonObject.optInt("com.galritro.geofence.interval"),
                    extraData = jsonObject.optString("com.galritro.geofence.extra.data"),

                    id = id,
                    childId = childId,
                    packageName = packageName,
                    title = title,
                    header = header,
                    messageBody = messageBody,
                    createdAt = createdAt,
                    notificationType = NotificationType.valueOf(type),
                    autoDismissType = AutoDismissType.valueOf(autoDismissType),
                    positiveButtonText = positiveButtonText,
                    negativeButtonText = negativeButtonText,
                    neutralButtonText = neutralButtonText
                )
            }
            "com.galritro.apac.messaging" -> {
                // additionalConfig is decoded as a JSON string value, so the stored text must be
                // quoted JSON; Gson returns null for empty input or a literal null.
                val messageType = Gson().fromJson(additionalConfig, String::class.java)
                // A null decode falls back to MessagingType.NORMAL, so rows stored without a
                // messaging type still load.
                val messageType2 = messageType ?: MessagingType.NORMAL
                MessagingNotification(
                    messagingType = messageType2,
                    id = id, childId = childId, packageName = packageName, title = title, header = header,
                    messageBody = messageBody, createdAt = createdAt, notificationType = NotificationType.valueOf(type),
                    autoDismissType = AutoDismissType.valueOf(autoDismissType),
                    positiveButtonText = positiveButtonText, negativeButtonText = negativeButtonText,
                    neutralButtonText = neutralButtonText
                )
            }
            "com.galritro.apac.iap" -> {
                IAPNotification(
                    id, childId, packageName, title, header, messageBody,
                    createdAt, NotificationType.valueOf(type), AutoDismissType.valueOf(autoDismissType),
                    positiveButtonText, negativeButtonText, neutralButtonText
                )
            }
            "com.galritro.apac.easydocs" -> {
                EasyDocsNotification(
                    id, childId, packageName, title, header, messageBody,
                    createdAt, NotificationType.valueOf(type), AutoDismissType.valueOf(autoDismissType),
                    positiveButtonText, negativeButtonText, neutralButtonText
                )
            }
            else -> {
                // Catches every package not matched above and, like the other positional branches,
                // ignores additionalConfig.
                GenericAlertNotification(
                    id, childId, packageName, title, header, messageBody,
                    createdAt, NotificationType.valueOf(type), AutoDismissType.valueOf(autoDismissType),
                    positiveButtonText, negativeButtonText, neutralButtonText
                )
            }
        }
    }
}
