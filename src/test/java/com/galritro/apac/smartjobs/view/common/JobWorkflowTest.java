package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import backoffice.BackOffice;
import backoffice.Event;

import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.login.TNLoginActivity;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.SJApplication;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;

import java.lang.reflect.Field;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app from its start, against the back-office stand-in: it registers, gets its config, the
 * driver signs in, and workflow.lua takes them to a job whose item they scan before finishing it.
 * The screens of the other workflow steps (issues 11 and 13) aren't in this build yet: their
 * steps get the result the workflow's step table expects from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class JobWorkflowTest {

    private static final String DEVICE = "SCREENS2-E2E";

    private final SJApplication app = Screens.app();
    private BackOffice backOffice;
    private ActivityController<WorkflowActivity> workflow;

    @Before
    public void registerWithTheBackOffice() throws Exception {
        backOffice = BackOffice.start(Paths.get("stubs/backoffice/sample-data.json"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE.toLowerCase());
        app.commsThread.reconnect();
        String environment = app.commonUtils.environment();
        await(() -> app.commonUtils.companyKey() != null
                && CommonDatabase.get(app).configDao().isServiceEnabledSync(environment, "SMARTJOBS"));
        // as in a new process: Dexter keeps its one permission request per process, and an earlier
        // test's screen may have left one open
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // a TC57, whose reads come as DataWedge broadcasts
        ShadowBuild.setModel("TC57");
    }

    @After
    public void stop() {
        if (workflow != null) {
            workflow.pause().stop().destroy();
        }
        app.closeEngine();
        app.commsThread.interrupt();
        backOffice.close();
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen the workflow opens next, once it has opened it; the workflow pauses under it. */
    private ShadowActivity.IntentForResult nextScreen(String screen) {
        ShadowActivity shadow = shadowOf(workflow.get());
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(screen, started.intent.getComponent().getShortClassName().replace(".view.common.", ""));
        workflow.pause();
        return started;
    }

    /** Hands the workflow a screen's result, as Android does when the screen finishes. */
    private void returnToWorkflow(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(workflow.get()).receiveResult(started.intent, resultCode, data);
        workflow.resume();
    }

    /** A step whose screen isn't in this build: the result the step table expects from it. */
    private void answer(String screen, int resultCode, String... extras) {
        returnToWorkflow(nextScreen(screen), resultCode, Screens.intent(Activity.class, extras));
    }

    /** Opens the workflow's next screen, one of this build's. */
    private <T extends Activity> Screen<T> open(Class<T> screen) {
        ShadowActivity.IntentForResult started = nextScreen(screen.getSimpleName());
        return new Screen<>(started, Robolectric.buildActivity(screen, started.intent).setup());
    }

    private final class Screen<T extends Activity> {
        final ShadowActivity.IntentForResult started;
        final ActivityController<T> controller;

        Screen(ShadowActivity.IntentForResult started, ActivityController<T> controller) {
            this.started = started;
            this.controller = controller;
        }

        T get() {
            return controller.get();
        }

        /** Once the screen has finished: it pauses, the workflow takes its result. */
        void close() {
            assertTrue(get().isFinishing());
            controller.pause();
            returnToWorkflow(started, shadowOf(get()).getResultCode(), shadowOf(get()).getResultIntent());
            controller.stop().destroy();
        }
    }

    private Event jobEvent(String action) throws InterruptedException {
        Event event = backOffice.awaitEvent(e -> ("POST runsheets/101/jobs/1001/" + action).equals(e.headers.get("httpMethod")), 10000);
        assertNotNull("no " + action + " event in " + backOffice.events(), event);
        return event;
    }

    @Test
    public void theDriverScansAJobsItemAndFinishesTheJob() throws Exception {
        workflow = Robolectric.buildActivity(WorkflowActivity.class).setup();

        // the sign-in check: a driver logs in on the login screen
        ShadowDialog.getLatestDialog().findViewById(com.galritro.apac.common.R.id.confirmOkBtn).performClick();
        ShadowActivity.IntentForResult loginRequest = shadowOf(workflow.get()).getNextStartedActivityForResult();
        assertEquals(10001, loginRequest.requestCode);
        workflow.pause();
        ActivityController<TNLoginActivity> login = Robolectric.buildActivity(TNLoginActivity.class, loginRequest.intent).setup();
        login.get().findViewById(com.galritro.apac.common.R.id.newDriverBtn).performClick();
        ((CustomInputText) login.get().findViewById(com.galritro.apac.common.R.id.userNameText)).setText("aturner");
        ((CustomInputText) login.get().findViewById(com.galritro.apac.common.R.id.passwordText)).setText("alex-drives-1");
        login.get().findViewById(com.galritro.apac.common.R.id.loginActionBtn).performClick();
        await(() -> login.get().isFinishing());
        login.pause();
        shadowOf(workflow.get()).receiveResult(loginRequest.intent, shadowOf(login.get()).getResultCode(), null);
        workflow.resume();
        assertEquals(11L, (long) TNUserManager.Companion.getLoggedInUser(app).getId());

        // user, branch, vehicle and runsheet; the workflow fetches the runsheet from the back office
        answer("LoginActivity", 2039, "user.id", "11", "branch.id", "21");
        answer("VehicleConfirmationActivity", 2006, "vehicle.id", "41", "vehicle.registration", "XT41AB", "vehicle.state", "NSW");
        answer("RunsheetSelectionActivity", 2099, "runsheet.id", "101");
        answer("TrailerSelectionActivity", 2114);
        answer("ArrivalTimeActivity", 2112);
        answer("OdometerEntryActivity", 2069, "odometer", "12345");

        Screen<VerifyLoadActivity> verifyLoad = open(VerifyLoadActivity.class);
        Screens.bottomButton(verifyLoad.get(), verifyLoad.get().getString(R.string.btn_verify_load)).performClick();
        Screens.clickInDialog(R.id.okBtn);
        verifyLoad.close();

        answer("ConfirmChepPalletsActivity", 2044, "chep.onboard", "0");
        answer("ViewRunActivity", 2009);
        Screen<DialogActivity> confirmStart = open(DialogActivity.class);
        Screens.clickInDialog(R.id.confirmOkBtn);
        confirmStart.close();
        // the run's next job: the pickup
        answer("ViewRunActivity", 2011, "job.id", "1001");

        Screen<ViewJobActivity> job = open(ViewJobActivity.class);
        Screens.bottomButton(job.get(), job.get().getString(R.string.arrive_btn)).performClick();
        job.close();
        job = open(ViewJobActivity.class);
        Screens.bottomButton(job.get(), job.get().getString(R.string.start_unloading_btn)).performClick();
        job.close();

        job = open(ViewJobActivity.class);
        Intent read = new Intent("barcodescan").addCategory(Intent.CATEGORY_DEFAULT);
        read.putExtra("com.symbol.datawedge.data_string", "PAL-4001");
        app.sendBroadcast(read);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.bottomButton(job.get(), job.get().getString(R.string.finish_job_btn)).performClick();
        job.close();
        Screen<DialogActivity> confirmFinish = open(DialogActivity.class);
        Screens.clickInDialog(R.id.confirmOkBtn);
        confirmFinish.close();
        nextScreen("ViewRunActivity");

        jobEvent("arrive");
        jobEvent("start");
        JsonObject completed = jobEvent("complete").json().getAsJsonObject("job");
        assertEquals("COMPLETED", completed.get("status").getAsString());
        // the scanned pallets
        assertEquals(4, completed.getAsJsonArray("jobItems").get(0).getAsJsonObject().get("loadedQuantity").getAsInt());
    }
}
