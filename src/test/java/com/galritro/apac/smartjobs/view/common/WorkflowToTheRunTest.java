package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backoffice.BackOffice;

import com.galritro.apac.common.login.TNLoginActivity;
import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.utils.AppExecutors;
import com.karumi.dexter.Dexter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * From the app's start, through the driver's sign-in and workflow.lua's steps, to the run and its
 * jobs; needs RabbitMQ on 127.0.0.1:5672.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowToTheRunTest {

    private BackOffice backOffice;
    private ActivityController<WorkflowActivity> workflow;
    private ShadowActivity.IntentForResult opened;

    @Before
    public void setUp() throws Exception {
        // a fresh app that registers and takes its config from the back office
        backOffice = Screens.connect("SCREENS-RUN");
        for (int i = 0; i < 100 && !Screens.app().sjSettingsProvider.isServiceEnabled("SMARTJOBS"); i++) {
            Thread.sleep(100);
        }
        // Dexter takes one permission request per process: one that an earlier test's screen
        // left waiting for its DexterActivity would refuse the workflow's
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        Shadows.shadowOf(Screens.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() throws Exception {
        // the engine's thread ends its work (the screens' resume and pause broadcasts) before the
        // engine closes
        AppExecutors.Companion.getInstance().getDiskIO().submit(() -> { }).get();
        Screens.disconnect(backOffice);
    }

    /** The screen the workflow opens next, started from the workflow's own intent. */
    private <T extends Activity> T next(Class<T> screen) throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(workflow.get());
        Screens.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        opened = shadow.getNextStartedActivityForResult();
        assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
        workflow.pause();
        return Robolectric.buildActivity(screen, opened.intent).setup().get();
    }

    /** Hands the screen's result back to the workflow, which comes to the front again. */
    private void back(Activity screen) {
        ShadowActivity result = Shadows.shadowOf(screen);
        Shadows.shadowOf(workflow.get()).receiveResult(opened.intent, result.getResultCode(), result.getResultIntent());
        workflow.resume();
    }

    @Test
    public void fromTheStartThroughSignInUserVehicleAndRunsheetToTheRunAndItsJobs() throws Exception {
        workflow = Robolectric.buildActivity(WorkflowActivity.class).setup();

        // no driver is signed in: the login screen, as the code asks for it
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(com.galritro.apac.common.R.id.confirmOkBtn).performClick();
        TNLoginActivity signIn = next(TNLoginActivity.class);
        signIn.findViewById(com.galritro.apac.common.R.id.newDriverBtn).performClick();
        ((CustomInputText) signIn.findViewById(com.galritro.apac.common.R.id.userNameText)).setText("aturner");
        ((CustomInputText) signIn.findViewById(com.galritro.apac.common.R.id.passwordText)).setText("alex-drives-1");
        signIn.findViewById(com.galritro.apac.common.R.id.loginActionBtn).performClick();
        Screens.idleUntil(signIn::isFinishing);
        back(signIn);

        LoginActivity login = next(LoginActivity.class);
        Screens.idleUntil(() -> BaseActivity.progressDialog == null);
        CustomInputText driver = login.findViewById(R.id.user_name_txt);
        driver.setText("Alex");
        AutoCompleteTextView drivers = driver.getAutoCompleteInputView();
        Screens.idleUntil(() -> drivers.getAdapter().getCount() == 1);
        driver.setText("Alex Turner");
        ((CustomInputText) login.findViewById(R.id.branch_id_txt)).setText("BOT");
        Screens.button(login, login.getString(R.string.btn_login)).performClick();
        back(login);

        VehicleConfirmationActivity vehicle = next(VehicleConfirmationActivity.class);
        Spinner vehicles = ((CustomInputDropDown) vehicle.findViewById(R.id.vehicle_spinner)).getInputView();
        Screens.idleUntil(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 2);
        vehicles.setSelection(0);
        Screens.button(vehicle, vehicle.getString(R.string.btn_continue)).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.galritro.apac.common.R.id.confirmOkBtn).performClick();
        back(vehicle);

        // the workflow fetched the driver's runsheets for this vehicle and branch
        RunsheetSelectionActivity runsheets = next(RunsheetSelectionActivity.class);
        RecyclerView runsheetList = runsheets.findViewById(R.id.runsheet_recycler_view);
        assertEquals(1, runsheetList.getAdapter().getItemCount());
        assertEquals("#RS-101 - Alex Turner / XT41AB", ((TextView) runsheetList.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.runsheet_summary_lbl)).getText().toString());
        Screens.button(runsheets, runsheets.getString(R.string.btn_view_run)).performClick();
        back(runsheets);

        ViewRunActivity run = next(ViewRunActivity.class);
        assertEquals("mode_readonly", opened.intent.getStringExtra("mode"));
        assertEquals(2, ((RecyclerView) run.findViewById(R.id.job_item_recycler_view)).getAdapter().getItemCount());
        Screens.button(run, run.getString(R.string.btn_view_delivery)).performClick();
        back(run);

        ViewJobsActivity jobs = next(ViewJobsActivity.class);
        assertEquals("Runsheet #RS-101", ((TextView) jobs.findViewById(R.id.tv_dialog_header)).getText().toString());
        assertEquals(2, ((RecyclerView) jobs.findViewById(R.id.job_item_recycler_view)).getAdapter().getItemCount());
        Screens.button(jobs, jobs.getString(R.string.btn_txt_back)).performClick();
        back(jobs);

        // and back to the run
        next(ViewRunActivity.class);
        assertEquals("101", opened.intent.getStringExtra("runsheet.id"));
    }
}
