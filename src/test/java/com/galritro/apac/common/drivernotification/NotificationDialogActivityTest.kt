/*
 * Shows NotificationDialogActivity for each notification type and checks its title, header, body,
 * and which of its three buttons show with what text. Clicking the first shown button must
 * broadcast that type's action and finish the activity. Shell broadcasts sent while a dialog is up
 * are stored in the notification table, and the stored list is compared with the cases at the end.
 * A second test lets an EWD dialog run out its timer.
 */
package com.galritro.apac.common.drivernotification

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.galritro.apac.common.R
import com.galritro.apac.common.db.CommonDatabase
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
import com.galritro.apac.common.settings.Constants
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NotificationDialogActivityTest {

    /**
     * The application Robolectric built for this test; broadcasts are read from its shadow.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Robolectric plays only the media it is told of: the alert the dialog sounds.
     */
    @Before
    fun alertSound() {
        // MediaInfo gives the alert a length of 500 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${context.packageName}/${R.raw.alert}"), ShadowMediaPlayer.MediaInfo(500, 0))
    }

    @After
    fun closeDatabase() {
        // Drops the shared database so the next test starts with an empty notification table.
        CommonDatabase.get(context).close()
        CommonDatabase.destroyInstance()
    }

    /**
     * Builds the dialog from the intent newIntent makes, passing the notification's display action
     * when it has one. setup then takes the activity through to resumed, so its views are filled
     * before the asserts.
     */
    private fun show(notification: Notification) =
        Robolectric.buildActivity(
            NotificationDialogActivity::class.java,
            NotificationDialogActivity.newIntent(context, notification.displayMessage?.action, notification)
        ).setup().get()

    /**
     * Actions of every broadcast the application has sent since the last clear, oldest first.
     */
    private fun broadcastActions() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.map { it.action }

    @Test
    fun eachTypeShowsItsTextAndButtonsAButtonGivesItsResultAndTheShellStoresIt() {
        // Each notification with its left, middle and right button (null: not shown) and the
        // action of the first shown one.
        val cases = listOf(
            Triple(GenericAlertNotification(packageName = "com.galritro.apac.smartjobs", title = "Job", header = "Run 7", messageBody = "New job", positiveButtonText = "Accept", negativeButtonText = "Cancel"),
                listOf("Accept", null, "Cancel"), "com.galritro.apac.smartjobscom.galritro.generic.alert.accept"),
            Triple(SmartNavNotification(packageName = "com.galritro.apac.smartnav3d", title = "Nav", header = "Route", messageBody = "Turn left", autoDismissType = AutoDismissType.NO_LIST, negativeButtonText = "Close"),
                listOf(null, null, "Close"), Constants.ACTION_SMARTNAV_NOTIFICATION_DISMISS),
            Triple(EWDNotification(packageName = "com.galritro.apac.sentinel", title = "EWD", header = "Break", messageBody = "Rest due", autoDismissType = AutoDismissType.NEVER, negativeButtonText = "OK"),
                listOf(null, null, "OK"), Constants.ACTION_EWD_NOTIFICATION_DISMISS),
            Triple(IAPNotification(packageName = "com.galritro.apac.iap", title = "IAP", header = "Mass", messageBody = "Declare mass", type = NotificationType.NEUTRAL, positiveButtonText = "Declare", negativeButtonText = "Later"),
                listOf("Declare", null, "Later"), Constants.ACTION_IAP_NOTIFICATION_DECLARE),
            Triple(EasyDocsNotification(childId = "doc-4", packageName = "com.galritro.apac.easydocs", title = "Docs", header = "Induction", messageBody = "Read it", type = NotificationType.POSITIVE, positiveButtonText = "Read", negativeButtonText = "Cancel"),
                listOf("Read", null, "Cancel"), Constants.ACTION_EASY_DOCS_NOTIFICATION_ACKNOWLEDGE),
            Triple(GeofenceNotification(documentRef = "doc-9", pretripRef = "chk-2", lat = "-33.9", lng = "151.2", requiresAck = true, interval = 30, childId = "fence-3", packageName = "com.galritro.apac.tracking", title = "Depot", header = "Entered", messageBody = "Slow down", autoDismissType = AutoDismissType.AUTO_DISMISS_POPUP, positiveButtonText = "Ack", negativeButtonText = "Close"),
                listOf("Ack", null, "Close"), Constants.ACTION_GEOFENCE_NOTIFICATION_ACKNOWLEDGE),
            Triple(MessagingNotification(messagingType = MessagingType.NEED_ACK, childId = "msg-5", packageName = "com.galritro.apac.messaging", title = "Message", header = "Dispatch", messageBody = "Call base", positiveButtonText = "Acknowledge", negativeButtonText = "Close", neutralButtonText = "Reply"),
                listOf("Acknowledge", "Reply", "Close"), Constants.ACTION_MESSAGING_NOTIFICATION_ACKNOWLEDGE)
        )
        // One DAO serves the whole loop, so stored notifications pile up across cases and are all
        // checked together at the end.
        val dao = CommonDatabase.get(context).notificationDao()

        // result is the action expected as the first broadcast after the click.
        for ((notification, buttons, result) in cases) {
            // Clears what the previous case sent, so only this dialog's shell broadcasts are
            // stored.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents()
            val activity = show(notification)
            assertEquals(notification.title, activity.findViewById<TextView>(R.id.notification_title).text)
            assertEquals(notification.header, activity.findViewById<TextView>(R.id.notification_header).text)
            assertEquals(notification.messageBody, activity.findViewById<TextView>(R.id.notification_body).text)
            val shown = listOf(R.id.left_btn, R.id.middle_btn, R.id.right_btn).map { activity.findViewById<Button>(it) }
            // A button that is not visible counts as null, so the list lines up with the case's
            // left, middle and right pattern.
            assertEquals(buttons, shown.map { if (it.visibility == View.VISIBLE) it.text.toString() else null })

            // As the shell does with the notifications it lists
            shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
                .filter { it.action == Constants.ACTION_SHELL_NOTIFICATION }
                .forEach { dao.insert(it.getParcelableExtra<Notification>(Constants.EXTRA_NOTIFICATION_DATA)!!.toEntity()) }

            // Cleared again so that first() below is the click's broadcast, not one sent while the
            // dialog was shown. For the generic alert, clicking "Accept" sends its package name
            // followed by the generic accept suffix.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents()
            // In these cases this is the left button when a positive text is given and otherwise
            // the right: "Accept" in the first case, "Close" in the SmartNav one.
            shown.first { it.visibility == View.VISIBLE }.performClick()
            assertEquals(result, broadcastActions().first())
            assertTrue(activity.isFinishing)
            // Runs the work the click and finish posted before the next dialog is built.
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Every type but the one that is kept off the list, read back as it was
        val stored = dao.getNotificationListSync().map { it.toData() }
        // Compared as sets, so order does not matter. Each stored entity is turned back with
        // toData and must equal the notification shown, so the trip through toEntity keeps every
        // field. The SmartNav case, marked NO_LIST, is not among them.
        assertEquals(cases.map { it.first }.filter { it.autoDismissType != AutoDismissType.NO_LIST }.toSet(), stored.toSet())
    }

    @Test
    fun anAutoDismissNotificationClosesByItself() {
        // No autoDismissType is given here, unlike the NEVER in the first test, and the dialog
        // still closes on its own.
        val activity = show(EWDNotification(packageName = "com.galritro.apac.sentinel", title = "EWD", header = "Break", messageBody = "Rest due", negativeButtonText = "OK"))

        // idleFor advances the looper clock. At 14 s the dialog is still open and one more second
        // closes it, so it closes after 14 s and no later than 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
        // Timing out sends the same dismiss action that the OK button sends in the first test.
        assertTrue(broadcastActions().contains(Constants.ACTION_EWD_NOTIFICATION_DISMISS))
    }
}
