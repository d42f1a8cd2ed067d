/*
 * Shows a driver notification as a dialog-style activity, filled from the Parcelable Notification
 * in its launch Intent: icon, texts, a colour scheme chosen by type, up to three action buttons
 * and, for geofence notifications, extra shortcut buttons. On creation it can speak the message,
 * play an alert tone and register for removal broadcasts. On a first launch it can also start an
 * auto-dismiss countdown and ask the shell to list the notification. While resumed, a wake lock
 * keeps the screen on, and shared attributes can close the dialog on a forced logoff. Every close
 * path goes through finish.
 */
package com.galritro.apac.common.drivernotification

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.device.getAppIcon
import com.galritro.apac.common.drivernotification.models.AutoDismissType
import com.galritro.apac.common.drivernotification.models.EWDNotification
import com.galritro.apac.common.drivernotification.models.GeofenceNotification
import com.galritro.apac.common.drivernotification.models.MessagingNotification
import com.galritro.apac.common.drivernotification.models.Notification
import com.galritro.apac.common.drivernotification.models.NotificationType
import com.galritro.apac.common.drivernotification.models.SmartNavNotification
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.messaging.getRouteToMessageBody
import com.galritro.apac.common.ui.dptoPx
import com.galritro.apac.common.ui.showToast

import org.json.JSONObject

import timber.log.Timber

class NotificationDialogActivity : androidx.appcompat.app.AppCompatActivity(R.layout.driver_notification) {

    /**
     * Built at construction time with this activity as context; it provides the text-to-speech and
     * installed-app checks used below.
     */
    private val utils = Utils(this)
    /**
     * Set once in onCreate from the launch extra before any init method runs; every other method
     * reads it, so it must be assigned first.
     */
    private lateinit var notification: Notification
    /**
     * Assigned only when autoDismissNotification gets a timer above -1, hence the isInitialized
     * check in finish.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Created in onCreate, acquired in onResume and released in onPause, so it is held only while
     * the dialog is in the foreground.
     */
    lateinit var wl: PowerManager.WakeLock
    /**
     * Created only when the sound extra is true and nothing throws first; onDestroy checks
     * isInitialized before releasing it.
     */
    private lateinit var alertPlayer: MediaPlayer

