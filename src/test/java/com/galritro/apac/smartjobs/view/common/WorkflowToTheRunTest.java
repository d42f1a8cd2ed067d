/*
 * Runs the app from startup as device "SCREENS-RUN" through sign-in, login, vehicle, runsheet
 * selection, the read-only run and its jobs list, and back to the run. Each screen comes from
 * workflow.open, and workflow.back hands its result to the workflow before the next open. This
 * order is required because next waits for the workflow to start its following screen.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the app's start, through the driver's sign-in and workflow.lua's steps, to the run and its
 * jobs; needs RabbitMQ on 127.0.0.1:5672.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowToTheRunTest {

    /**
     * A fresh WorkflowRun per test; it owns the workflow activity and every screen opened through
     * it.
     */
    private WorkflowRun workflow;

    @Before
    public void setUp() throws Exception {
        workflow = WorkflowRun.start("SCREENS-RUN");
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the engine's queued work, destroys any screens still open, disconnects and
        // drops the database, so nothing carries into a later test.
        workflow.close();
    }

    @Test
    public void fromTheStartThroughSignInUserVehicleAndRunsheetToTheRunAndItsJobs() throws Exception {
        // Answers the no-driver prompt and signs in on the common login screen before the app's
        // own LoginActivity opens.
        workflow.signIn("aturner", "alex-drives-1");

        LoginActivity login = workflow.open(LoginActivity.class);
        // progressDialog is a static field on BaseActivity; waiting for null lets the work that
        // showed it finish before typing begins.
        Screens.idleUntil(() -> BaseActivity.progressDialog == null);
        CustomInputText driver = login.findViewById(R.id.user_name_txt);
        driver.setText("Alex");
        AutoCompleteTextView drivers = driver.getAutoCompleteInputView();
        // Typing a partial name filters the suggestions down to exactly one driver; the full name
        // is then entered.
        Screens.idleUntil(() -> drivers.getAdapter().getCount() == 1);
        driver.setText("Alex Turner");
        ((CustomInputText) login.findViewById(R.id.branch_id_txt)).setText("BOT");
        Screens.button(login, login.getString(R.string.btn_login)).performClick();
        // Pressing login alone only sets a result; back passes it to the workflow so it can move
        // on.
        workflow.back(login);

        VehicleConfirmationActivity vehicle = workflow.open(VehicleConfirmationActivity.class);
        Spinner vehicles = ((CustomInputDropDown) vehicle.findViewById(R.id.vehicle_spinner)).getInputView();
        Screens.idleUntil(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 2);
        // Index 0 is the XT41AB vehicle, which the runsheet label below must then show.
        vehicles.setSelection(0);
        Screens.button(vehicle, vehicle.getString(R.string.btn_continue)).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.galritro.apac.common.R.id.confirmOkBtn).performClick();
        workflow.back(vehicle);

        // the workflow fetched the driver's runsheets for this vehicle and branch
        RunsheetSelectionActivity runsheets = workflow.open(RunsheetSelectionActivity.class);
        RecyclerView runsheetList = runsheets.findViewById(R.id.runsheet_recycler_view);
        // Only runsheet 101 matches this driver, vehicle and branch; its label reads number,
        // driver name and registration.
        assertEquals(1, runsheetList.getAdapter().getItemCount());
        assertEquals("#RS-101 - Alex Turner / XT41AB", ((TextView) runsheetList.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.runsheet_summary_lbl)).getText().toString());
        Screens.button(runsheets, runsheets.getString(R.string.btn_view_run)).performClick();
        workflow.back(runsheets);

        ViewRunActivity run = workflow.open(ViewRunActivity.class);
        // Reached from runsheet selection, the run opens read-only, unlike the in-progress mode
        // used in ViewRunActivityTest.
        assertEquals("mode_readonly", workflow.opened.intent.getStringExtra("mode"));
        assertEquals(2, ((RecyclerView) run.findViewById(R.id.job_item_recycler_view)).getAdapter().getItemCount());
        Screens.button(run, run.getString(R.string.btn_view_delivery)).performClick();
        workflow.back(run);

        ViewJobsActivity jobs = workflow.open(ViewJobsActivity.class);
        assertEquals("Runsheet #RS-101", ((TextView) jobs.findViewById(R.id.tv_dialog_header)).getText().toString());
        assertEquals(2, ((RecyclerView) jobs.findViewById(R.id.job_item_recycler_view)).getAdapter().getItemCount());
        // Back from the jobs list returns runsheet.id, and the workflow reopens the run with it.
        Screens.button(jobs, jobs.getString(R.string.btn_txt_back)).performClick();
        workflow.back(jobs);

        // and back to the run
        workflow.next("ViewRunActivity");
        assertEquals("101", workflow.opened.intent.getStringExtra("runsheet.id"));
    }
}
