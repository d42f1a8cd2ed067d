/*
 * Holds one notification for the whole process, built lazily from a shared builder.
 * getNotificationForService makes sure the channel exists and returns the cached notification.
 * Because that call passes update as false, the icon and texts from the first build stay, and
 * later calls return the same object.
 */
package com.galritro.apac.common.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.galritro.apac.common.R
import com.galritro.apac.common.notification.createServiceNotificationChannel
import com.galritro.apac.common.notification.getServiceNotificationBuilder

object CommonNotification {

    const val NOTIFICATION_COMMON_NOTIFY = 15101;
    var notificationBuilder: NotificationCompat.Builder? = null
    private var ivuNotification: Notification? = null
    private var notficationPendingIntent: PendingIntent? = null

    /**
     * With update true and an existing builder, the builder is edited in place and rebuilt; the
     * pending intent is read only when the builder is first created.
     */
    private fun createOrUpdateNotification(context: Context, icon: Int, title: String, text: String, update: Boolean) {
        if (notificationBuilder == null) {
            notificationBuilder = getServiceNotificationBuilder(context, icon, title, text, notficationPendingIntent)
            ivuNotification = notificationBuilder!!.build()
        } else if (update) {
            notificationBuilder!!.setSmallIcon(icon)
            notificationBuilder!!.setContentTitle(title)
            notificationBuilder!!.setContentText(text)
            ivuNotification = notificationBuilder!!.build()
        }
    }

    fun getNotificationForService(context: Context?): Notification? {
        // A null context throws here through the non-null assertion.
        createServiceNotificationChannel(context!!)
        createOrUpdateNotification(context, R.drawable.icon_btn_vehicle, "Teletrac Navman Common", "Monitoring Logoff", false)
        return ivuNotification
    }
}
