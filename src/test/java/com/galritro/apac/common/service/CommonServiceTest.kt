/*
 * Checks that the boot-completed broadcast starts CommonService and puts it in the foreground. The
 * broadcast must produce a start intent with the START action that resolves to CommonService.
 * Running that intent through create and startCommand must post the common notification in the
 * service channel, with the text "Monitoring Logoff".
 */
package com.galritro.apac.common.service

import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.galritro.apac.common.notification.SERVICE_CHANNEL_ID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bootStartsCommonServiceInTheForegroundWithItsNotification() {
        // Delivered to the receivers the manifest declares for it
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling delivers the broadcast to its receivers on the main looper.
        shadowOf(Looper.getMainLooper()).idle()

        val start = shadowOf(app).nextStartedService
        assertEquals("com.galritro.apac.common.service.START", start.action)
        // Resolving through the package manager checks that the manifest routes the START action
        // to CommonService.
        assertEquals(CommonService::class.java.name, app.packageManager.resolveService(start, 0)?.serviceInfo?.name)

        // The service is built from the recorded intent and started with flags 0 and start id 1,
        // which is the point where it goes to the foreground.
        val service = Robolectric.buildService(CommonService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        // The notification id must be the common notification's constant.
        assertEquals(CommonNotification.NOTIFICATION_COMMON_NOTIFY, shadowOf(service).lastForegroundNotificationId)
        assertEquals(SERVICE_CHANNEL_ID, notification.channelId)
        assertEquals("Monitoring Logoff", notification.extras.getString(Notification.EXTRA_TEXT))
    }
}
