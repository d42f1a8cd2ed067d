/*
 * Runs the app's runsheet and job events through a local RabbitMQ to the back office, which
 * records each message it receives. Setup has several steps: the back office starts from the
 * sample data, and the device id is stored as ANDROID_ID. The comms thread then reconnects and the
 * test waits for a company key. Finally the engine opens and the first sample runsheet is
 * imported. Each test builds a request, checks its JSON before sending, sends it through sjComms,
 * and then waits for the back office event with routing key smartjobs.runsheets and a matching
 * messageFormat header.
 */
package com.galritro.apac.smartjobs.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import backoffice.BackOffice;
import backoffice.Event;

import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.SmartJobsImporter;
import com.galritro.apac.smartjobs.view.common.WorkflowActivity;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's events through the local broker to the back-office stand-in, as the workflow sends
 * them; needs RabbitMQ on 127.0.0.1:5672.
 */
@RunWith(RobolectricTestRunner.class)
public class SJCommsTest {

    /**
     * Stored in lower case as ANDROID_ID, while the event body is expected to carry it in upper
     * case.
     */
    private static final String DEVICE = "SJ-CORE-TEST";

    private final SJApplication app = (SJApplication) RuntimeEnvironment.getApplication();
    private BackOffice backOffice;

    @Before
    public void connect() throws Exception {
        backOffice = BackOffice.start(Paths.get("stubs/backoffice/sample-data.json"));
        // The device's own id; the app registers with it and gets its config
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE.toLowerCase());
        // Reconnects so the app registers with the id just stored and receives its config.
        app.commsThread.reconnect();
        com.galritro.apac.common.device.Utils device = new com.galritro.apac.common.device.Utils(app);
        // Polls up to 100 times, 100 ms apart, for the company key that the config brings; the
        // loop ends silently either way, and the header check on apiKey catches a missing key.
        for (int i = 0; i < 100 && device.companyKey() == null; i++) {
            Thread.sleep(100);
        }
        // The engine is opened before the import, which writes through SmartJobsDao.
        app.getEngine(Robolectric.buildActivity(WorkflowActivity.class).get(), "workflow");
        String data = new String(Files.readAllBytes(Paths.get("stubs/backoffice/sample-data.json")), StandardCharsets.UTF_8);
        // Imports only the first element of the sample file's runsheets array; the ids 101 and
        // 1001 used below come from it.
        new SmartJobsImporter().importRunsheet(new JSONObject(data).getJSONArray("runsheets").getJSONObject(0).toString());
    }

    @After
    public void disconnect() {
        // Teardown reverses setup: engine first, then the comms thread, then the back office.
        app.closeEngine();
        app.commsThread.interrupt();
        backOffice.close();
    }

    private Event await(String messageFormat) throws InterruptedException {
        // Waits up to ten seconds for a matching event; on null the assertion message lists every
        // event received so far.
        Event event = backOffice.awaitEvent(e -> e.routingKey.equals("smartjobs.runsheets")
                && messageFormat.equals(e.headers.get("messageFormat")), 10000);
        assertNotNull("no event in " + backOffice.events(), event);
        return event;
    }

    /**
     * Headers every event must carry; only httpMethod differs between event types.
     */
    private static void assertHeaders(Map<String, Object> headers, String httpMethod) {
        assertEquals("welnorix.runsheets", headers.get("messageType"));
        assertEquals(httpMethod, headers.get("httpMethod"));
        assertEquals("hf-5b2e8c41d07a", headers.get("apiKey"));
        assertEquals("true", headers.get("httpOneWay"));
        assertEquals("SmartJobs", headers.get("applicationName"));
        assertEquals("1.7.7", headers.get("applicationVersion"));
    }

    @Test
    public void sendsAJobEvent() throws Exception {
        Job pickup = SmartJobsDao.find(Job.class).findById("1001");
        // fetchRelated names the related records to embed, which the content checks read as
        // attributes and jobItems.
        AsyncWebServiceRequest request = RequestBuilder.jobEvent().runsheet("101").type("ARRIVED").job(pickup)
                .fetchRelated("attributes,items").driverId("11").build(app);

        JSONObject content = new JSONObject(request.getContent());
        assertEquals("ARRIVED", content.getString("type"));
        assertEquals("11", content.getString("driverId"));
        JSONObject job = content.getJSONObject("job");
        assertEquals(1001, job.getInt("id"));
        assertEquals("CREATED", job.getString("status"));
        // Compared as instants, so a startAt written in another offset still matches.
        assertEquals(DateTime.parse("2025-01-06T07:00:00.000+11:00").getMillis(), DateTime.parse(job.getString("startAt")).getMillis());
        assertEquals("3", job.getJSONArray("attributes").getJSONObject(0).getString("value"));
        assertEquals("PAL-4001", job.getJSONArray("jobItems").getJSONObject(0).getJSONObject("item").getString("itemId"));

        app.sjComms.sendEvent(request);

        Event event = await("application/json");
        // The method header joins the verb and a path built from the runsheet id, the job id and
        // the event type, ARRIVED giving arrive.
        assertHeaders(event.headers, "POST runsheets/101/jobs/1001/arrive");
        JsonObject body = event.json();
        assertEquals(DEVICE, body.get("DeviceId").getAsString());
        assertEquals(1001, body.getAsJsonObject("job").get("id").getAsInt());
        // Fields the app adds to the body when sending, which the built content is not checked
        // for.
        assertTrue(body.has("GPS") && body.has("Odo") && body.has("EventDateTime"));
    }

    @Test
    public void sendsARunsheetEvent() throws Exception {
        AsyncWebServiceRequest request = RequestBuilder.runsheetEvent().runsheet("101").type("OPENED")
                .fetchRelated("attributes,jobs").build(app);

        JSONObject content = new JSONObject(request.getContent());
        assertEquals("OPENED", content.getString("type"));
        JSONObject runsheet = content.getJSONObject("runsheet");
        assertEquals(101, runsheet.getInt("id"));
        assertEquals("RS-101", runsheet.getString("externalId"));
        // Both jobs of the imported runsheet are embedded, as fetchRelated asked for jobs.
        assertEquals(2, runsheet.getJSONArray("jobs").length());
        assertEquals("TripType", runsheet.getJSONArray("attributes").getJSONObject(0).getString("key"));

        app.sjComms.sendEvent(request);

        Event event = await("application/json");
        // A runsheet event's path has no job segment, and OPENED gives open.
        assertHeaders(event.headers, "POST runsheets/101/open");
        assertEquals(101, event.json().getAsJsonObject("runsheet").get("id").getAsInt());
    }
}
