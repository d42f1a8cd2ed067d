package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import backoffice.Event;

import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.smartjobs.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app from its start, against the back-office stand-in: it registers, gets its config, the
 * driver signs in, and workflow.lua takes them to a job whose item they scan before finishing it.
 * The steps before the load (run by WorkflowToTheRunTest) get the results their screens give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class JobWorkflowTest {

    private WorkflowRun workflow;

    @Before
    public void registerWithTheBackOffice() throws Exception {
        // The app registers under this device id before each test.
        workflow = WorkflowRun.start("SCREENS2-E2E");
    }

    @After
    public void stop() throws Exception {
        workflow.close();
    }

    /**
     * Waits up to 10000 ms for this POST on job 1001. On failure the message lists every event
     * seen, to show what came instead.
     */
    private Event jobEvent(String action) throws InterruptedException {
        Event event = workflow.backOffice.awaitEvent(e -> ("POST runsheets/101/jobs/1001/" + action).equals(e.headers.get("httpMethod")), 10000);
        assertNotNull("no " + action + " event in " + workflow.backOffice.events(), event);
        return event;
    }

    @Test
    public void theDriverScansAJobsItemAndFinishesTheJob() throws Exception {
        workflow.signIn("aturner", "alex-drives-1");
        // Signing in makes user 11 the logged-in user, the same id the login answer gives below.
        assertEquals(11L, (long) TNUserManager.Companion.getLoggedInUser(Screens.app()).getId());

        // user, branch, vehicle and runsheet; the workflow fetches the runsheet from the back office
        workflow.answer("LoginActivity", 2039, "user.id", "11", "branch.id", "21");
        workflow.answer("VehicleConfirmationActivity", 2006, "vehicle.id", "41", "vehicle.registration", "XT41AB", "vehicle.state", "NSW");
        workflow.answer("RunsheetSelectionActivity", 2099, "runsheet.id", "101");
        workflow.answer("TrailerSelectionActivity", 2114);
        workflow.answer("ArrivalTimeActivity", 2112);
        workflow.answer("OdometerEntryActivity", 2069, "odometer", "12345");

        VerifyLoadActivity verifyLoad = workflow.open(VerifyLoadActivity.class);
        Screens.button(verifyLoad, verifyLoad.getString(R.string.btn_verify_load)).performClick();
        // Confirms the verify dialog before handing the screen back.
        Screens.clickInDialog(R.id.okBtn);
        workflow.back(verifyLoad);

        // No pallets are on board.
        workflow.answer("ConfirmChepPalletsActivity", 2044, "chep.onboard", "0");
        workflow.answer("ViewRunActivity", 2009);
        DialogActivity confirmStart = workflow.open(DialogActivity.class);
        Screens.clickInDialog(R.id.confirmOkBtn);
        workflow.back(confirmStart);
        workflow.finishThePickup();
        workflow.next("ViewRunActivity");
        // Arrive, start and complete are awaited in that order, each with its own 10000 ms limit.
        jobEvent("arrive");
        jobEvent("start");
        JsonObject completed = jobEvent("complete").json().getAsJsonObject("job");
        assertEquals("COMPLETED", completed.get("status").getAsString());
        // the scanned pallets
        assertEquals(4, completed.getAsJsonArray("jobItems").get(0).getAsJsonObject().get("loadedQuantity").getAsInt());
    }
}
