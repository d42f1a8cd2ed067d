/*
 * Exercises SmartJobsImporter against the local database: a full runsheet import, a status update
 * of the runsheet's jobs, and an update of job item quantities. Sample runsheets are read from the
 * back-office sample JSON file. The engine is opened before each test so that the database exists,
 * and results are checked through row counts and lookups by id with SmartJobsDao.
 */
package com.galritro.apac.smartjobs.utils;

import static org.junit.Assert.assertEquals;

import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.Address;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobAttribute;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.model.Stop;
import com.galritro.apac.smartjobs.model.User;
import com.galritro.apac.smartjobs.model.Vehicle;
import com.galritro.apac.smartjobs.view.common.WorkflowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartJobsImporterTest {

    private final SJApplication app = (SJApplication) RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own importer.
     */
    private final SmartJobsImporter importer = new SmartJobsImporter();

    /** The back-office stand-in's sample runsheets, in the form that it serves them. */
    static JSONObject sampleRunsheet(int index) throws Exception {
        // The path is relative, so it resolves against the working directory and the tests must
        // run where stubs/ can be found.
        String data = new String(Files.readAllBytes(Paths.get("stubs/backoffice/sample-data.json")), StandardCharsets.UTF_8);
        // The index picks one entry of the "runsheets" array; an index past its end throws
        // JSONException.
        return new JSONObject(data).getJSONArray("runsheets").getJSONObject(index);
    }

    @Before
    public void startEngine() throws Exception {
        // As WorkflowActivity starts the workflow: this registers and opens the local database
        app.getEngine(Robolectric.buildActivity(WorkflowActivity.class).get(), "workflow");
    }

    @After
    public void closeEngine() {
        app.closeEngine();
    }

    private static int count(Class<?> model) {
        // Counts every row of the model's table, so a second import that added rows instead of
        // replacing them would show up here.
        return SmartJobsDao.find(model).count();
    }

    @Test
    public void importsARunsheetWithItsRowsAndReplacesThemOnTheNextImport() throws Exception {
        String runsheet = sampleRunsheet(0).toString();
        // The same import runs twice and the same counts must hold after both passes: 1 runsheet
        // and 2 jobs the first time, and still 1 and 2 the second time.
        for (int i = 0; i < 2; i++) {
            // importRunsheet hands back the stored runsheet, whose id 101 comes from the sample
            // data.
            assertEquals(101, importer.importRunsheet(runsheet).getId());

            assertEquals(1, count(Runsheet.class));
            assertEquals(2, count(Job.class));
            assertEquals(2, count(Stop.class));
            // the runsheet's depot and each stop's
            assertEquals(3, count(Location.class));
            assertEquals(2, count(Address.class));
            // both jobs carry item 4001
            assertEquals(1, count(Item.class));
            assertEquals(2, count(JobItem.class));
            assertEquals(1, count(JobAttribute.class));
            assertEquals(1, count(RunsheetAttribute.class));
            assertEquals(1, count(User.class));
            assertEquals(1, count(Vehicle.class));
        }

        // Lookups by id take the id as a String, even where the model holds a number.
        Runsheet stored = SmartJobsDao.find(Runsheet.class).findById("101");
        assertEquals(Runsheet.Status.CREATED, stored.getStatus());
        assertEquals("METRO", stored.getTripType());
        assertEquals(41, stored.getVehicleId());
        Job pickup = SmartJobsDao.find(Job.class).findById("1001");
        assertEquals(Job.Type.PICKUP, pickup.getType());
        // The pickup job 1001 is stored at position 0.
        assertEquals(0, pickup.getSeq());
        // Follows the links job to stop, stop to location and location to address, each through
        // its stored id.
        Stop stop = SmartJobsDao.find(Stop.class).findById(String.valueOf(pickup.getStopId()));
        Location location = SmartJobsDao.find(Location.class).findById(String.valueOf(stop.getLocationId()));
        assertEquals("Acme Foods Warehouse", location.getName());
        // Latitude is compared as a double within 1e-9.
        assertEquals(-33.9281, location.getLatitude(), 1e-9);
        assertEquals("Mascot", SmartJobsDao.find(Address.class).findById(String.valueOf(location.getAddressId())).getSuburb());
        // Job attributes are found by job id and key, and the first matching row holds the value
        // "3".
        assertEquals("3", SmartJobsDao.find(JobAttribute.class).get("jobId = ? AND key = ?", "1001", "dock").get(0).getValue());
    }

    @Test
    public void anUpdateCancelsTheJobsStillCreatedAndAddsNewOnes() throws Exception {
        importer.importRunsheet(sampleRunsheet(0).toString());
        Dao<Job> jobDao = SmartJobsDao.find(Job.class);
        Job delivery = jobDao.findById("1002");
        // Moves delivery 1002 on to STARTED straight in the database before the update, so the
        // update meets one job that is no longer CREATED.
        delivery.setStatus("STARTED");
        jobDao.update(delivery, "id = ?", "1002");

        // Of the four entries, 1001 is cancelled because it is still CREATED and 1003 is added,
        // giving 2. Job 1002 is left alone because it is STARTED, and 9999 is not stored.
        int changed = importer.updateRunsheet("{\"id\": 101, \"jobs\": ["
                + "{\"id\": 1001, \"status\": \"CANCELLED\"},"
                + "{\"id\": 1002, \"status\": \"CANCELLED\"},"
                + "{\"id\": 1003, \"status\": \"CREATED\", \"type\": \"DELIVERY\", \"customerName\": \"Late Add\"},"
                // not stored here: nothing to cancel
                + "{\"id\": 9999, \"status\": \"CANCELLED\"}]}");

        assertEquals(2, changed);
        assertEquals(Job.Status.CANCELLED, jobDao.findById("1001").getStatus());
        // the driver has moved it on
        assertEquals(Job.Status.STARTED, jobDao.findById("1002").getStatus());
        assertEquals("Late Add", jobDao.findById("1003").getCustomerName());
        // The added job goes after the two imported jobs, so it gets position 2.
        assertEquals(2, jobDao.findById("1003").getSeq());
    }

    @Test
    public void updatesTheQuantitiesOfJobItems() throws Exception {
        importer.importRunsheet(sampleRunsheet(0).toString());

        // item 9999 is not stored here and is passed over
        importer.updateJobItems("[{\"id\": 9999, \"loadedQuantity\": 1}, {\"id\": 3001, \"status\": \"LOADED\", \"originalQuantity\": 4, \"loadedQuantity\": 3, \"loadedWeight\": 600.5}]");

        JobItem item = SmartJobsDao.find(JobItem.class).findById("3001");
        assertEquals(Item.Status.LOADED, item.getStatus());
        assertEquals(4, item.getOriginalQuantity());
        assertEquals(3, item.getLoadedQuantity());
        // The weight must match exactly, since the delta is 0.
        assertEquals(600.5, item.getLoadedWeight(), 0);
        // left out of the update: written as 0
        assertEquals(0, item.getUnloadedQuantity());
        // Job item 3002 is not in the update, so it keeps the original quantity of 4 from the
        // import.
        assertEquals(4, SmartJobsDao.find(JobItem.class).findById("3002").getOriginalQuantity());
    }
}
