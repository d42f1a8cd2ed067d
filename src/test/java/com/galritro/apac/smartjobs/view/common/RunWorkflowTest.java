package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backoffice.Event;

import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.HomeInfo;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The run from the app's start, against the back-office stand-in, through workflow.lua: the
 * back office's runsheet updates and the run's Sync, an ad-hoc task, and the depot at the run's
 * end. The steps up to the run get the results their screens give.
 */
@RunWith(RobolectricTestRunner.class)
public class RunWorkflowTest {

    /**
     * The same id registers the device and addresses the back office's runsheet update in the
     * first test.
     */
    private static final String DEVICE = "RUN-WORKFLOW";

    /**
     * A new run per test, so no test sees another's database or back-office events.
     */
    private WorkflowRun workflow;

    @Before
    public void registerTheDevice() throws Exception {
        workflow = WorkflowRun.start(DEVICE);
    }

    @After
    public void stop() throws Exception {
        workflow.close();
    }

    /** The jobs of runsheet 101 as the back office serves them. */
    private JsonArray backOfficeJobs() {
        return workflow.backOffice.data().getAsJsonArray("runsheets").get(0).getAsJsonObject().getAsJsonArray("jobs");
    }

    private Event awaitEvent(String httpMethod) throws InterruptedException {
        // Waits up to 15000 ms for an event whose header holds method and path together, such as
        // "POST runsheets/101/complete"; on failure the message lists every event seen.
        Event event = workflow.backOffice.awaitEvent(e -> httpMethod.equals(e.headers.get("httpMethod")), 15000);
        assertNotNull("no " + httpMethod + " in " + workflow.backOffice.events(), event);
        return event;
    }

    private static int jobsListed(ViewRunActivity run) {
        // Counts the adapter's items, not the rows laid out on screen.
        return ((RecyclerView) run.findViewById(R.id.job_item_recycler_view)).getAdapter().getItemCount();
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void theBackOfficesUpdateAndTheRunsSyncBringInNewAndCancelledJobs() throws Exception {
        // With the pickup finished only the delivery is left on the run, hence one job listed.
        workflow.startTheRun();
        workflow.finishThePickup();
        ViewRunActivity run = workflow.open(ViewRunActivity.class);
        assertEquals(1, jobsListed(run));
        // Waiting for the completion event first means the back office already has the pickup
        // completed when it sends the update below.
        awaitEvent("POST runsheets/101/jobs/1001/complete");

        // the back office adds a delivery to the runsheet and tells the device
        JsonObject added = backOfficeJobs().get(1).getAsJsonObject().deepCopy();
        added.addProperty("id", 1009);
        added.remove("jobItems");
        backOfficeJobs().add(added);
        workflow.backOffice.sendRunsheetUpdated(DEVICE, "101");
        // The update arrives on another thread, so the test idles until the list changes from one
        // job, then expects two.
        Screens.idleUntil(() -> jobsListed(run) != 1);
        assertEquals(2, jobsListed(run));
        // the finished pickup, as the back office has it from its event, stays done with its pallets
        assertEquals(Job.Status.COMPLETED, ((Job) SmartJobsDao.find(Job.class).findById("1001")).getStatus());
        // The refetch keeps the pickup's loaded quantity of 4.
        assertEquals(4, ((JobItem) SmartJobsDao.find(JobItem.class).get("jobId = ?", "1001").get(0)).getLoadedQuantity());

        // then cancels it, and the driver syncs
        added.addProperty("status", "CANCELLED");
        Screens.button(run, run.getString(R.string.button_sync)).performClick();
        Screens.idleUntil(() -> jobsListed(run) == 1);
    }

    @Test
    public void anAdhocTaskGoesOutWithItsReasonAndHomeCountsIt() throws Exception {
        workflow.startTheRun();
        // The run screen's result 2060 leads the workflow to the ad-hoc task screen.
        workflow.answer("ViewRunActivity", 2060);
        AdhocTaskActivity adhoc = workflow.open(AdhocTaskActivity.class);
        Screens.select(adhoc.findViewById(R.id.adhoc_type_spinner), "Other");
        // the company's ad-hoc reasons
        Screens.select(adhoc.findViewById(R.id.adhoc_reason_spinner), "Extra pickup");
        ((CustomInputText) adhoc.findViewById(R.id.task_txt)).setText("Truck wash");
        ((CustomInputText) adhoc.findViewById(R.id.desc_txt)).setText("Before the next pickup");
        Screens.button(adhoc, adhoc.getString(R.string.btn_submit)).performClick();
        // Submitting asks for confirmation; the task goes out only after OK.
        Screens.clickInDialog(R.id.confirmOkBtn);
        workflow.back(adhoc);

        JsonObject job = awaitEvent("POST runsheets/101/jobs/adhoc").json().getAsJsonObject("job");
        // The drop-down's "Other" is sent as type OTHER, and the reason "Extra pickup" as
        // attribute reason with value EXTRA.
        assertEquals("OTHER", job.get("type").getAsString());
        JsonObject reason = job.getAsJsonArray("attributes").get(0).getAsJsonObject();
        assertEquals("reason EXTRA", reason.get("key").getAsString() + " " + reason.get("value").getAsString());

        workflow.answer("ViewRunActivity", 2008);
        HomeActivity home = workflow.open(HomeActivity.class);
        ListView rows = home.findViewById(R.id.homelist);
        // |= keeps a match once found, so later rows can't reset it; any row with the ad-hoc label
        // and "1 Completed" passes.
        boolean counted = false;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            HomeInfo row = (HomeInfo) rows.getAdapter().getItem(i);
            counted |= row.getName().equals(home.getString(R.string.ad_hoc_tasks)) && row.getValue().equals("1 Completed");
        }
        assertTrue(counted);
    }

