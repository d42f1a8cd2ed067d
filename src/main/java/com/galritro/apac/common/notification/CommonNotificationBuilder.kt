/*
 * Sets up the app's two notification channels and hands out preset builders for them: a silent,
 * ongoing one for running services and a default-importance one for app events. On Android O and
 * later, each create...Channel function must run before a notification from the matching builder
 * is posted, because the builder names its channel only by id. On older versions the create
 * functions do nothing, and the builders' priority settings decide how prominent the notification
 * is. Both builders return an unbuilt NotificationCompat.Builder, so callers can add to it before
 * calling build().
 */
package com.galritro.apac.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

/**
 * Each id links a create...Channel call to its builder; the system keeps a registered channel's
 * settings under its id, so renaming one creates a fresh channel.
 */
const val SERVICE_CHANNEL_ID = "com.galritro.apac.notification.service.channel"
const val EVENT_CHANNEL_ID = "com.galritro.apac.notification.event.channel"
/**
 * Only the service builder sets this group; event notifications are not grouped.
 */
const val NOTIFICATION_GROUP_ID = "com.galritro.apac.notification.group"

fun createServiceNotificationChannel(context: Context) {
    // Notification channels exist only from API 26 (O); below that this function does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationChannel = NotificationChannel(SERVICE_CHANNEL_ID, "Running Services", NotificationManager.IMPORTANCE_LOW)
        notificationChannel.setSound(null, null)
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(false)
        notificationChannel.description = "Notification of running services"
        notificationChannel.setShowBadge(false)
        val notificationmanager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationmanager.createNotificationChannel(notificationChannel)
    }
}

fun getServiceNotificationBuilder(context: Context,
                                  iconRes: Int,
                                  title: String,
                                  text: String,
                                  notficationPendingIntent: PendingIntent?
): NotificationCompat.Builder {
    // Ongoing keeps the notification from being swiped away, VISIBILITY_SECRET hides it on a
    // secure lock screen, and a null pending intent makes tapping it do nothing.
    return NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
        .setSmallIcon(iconRes)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true)
        .setContentIntent(notficationPendingIntent)
        .setGroup(NOTIFICATION_GROUP_ID)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
        .setShowWhen(false)
        .setOngoing(true)
}

fun createEventNotificationChannel(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationChannel = NotificationChannel(EVENT_CHANNEL_ID, "App Events", NotificationManager.IMPORTANCE_DEFAULT)
        notificationChannel.description = "Events that occur in the app and needs to be notified to the user"
        val notificationmanager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationmanager.createNotificationChannel(notificationChannel)
    }
}

fun getEventNotificationBuilder(context: Context,
                                  iconRes: Int,
                                  title: String,
                                  text: String,
                                  notficationPendingIntent: PendingIntent?
): NotificationCompat.Builder {
    // PRIORITY_HIGH only matters below API 26; from O onward the channel's IMPORTANCE_DEFAULT
    // governs.
    return NotificationCompat.Builder(context, EVENT_CHANNEL_ID)
        .setSmallIcon(iconRes)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true)
        .setContentIntent(notficationPendingIntent)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
}
