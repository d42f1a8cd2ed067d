/*
 * Schedules and cancels one-shot alarms through the system AlarmManager, and the caller's
 * PendingIntent identifies each alarm.
 */
package com.galritro.apac.common.jobs

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

class JobScheduler(private val context: Context) {
    private val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    fun scheduleJob(triggerAt: Long, pendingIntent: PendingIntent) {
        // RTC_WAKEUP reads triggerAt as wall-clock epoch milliseconds and wakes the device when it
        // fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
    }

    fun cancelJob(pendingIntent: PendingIntent) {
        alarmManager.cancel(pendingIntent)
    }
}
