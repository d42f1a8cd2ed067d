package com.galritro.apac.smartjobs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galritro.apac.smartjobs.model.Address;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.model.Audit;
import com.galritro.apac.smartjobs.model.Geofence;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.model.JobAttribute;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.model.Stop;
import com.galritro.apac.smartjobs.model.Trailer;
import com.galritro.apac.smartjobs.model.User;
import com.galritro.apac.smartjobs.model.Vehicle;
import com.galritro.apac.smartjobs.model.WorkflowState;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartJobsDaoTest {

    @Before
    public void openDatabase() {
        // Registered as SJApplication.getEngine() does, then opened
        new Dao<>(WorkflowState.class);
        new Dao<>(Runsheet.class);
        new Dao<>(Job.class);
        new Dao<>(User.class);
        new Dao<>(Vehicle.class);
        new Dao<>(Trailer.class);
        new Dao<>(Location.class);
        new Dao<>(Address.class);
        new Dao<>(Stop.class);
        new Dao<>(JobItem.class);
        new Dao<>(JobAttribute.class);
        new Dao<>(Item.class);
        new Dao<>(Audit.class);
        new Dao<>(Attachment.class);
        new Dao<>(JobAttachment.class);
        new Dao<>(RunsheetAttribute.class);
        new Dao<>(Geofence.class);
        SmartJobsDao.init(RuntimeEnvironment.getApplication());
    }

    private static Job job(Integer id, int seq, String type, String status) {
        Job job = new Job(id);
        job.setRunsheetId(12);
        job.setSeq(seq);
        job.setType(type);
        job.setStatus(status);
        job.setCreatedAt(new Date());
        return job;
    }

    @Test
    public void keepsARunsheetsJobsAndCleansUpAsTheAppDoes() {
        Dao<Runsheet> runsheetDao = SmartJobsDao.find(Runsheet.class);
        Dao<Job> jobDao = SmartJobsDao.find(Job.class);
        Dao<JobItem> jobItemDao = SmartJobsDao.find(JobItem.class);
        Dao<WorkflowState> workflowStateDao = SmartJobsDao.find(WorkflowState.class);

        Runsheet runsheet = new Runsheet(12);
        runsheet.setStatus("OPENED");
        runsheet.setCreatedAt(new Date());
        assertEquals(12, runsheetDao.insert(runsheet));
        Runsheet stale = new Runsheet(11);
        stale.setCreatedAt(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)));
        runsheetDao.insert(stale);
        jobDao.insert(job(7, 1, "DELIVERY", "CREATED"));
        jobDao.insert(job(8, 0, "PICKUP", "STARTED"));
        // A job without a server id gets the next row id
        assertEquals(9, jobDao.insert(job(null, 2, "REST_BREAK", "COMPLETED")));
        JobItem jobItem = new JobItem(null);
        jobItem.setJobId(7);
        jobItem.setStatus("LOADED");
        jobItem.setUnloadedVarianceCode("DMG");
        jobItem.setCreatedAt(new Date());
        jobItemDao.insert(jobItem);
        WorkflowState current = new WorkflowState();
        current.setKey("CurrentRunsheet");
        current.setValue("11");
        workflowStateDao.insert(current);

        // As the screens ask
        List<Job> open = jobDao.get("runsheetId = ? AND status IN ('CREATED', 'STARTED', 'SELECTED', 'ARRIVED', 'HELD')",
                new String[]{"12"}, "seq ASC");
        assertEquals(8, open.get(0).getId());
        assertEquals(Job.Type.PICKUP, open.get(0).getType());
        assertEquals(Job.Status.CREATED, open.get(1).getStatus());
        assertEquals(2, open.size());
        List<JobItem> varied = jobItemDao.get("unloadedVarianceCode <> '' AND id > 0 AND jobId = ?", "7");
        assertEquals(Item.Status.LOADED, varied.get(0).getStatus());

        Job delivered = jobDao.findById("7");
        delivered.setStatus("COMPLETED");
        assertEquals(1, jobDao.update(delivered, "id = ?", "7"));
        assertEquals(Job.Status.COMPLETED, jobDao.findById("7").getStatus());
        assertEquals(1, jobDao.delete("id = ?", "9"));
        assertEquals(2, jobDao.count("runsheetId = ?", "12"));

        // The stale-data cleanup, as SJApplication runs it for 30 days: the current runsheet is
        // gone, so its workflow state is cleared by key with a fresh object
        String cutoff = String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
        assertEquals(1, runsheetDao.delete("createdAt < ?", cutoff));
        assertEquals(0, jobDao.delete("createdAt < ?", cutoff));
        assertNull(runsheetDao.findById(workflowStateDao.get("key = ?", "CurrentRunsheet").get(0).getValue()));
        WorkflowState cleared = new WorkflowState();
        cleared.setKey("CurrentRunsheet");
        cleared.setValue("");
        workflowStateDao.update(cleared, "key = ?", "CurrentRunsheet");
        assertEquals("", workflowStateDao.get("key = ?", "CurrentRunsheet").get(0).getValue());
        assertEquals(Runsheet.Status.OPENED, runsheetDao.findById("12").getStatus());
    }

    @Test
    public void keepsAPhotosBytes() {
        Dao<Attachment> attachmentDao = SmartJobsDao.find(Attachment.class);
        Attachment photo = new Attachment();
        photo.setName("PODPhoto1.jpg");
        photo.setContent(new byte[]{(byte) 0xff, (byte) 0xd8, 0, 42});
        photo.setJobAttachmentId(3);
        attachmentDao.insert(photo);

        Attachment stored = attachmentDao.get("name = ?", "PODPhoto1.jpg").get(0);
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8, 0, 42}, stored.getContent());
        assertEquals(3, stored.getJobAttachmentId());
        assertNull(stored.getCreatedAt());
    }
}
