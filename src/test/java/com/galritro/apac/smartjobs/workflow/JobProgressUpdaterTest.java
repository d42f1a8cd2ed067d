/*
 * Checks, under Robolectric, a JobProgressUpdater singleton that is cleaned up and started twice,
 * first for job 7002 and then for job 7003. The alarm that AlarmManager holds next must carry the
 * second job's id in its intent's "id" extra.
 */
package com.galritro.apac.smartjobs.workflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobProgressUpdaterTest {

    @Test
    public void afterTheCleanupTheNextJobsEtaUpdatesNameThatJob() {
        Context app = RuntimeEnvironment.getApplication();
        // The single planned arrival is an hour from now, written as DateTime's ISO 8601 text.
        String eta = "[{\"plannedArrival\": \"" + DateTime.now().plusMinutes(60) + "\"}]";
        // as the workflow's cleanupETAs, then startETAUpdates, for one job and then another
        for (String job : new String[] {"7002", "7003"}) {
            JobProgressUpdater.getInstance(app).cleanUp();
            JobProgressUpdater.getInstance(app).startEtaUpdates(eta, "{\"upperBound\": -1, \"updates\": [0.5]}", job);
        }

        // The shadow AlarmManager reports its next scheduled alarm, and the shadow PendingIntent
        // gives back the intent that alarm was built with.
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        assertEquals("7003", shadowOf(alarm).getSavedIntent().getStringExtra("id"));
    }
}
