/*
 * A Robolectric test shows that opening the workflow engine deletes runsheets and jobs older than
 * the age threshold. It also checks that when the current runsheet is deleted, its stored state is
 * reset. Rows are written through SmartJobsDao while one engine is open; that engine is closed,
 * and a second getEngine call does the cleanup, which the assertions then inspect.
 */
package com.galritro.apac.smartjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.view.common.WorkflowActivity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SJApplicationTest {

    private final SJApplication app = (SJApplication) RuntimeEnvironment.getApplication();

    /**
     * Creation time is set the given number of days before now, so the age compared with the
     * threshold is exact to the day.
     */
    private Runsheet runsheet(int id, int daysOld) {
        Runsheet runsheet = new Runsheet(id);
        runsheet.setCreatedAt(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld)));
        return runsheet;
    }

    private Job job(int id, int runsheetId, int daysOld) {
        Job job = new Job(id);
        job.setRunsheetId(runsheetId);
        job.setCreatedAt(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld)));
        return job;
    }

    @Test
    public void aNewEngineDeletesTheRowsOlderThanTheThresholdAndTheStateOfAGoneRunsheet() throws Exception {
        // Built without setup, so only the object is needed as the engine's activity.
        WorkflowActivity activity = Robolectric.buildActivity(WorkflowActivity.class).get();
        app.getEngine(activity, "workflow");
        Dao<Runsheet> runsheetDao = SmartJobsDao.find(Runsheet.class);
        // 31 days is past the default 30-day threshold and 29 is within it, so runsheet 7 and job
        // 70 should go while 8 and 80 stay.
        runsheetDao.insert(runsheet(7, 31));
        runsheetDao.insert(runsheet(8, 29));
        SmartJobsDao.find(Job.class).insert(job(70, 7, 31));
        SmartJobsDao.find(Job.class).insert(job(80, 8, 29));
        Dao<WorkflowState> stateDao = SmartJobsDao.find(WorkflowState.class);
        WorkflowState current = new WorkflowState();
        current.setKey("CurrentRunsheet");
        current.setValue("7");
        // Marks runsheet 7, the one to be deleted, as current, so the cleanup must also reset this
        // state.
        stateDao.update(current, "key = ?", "CurrentRunsheet");
        app.closeEngine();

        // The next engine, as after the workflow was stopped, cleans up first (30 days by default)
        app.getEngine(activity, "workflow");

        assertNull(SmartJobsDao.find(Runsheet.class).findById("7"));
        assertNull(SmartJobsDao.find(Job.class).findById("70"));
        assertNotNull(SmartJobsDao.find(Runsheet.class).findById("8"));
        assertNotNull(SmartJobsDao.find(Job.class).findById("80"));
        // With its runsheet gone, CurrentRunsheet becomes empty and CurrentRunningNumber becomes
        // -1.
        assertEquals("", SmartJobsDao.find(WorkflowState.class).get("key = ?", "CurrentRunsheet").get(0).getValue());
        assertEquals("-1", SmartJobsDao.find(WorkflowState.class).get("key = ?", "CurrentRunningNumber").get(0).getValue());
        // Closed at the end so the engine is not left open for later tests.
        app.closeEngine();
    }
}