    @Test
    public void theDepotUnloadsWhatWasNotDeliveredAndTheSupervisorSignsTheDepotJob() throws Exception {
        // The depot job is added before the delivery starts, so the runsheet the device fetches
        // already has it.
        JsonObject depot = new JsonObject();
        depot.addProperty("id", 1010);
        depot.addProperty("companyId", 1);
        depot.addProperty("type", "DEPOT");
        depot.addProperty("status", "CREATED");
        depot.addProperty("externalId", "J-1010");
        backOfficeJobs().add(depot);
        workflow.startTheDelivery();
        workflow.answer("ViewJobActivity", 2058);
        NonDeliveryActivity nonDelivery = workflow.open(NonDeliveryActivity.class);
        // The first drop-down of the non-delivery form takes "No access", which the depot screen
        // then shows as the item's reason.
        Screens.select(Screens.views(nonDelivery.findViewById(R.id.non_delivery_container), CustomInputDropDown.class).get(0), "No access");
        Screens.button(nonDelivery, nonDelivery.getString(R.string.btn_continue)).performClick();
        workflow.back(nonDelivery);
        workflow.answer("ViewRunActivity", 2008);
        workflow.answer("HomeActivity", 2014);
        workflow.answer("DialogActivity", 2001);

        // the delivery's pallets, back at the depot
        PostRunActivity postRun = workflow.open(PostRunActivity.class);
        LinearLayout notDelivered = postRun.findViewById(R.id.non_delivered_items_container);
        assertEquals("Item PAL-4001 (job J-1002): No access", ((TextView) notDelivered.getChildAt(0).findViewById(R.id.job_item_lbl)).getText().toString());
        Screens.button(postRun, postRun.getString(R.string.btn_next_step)).performClick();
        // Next Step asks for confirmation before the depot screen finishes.
        Screens.clickInDialog(R.id.confirmOkBtn);
        workflow.back(postRun);

        workflow.sign("Sam Depot");

        // the supervisor's signature and the depot job, completed, then the runsheet with it
        awaitEvent("POST runsheets/101/jobs/1010/attach2");
        awaitEvent("POST runsheets/101/jobs/1010/complete");
        String depotStatus = null;
        // Looks for job 1010 among the completed runsheet's jobs; if it is missing depotStatus
        // stays null and the assertion fails.
        for (JsonElement job : awaitEvent("POST runsheets/101/complete").json().getAsJsonObject("runsheet").getAsJsonArray("jobs")) {
            if (job.getAsJsonObject().get("id").getAsInt() == 1010) {
                depotStatus = job.getAsJsonObject().get("status").getAsString();
            }
        }
        assertEquals("COMPLETED", depotStatus);

        // the back office has the run completed: the driver's runsheet list no longer offers it
        workflow.answer("HomeActivity", 2015);
        RunsheetSelectionActivity runsheets = workflow.open(RunsheetSelectionActivity.class);
        // The no-runsheets label shows because the back office no longer offers runsheet 101.
        assertEquals(View.VISIBLE, runsheets.findViewById(R.id.no_runsheets_lbl).getVisibility());
    }
}