    companion object {

        /**
         * The extra keys written here are the ones onCreate and onResume read back, so renaming a
         * key in one place means renaming it in the other. isMultiTask is not stored as an extra;
         * it only chooses the task flags. The default dismissTimer of -1 means no countdown unless
         * onCreate overrides it by notification kind.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            action: String?,
            notification: Notification,
            textToSpeech: String = "",
            readMessage: Boolean = true,
            hasSound: Boolean = true,
            isMultiTask: Boolean = true,
            isNewInit: Boolean = true,
            dismissTimer: Long = -1,
            isForceLogoff: Boolean = false
        ): Intent {
            val intent = Intent(context, NotificationDialogActivity::class.java)
            intent.action = action
            intent.putExtra("com.galritro.notification.data", notification)
            intent.putExtra("galritro.notification.text.to.speech", textToSpeech)
            intent.putExtra("galritro.notification.read.message", readMessage)
            intent.putExtra("galritro.notification.has.sound", hasSound)
            intent.putExtra("galritro.notification.is.new.init", isNewInit)
            intent.putExtra("galritro.notification.dismiss.timer", dismissTimer)
            intent.putExtra("galritro.notification.is.force.logoff", isForceLogoff)

            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )

            // With isMultiTask each call can open another dialog instance in its own task;
            // otherwise CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top of its
            // task instead of stacking a new one.
            if (isMultiTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            } else {
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }

            return intent
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing notification extra throws rather than showing an empty dialog, since every
        // init step below dereferences notification.
        if (intent.hasExtra("com.galritro.notification.data")) {
            notification = intent.getParcelableExtra("com.galritro.notification.data")!!
        } else {
            throw IllegalStateException("Needs data")
        }
        // Touches outside the dialog don't close it, so it ends only through a button, the
        // countdown, a removal broadcast or a forced logoff.
        setFinishOnTouchOutside(false)
        title = ""
        // Content and style need notification already set. revalidateUI runs after the buttons so
        // its body sizing sees the final visibility of the extra button row.
        initContent()
        initStyle()
        initMainButtons()
        revalidateUI()
        if (intent.getBooleanExtra("galritro.notification.read.message", true)) {
            val ttsText = intent.getStringExtra("galritro.notification.text.to.speech")
            // A null text, meaning the extra is absent, leaves any current speech alone. A
            // non-null text first stops current speech, and an empty string, the newIntent
            // default, only stops it without speaking.
            if (ttsText != null) {
                utils.closeTextToSpeech()
                if (ttsText.isNotEmpty()) {
                    utils.requestTextToSpeech(ttsText)
                }
            }
        }
        if (intent.getBooleanExtra("galritro.notification.has.sound", true)) {
            // Only IllegalStateException from the volume change or the player is caught and
            // logged; the dialog then shows without the tone.
            try {
                val audioManager: AudioManager = getSystemService(
                    AUDIO_SERVICE
                ) as AudioManager
                // Scales the music stream to the ringer's relative level, multiplying before
                // dividing so integer division keeps precision. Example: music max 15 and ring 5
                // of 7 give 15 * 5 / 7 = 10. A ringer at 0 sets music to 0, so the tone plays at
                // zero volume.
                audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            * audioManager.getStreamVolume(AudioManager.STREAM_RING)
                            / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0
                )
                alertPlayer = MediaPlayer.create(this, R.raw.alert)
                alertPlayer.start()
            } catch (e: IllegalStateException) {
                Timber.d("Singposted alert not fired as the device is silent.")
                e.printStackTrace()
            }

        }

        val powerManager: PowerManager =
            getSystemService(POWER_SERVICE) as PowerManager
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, not just keep it on;
        // the lock is only created here and acquired in onResume.
        wl = powerManager.newWakeLock(
            PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
            "Galritro:Driver_Notification"
        )

        // Lets another component close this dialog by broadcasting the notification it shows;
        // onDestroy unregisters the receiver.
        val filter = IntentFilter()
        filter.addAction("com.galritro.shell.remove.notification")
        registerReceiver(notificationsReceiver, filter)

        var autoDismissTimer =
            intent.getLongExtra("galritro.notification.dismiss.timer", -1)
        // Only a first launch sets up the countdown and the shell list entry. A launch with
        // isNewInit false shows the dialog with neither, and the passed dismissTimer then goes
        // unused.
        if (intent.getBooleanExtra("galritro.notification.is.new.init", true)) {
            // The notification kind overrides the passed timer. Messaging that needs no
            // acknowledgement and navigation notices close after 5000 ms, geofence and EWD ones
            // after 15000 ms, and anything else keeps the extra, -1 by default.
            autoDismissTimer = when {
                notification is MessagingNotification && (notification as MessagingNotification).messagingType != MessagingType.NEED_ACK -> 5000
                notification is SmartNavNotification -> 5000
                notification is GeofenceNotification -> 15000
                notification is EWDNotification -> 15000
                else -> autoDismissTimer
            }

            // AUTO_DISMISS counts down and gives the shell the same delay for removing its list
            // entry. AUTO_DISMISS_POPUP counts down but keeps the entry (-1). NEVER only lists it,
            // and NO_LIST does neither. A timer of -1 means no countdown even under AUTO_DISMISS.
            when (notification.autoDismissType) {
                AutoDismissType.AUTO_DISMISS -> {
                    autoDismissNotification(autoDismissTimer)
                    addNotificationToList(autoDismissTimer)
                }
                AutoDismissType.AUTO_DISMISS_POPUP -> {
                    autoDismissNotification(autoDismissTimer)
                    addNotificationToList(-1)
                }
                AutoDismissType.NEVER -> {
                    addNotificationToList(-1)
                }
                AutoDismissType.NO_LIST -> {
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reacquires the wake lock on every resume, pairing with the release in onPause.
        turnScreenON()
        // Checked on each resume. If any object in the forcelogoff array maps this notification's
        // childId to "done" in any letter case, the dialog closes. Example:
        // {"forcelogoff":[{"c1":"DONE"}]} with childId c1 finishes. Malformed JSON is ignored and
        // the dialog stays open.
        if (intent.getBooleanExtra("galritro.notification.is.force.logoff", false)) {
            val root = TNUserManager.getSharedJsonAttributes(this)
            if (root.isNotEmpty()) {
                try {
                    val attributesJson =
                        JSONObject(root)

                    val forceLogoffs = attributesJson.optJSONArray("forcelogoff")
                    if (forceLogoffs != null) {
                        for (i in 0 until forceLogoffs.length()) {
                            val jsonObject = forceLogoffs.optJSONObject(i)
                            val logoff = jsonObject.optString(notification.childId)
                            if (logoff.equals("done", true)) {
                                finish()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
    }

    override fun onPause() {
        releaseScreenON()
        super.onPause()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; text-to-speech is stopped so speech does not
        // outlive the dialog.
        unregisterReceiver(notificationsReceiver)
        utils.closeTextToSpeech()
        if (::alertPlayer.isInitialized) {
            alertPlayer.release()
        }
        super.onDestroy()
    }

    /**
     * Broadcasts the notification to the shell with an auto-removal delay in ms; -1 is passed when
     * the list entry should stay.
     */
    private fun addNotificationToList(delay: Long) {
        val intent = Intent()
        intent.action = "com.galritro.shell.notification"
        intent.putExtra("com.galritro.notification.data", notification)
        intent.putExtra("com.galritro.shell.auto.remove.notification.delay", delay)
        sendBroadcast(intent)
    }


    private fun autoDismissNotification(dismissTimer: Long) {
        // Any value above -1 starts the timer, so 0 closes the dialog at once and -1 means no
        // countdown. The 1000 ms interval makes onTick fire about once per second.
        if (dismissTimer > -1) {
            countDownTimer = object : CountDownTimer(dismissTimer, 1000) {

                // The countdown-finish intent goes out before finish, which then also sends the
                // dismiss intent, so a timed-out notification produces both broadcasts in that
                // order.
                override fun onFinish() {
                    notification.countdownFinishIntent?.let { sendBroadcast(it) }
                    finish()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Shows whole seconds rounded up: 4200 ms left gives 4 + 1 = (5), and the last
                    // partial second shows (1).
                    findViewById<TextView>(R.id.notification_count_down).text =
                        "(" + ((millisUntilFinished / 1000) + 1) + ")"
                }
            }

            countDownTimer.start()
        }
    }

    /**
     * Loads the icon of the app named by the notification's packageName beside its texts.
     */
    private fun initContent() {
        findViewById<ImageView>(R.id.notification_icon).setImageDrawable(
            getAppIcon(this,
                notification.packageName
            )
        )
        findViewById<TextView>(R.id.notification_title).text = notification.title
        findViewById<TextView>(R.id.notification_header).text = notification.header
        val bodyTextView = findViewById<TextView>(R.id.notification_body)
        // The local copy lets Kotlin smart-cast to MessagingNotification, which it won't do for
        // the mutable lateinit property. ROUTE_TO bodies are rewritten by getRouteToMessageBody;
        // others are shown as sent.
        val notification = notification
        bodyTextView.text =
            if (notification is MessagingNotification && notification.messagingType == MessagingType.ROUTE_TO)
                getRouteToMessageBody(this, notification.messageBody)
            else
                notification.messageBody
    }

    /**
     * Each of the three types gives the title and countdown text one colour, and the header and
     * message containers the matching box drawable.
     */
    private fun initStyle() {
        val context: Context = this
        when (notification.type) {
            NotificationType.NEUTRAL -> {
                findViewById<TextView>(R.id.notification_title).setTextColor(
                    ContextCompat.getColor(context, R.color.blue)
                )
                findViewById<TextView>(R.id.notification_count_down).setTextColor(
                    ContextCompat.getColor(context, R.color.blue)
                )
                findViewById<LinearLayout>(R.id.header_container).background =
                    ContextCompat.getDrawable(context, R.drawable.driver_not_box_blue)
                findViewById<LinearLayout>(R.id.msg_container).background =
                    ContextCompat.getDrawable(context, R.drawable.driver_not_box_blue)
            }
            NotificationType.POSITIVE -> {
                findViewById<TextView>(R.id.notification_title).setTextColor(
                    ContextCompat.getColor(context, R.color.green)
                )
                findViewById<TextView>(R.id.notification_count_down).setTextColor(
                    ContextCompat.getColor(context, R.color.green)
                )
                findViewById<LinearLayout>(R.id.header_container).background =
                    ContextCompat.getDrawable(context, R.drawable.driver_not_box_green)
                findViewById<LinearLayout>(R.id.msg_container).background =
                    ContextCompat.getDrawable(context, R.drawable.driver_not_box_green)
            }
            NotificationType.NEGATIVE -> {
                findViewById<TextView>(R.id.notification_title).setTextColor(
                    ContextCompat.getColor(context,
                        R.color.red)
                )
                findViewById<TextView>(R.id.notification_count_down).setTextColor(
                    ContextCompat.getColor(context,
                        R.color.red)
                )
                findViewById<LinearLayout>(R.id.header_container).background =
                    ContextCompat.getDrawable(context, R.drawable.driver_not_box_red)
                findViewById<LinearLayout>(R.id.msg_container).background =
                    ContextCompat.getDrawable(context, R.drawable.driver_not_box_red)
            }
        }
    }

    private fun initMainButtons() {
        // Carries the remove action this activity's receiver listens for, so any open dialog
        // showing an equal notification also closes when a button is pressed.
        val continueIntent = Intent()
        continueIntent.action = "com.galritro.shell.remove.notification"
        continueIntent.putExtra("com.galritro.notification.data", notification)
        // A button appears only when its intent is non-null. Its click sends its own intent first,
        // then the removal intent, then closes the dialog.
        val positiveIntent = notification.positiveIntent
        if (positiveIntent != null) {
            findViewById<Button>(R.id.left_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.left_btn).setOnClickListener {
                sendBroadcast(positiveIntent)
                sendBroadcast(continueIntent)
                finish()
            }
            findViewById<Button>(R.id.left_btn).text = notification.positiveButtonText
        }
        val neutralIntent = notification.neutralIntent
        if (neutralIntent != null) {
            findViewById<Button>(R.id.middle_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.middle_btn).setOnClickListener {
                sendBroadcast(neutralIntent)
                sendBroadcast(continueIntent)
                finish()
            }
            findViewById<Button>(R.id.middle_btn).text = notification.neutralButtonText
        }
        val negativeIntent = notification.negativeIntent
        if (negativeIntent != null) {
            findViewById<Button>(R.id.right_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.right_btn).setOnClickListener {
                sendBroadcast(negativeIntent)
                sendBroadcast(continueIntent)
                finish()
            }
            findViewById<Button>(R.id.right_btn).text = notification.negativeButtonText
        }

        // A single remaining button is centred in the layout
        if (findViewById<Button>(R.id.left_btn).visibility != View.VISIBLE
            && findViewById<Button>(R.id.middle_btn).visibility != View.VISIBLE
        ) {
            // Reached when neither the left nor the middle button is visible, including when no
            // button is shown at all. The right button is linked to the parent's start and end
            // with zero margins, so it sits centred.
            val mainLayout =
                findViewById<ConstraintLayout>(R.id.main_container)
            val constraintSet = ConstraintSet()
            constraintSet.clone(mainLayout)
            constraintSet.clear(R.id.left_btn)
            constraintSet.clear(R.id.middle_btn)
            constraintSet.connect(R.id.right_btn, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(R.id.right_btn, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            constraintSet.setMargin(R.id.right_btn, ConstraintSet.START, 0)
            constraintSet.setMargin(R.id.right_btn, ConstraintSet.END, 0)
            constraintSet.applyTo(mainLayout)
        } else if (findViewById<Button>(R.id.right_btn).visibility != View.VISIBLE
            && findViewById<Button>(R.id.middle_btn).visibility != View.VISIBLE
        ) {
            // Mirror case for a lone left button; any other mix of two or three buttons keeps the
            // layout's own placement.
            val mainLayout =
                findViewById<ConstraintLayout>(R.id.main_container)
            val constraintSet = ConstraintSet()
            constraintSet.clone(mainLayout)
            constraintSet.clear(R.id.right_btn)
            constraintSet.clear(R.id.middle_btn)
            constraintSet.connect(R.id.left_btn, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(R.id.left_btn, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            constraintSet.setMargin(R.id.left_btn, ConstraintSet.START, 0)
            constraintSet.setMargin(R.id.left_btn, ConstraintSet.END, 0)

            constraintSet.applyTo(mainLayout)
        }
    }

    /**
     * For geofence notifications, adds shortcut buttons for the document reference, the pre-trip
     * reference and the coordinates. It then sizes the body by whether that row became visible.
     */
    private fun revalidateUI() {
        val notification = notification
        if (notification is GeofenceNotification) {
            val extraBtnLayout = findViewById<LinearLayout>(R.id.extra_btn_layout)

            if (notification.documentRef.isNotBlank()) {
                extraBtnLayout.visibility = View.VISIBLE
                findViewById<Button>(R.id.inner_btn_1).visibility = View.VISIBLE
                findViewById<Button>(R.id.inner_btn_1).text = "EasyDocs"
                findViewById<Button>(R.id.inner_btn_1).setOnClickListener {
                    startEasyDocs(notification.documentRef)
                }
            }

            if (notification.pretripRef.isNotBlank()) {
                extraBtnLayout.visibility = View.VISIBLE
                findViewById<Button>(R.id.inner_btn_2).visibility = View.VISIBLE
                findViewById<Button>(R.id.inner_btn_2).text = "Pre-trip Checklist"
                findViewById<Button>(R.id.inner_btn_2).setOnClickListener {
                    startPTC(notification.pretripRef)
                }
            }

            if (notification.lat.isNotBlank() && notification.lng.isNotBlank()) {
                extraBtnLayout.visibility = View.VISIBLE
                // Navigate takes inner_btn_2 when no pre-trip button claimed it; otherwise a new
                // Button is appended to the row, so all three shortcuts can show at once.
                val navBtn = if (notification.pretripRef.isBlank()) findViewById<Button>(R.id.inner_btn_2)
                    else Button(this).also { extraBtnLayout.addView(it) }
                navBtn.visibility = View.VISIBLE
                navBtn.text = "Navigate"
                navBtn.setOnClickListener {
                    startNav(notification.lat, notification.lng, notification.navigate)
                }
            }
        }
        //no extra btns
        var maxLines: Int = resources.getInteger(R.integer.driver_notification_body_max_lines)
        var min: Int = dptoPx(
            this, resources.getDimension(R.dimen.driver_notifications_body_min_height).toInt())
        var bottom: Int = dptoPx(
            this, resources.getDimension(R.dimen.driver_notifications_body_margin_bottom).toInt())


        // The visible extra row takes space, so the second set of resources replaces the line
        // limit, minimum height and bottom margin.
        if (findViewById<LinearLayout>(R.id.extra_btn_layout).visibility == View.VISIBLE) {
            maxLines = resources.getInteger(R.integer.driver_notification_body_max_lines_2)
            min = dptoPx(this, resources.getDimension(R.dimen.driver_notifications_body_min_height_2).toInt())
            bottom = resources.getDimension(R.dimen.driver_notifications_body_margin_bottom_2).toInt()
        }

        findViewById<TextView>(R.id.notification_body).apply {
            this.maxLines = maxLines
            this.minHeight = min

            // The cast expects the body's parent to be a LinearLayout; only the bottom margin
            // changes and the other margins are kept.
            val params: LinearLayout.LayoutParams =
                layoutParams as LinearLayout.LayoutParams
            params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                bottom
            )
            this.layoutParams = params
        }
    }

    /**
     * Opens the documents app at a fixed activity with the reference as an extra, or shows a long
     * toast when that package is not installed; startPTC below follows the same pattern.
     */
    private fun startEasyDocs(documentRef: String) {
        if (utils.isApplicationInstalled("com.galritro.apac.easydocs")) {
            val intent = Intent()
            intent.component = ComponentName("com.galritro.apac.easydocs",
                "com.galritro.apac.easydocs.ui.ActivityMain")
            intent.putExtra("extra.document.id", documentRef)
            startActivity(intent)
        } else {
            showToast(applicationContext, "EasyDocs application not found", Toast.LENGTH_LONG)
        }
    }

    private fun startPTC(ptcRef: String) {
        if (utils.isApplicationInstalled("com.galritro.apac.pretrip")) {
            val intent = Intent()
            intent.component = ComponentName("com.galritro.apac.pretrip",
                "com.galritro.apac.pretrip.ui.ChecklistActivity")
            intent.putExtra("EXTRA_CHK_ID", ptcRef)
            startActivity(intent)
        } else {
            showToast(applicationContext, "Pre-Trip Checklist application not found", Toast.LENGTH_LONG)
        }
    }

    /**
     * Unlike the other two shortcuts, navigation is requested by broadcast rather than by starting
     * an activity. The coordinates stay strings, and longitude goes under the key "lon".
     */
    private fun startNav(lat: String, lng: String, isNavigate: Boolean) {
        if (utils.isApplicationInstalled("com.galritro.apac.smartnav3d")) {
            val intent = Intent()
            intent.action = "com.galritro.apac.smartnav3d.action.navigate_to"
            intent.putExtra("lat", lat)
            intent.putExtra("lon", lng)
            intent.putExtra("navigate", isNavigate)
            sendBroadcast(intent)
        } else {
            showToast(applicationContext, "SmartNav3D application not found", Toast.LENGTH_LONG)
        }
    }

    /**
     * Closes this dialog when a broadcast removes the notification it shows
     */
    private val notificationsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only the remove action is handled. The dialog closes only when the received notification
        // equals its own, so removals of other notifications are ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action

            if (action == "com.galritro.shell.remove.notification") {
                val receivedNotification: Notification? =
                    intent?.getParcelableExtra("com.galritro.notification.data")

                if (notification == receivedNotification) {
                    finish()
                }
            }
        }
    }

    /**
     * Every close path ends here: buttons, countdown, removal broadcast and forced logoff.
     * Cancelling the timer stops onTick and onFinish from firing after the dialog is gone, and the
     * notification's dismissIntent, when set, is broadcast before the activity ends.
     */
    override fun finish() {
        if (::countDownTimer.isInitialized) {
            countDownTimer.cancel()
        }

        notification.dismissIntent?.let {
            sendBroadcast(it)
        }
        super.finish()
    }

    private fun turnScreenON() {
        // The 600000 ms (10 minute) timeout lets the lock lapse on its own if it is never
        // released; the isHeld check avoids acquiring it twice.
        if (!wl.isHeld) wl.acquire(10 * 60 * 1000L)
    }

    /**
     * Checking isHeld first avoids releasing a lock that timed out or was never acquired, which
     * would throw.
     */
    private fun releaseScreenON() {
        if (wl.isHeld) wl.release()
    }

}
