package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backoffice.BackOffice;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.login.TNLoginActivity;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.utils.AppExecutors;
import com.karumi.dexter.Dexter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app from its start against the back-office stand-in, as a driver goes through it: the
 * device registers and takes its config, the permissions are allowed, WorkflowActivity opens and
 * workflow.lua opens each screen in turn, taking its result when the screen finishes.
 */
final class WorkflowRun implements AutoCloseable {

    /**
     * Kept only so that close can disconnect it.
     */
    final BackOffice backOffice;
    final ActivityController<WorkflowActivity> workflow;
    /** The screen the workflow opened last. */
    ShadowActivity.IntentForResult opened;
    /**
     * Screens started by open that haven't gone through back yet. close destroys any left here.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    private WorkflowRun(BackOffice backOffice) {
        this.backOffice = backOffice;
        // Dexter takes one permission request per process: one that an earlier test's screen
        // left waiting for its DexterActivity would refuse the workflow's
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        // Granted before the workflow is built, so it finds them granted when it sets up.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Built last, after the Dexter reset and the grants.
        workflow = Robolectric.buildActivity(WorkflowActivity.class).setup();
    }

    /** Starts the app as the device deviceId, once its SMARTJOBS service is on. */
    static WorkflowRun start(String deviceId) throws Exception {
        BackOffice backOffice = Screens.connect(deviceId);
        // The workflow is only built once the SMARTJOBS service shows as enabled in the settings.
        Screens.idleUntil(() -> Screens.app().sjSettingsProvider.isServiceEnabled("SMARTJOBS"));
        return new WorkflowRun(backOffice);
    }

    /** No driver is signed in: the workflow asks for one, who signs in on the login screen. */
    void signIn(String username, String password) throws Exception {
        // The workflow asks for a driver in a dialog, so it must be showing before its OK is
        // clicked.
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Screens.clickInDialog(com.galritro.apac.common.R.id.confirmOkBtn);
        TNLoginActivity login = open(TNLoginActivity.class);
        // New-driver mode first, then the username and password are typed into its fields.
        login.findViewById(com.galritro.apac.common.R.id.newDriverBtn).performClick();
        ((CustomInputText) login.findViewById(com.galritro.apac.common.R.id.userNameText)).setText(username);
        ((CustomInputText) login.findViewById(com.galritro.apac.common.R.id.passwordText)).setText(password);
        login.findViewById(com.galritro.apac.common.R.id.loginActionBtn).performClick();
        // Login finishes asynchronously. back reads its result only after it has finished.
        Screens.idleUntil(login::isFinishing);
        back(login);
    }

    /**
     * The driver signs in and starts runsheet 101, its steps answered with the results their
     * screens give: the in-progress run opens next.
     */
    void startTheRun() throws Exception {
        signIn("aturner", "alex-drives-1");
        // Answers must follow the order in which workflow.lua opens the steps. next asserts each
        // screen's name, so a step out of order fails here.
        answer("LoginActivity", 2039, "user.id", "11", "branch.id", "21");
        answer("VehicleConfirmationActivity", 2006, "vehicle.id", "41", "vehicle.registration", "XT41AB", "vehicle.state", "NSW");
        answer("RunsheetSelectionActivity", 2099, "runsheet.id", "101");
        answer("TrailerSelectionActivity", 2114);
        answer("ArrivalTimeActivity", 2112);
        answer("OdometerEntryActivity", 2069, "odometer", "120455");
        answer("VerifyLoadActivity", 2077);
        answer("ConfirmChepPalletsActivity", 2044, "chep.onboard", "0");
        answer("ViewRunActivity", 2009);
        answer("DialogActivity", 2001);
    }

    /** Then, from the run, the driver arrives at delivery 1002 and starts unloading: its screen is next. */
    void startTheDelivery() throws Exception {
        startTheRun();
        answer("ViewRunActivity", 2011, "job.id", "1002");
        // The delivery's screen opens twice in turn, and each opening is answered with its own
        // code.
        answer("ViewJobActivity", 2092);
        answer("ViewJobActivity", 2019);
    }

    /**
     * From the run, the driver arrives at pickup 1001, starts loading, scans its pallets (a TC57,
     * whose reads come as DataWedge broadcasts) and finishes it: the run is next.
     */
    void finishThePickup() throws Exception {
        // Set before the job screen opens, so the scan below comes as a broadcast.
        ShadowBuild.setModel("TC57");
        answer("ViewRunActivity", 2011, "job.id", "1001");
        // Each button finishes the job screen, and the workflow opens it again in its next state:
        // three openings in all.
        ViewJobActivity job = open(ViewJobActivity.class);
        Screens.button(job, job.getString(R.string.arrive_btn)).performClick();
        back(job);
        job = open(ViewJobActivity.class);
        Screens.button(job, job.getString(R.string.start_unloading_btn)).performClick();
        back(job);

        job = open(ViewJobActivity.class);
        Intent read = new Intent("barcodescan").addCategory(Intent.CATEGORY_DEFAULT);
        read.putExtra("com.symbol.datawedge.data_string", "PAL-4001");
        Screens.app().sendBroadcast(read);
        // The scan is handled before Finish Job is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        Screens.button(job, job.getString(R.string.finish_job_btn)).performClick();
        back(job);
        DialogActivity confirmFinish = open(DialogActivity.class);
        Screens.clickInDialog(R.id.confirmOkBtn);
        back(confirmFinish);
    }

    /** The signature screen the workflow opens next: name signs on its pad and accepts. */
    void sign(String name) throws Exception {
        SignatureActivity signature = open(SignatureActivity.class);
        SignatureActivityTest.sign(signature.findViewById(R.id.signaturePad));
        ((CustomInputText) signature.findViewById(R.id.driver_name)).setText(name);
        WorkflowScreenTest.button(signature, R.string.btn_accept).performClick();
        back(signature);
    }

    /** The screen (its simple class name) that the workflow opens next; the workflow pauses under it. */
    ShadowActivity.IntentForResult next(String screen) throws Exception {
        ShadowActivity shadow = shadowOf(workflow.get());
        // The workflow starts screens asynchronously, so the test waits until one is queued.
        Screens.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        // get, unlike peek, takes the intent off the queue, so the next call sees the following
        // screen.
        opened = shadow.getNextStartedActivityForResult();
        String name = opened.intent.getComponent().getClassName();
        // Only the simple class name is compared.
        assertEquals(screen, name.substring(name.lastIndexOf('.') + 1));
        // Paused as it would be under the screen it opened. result resumes it.
        workflow.pause();
        return opened;
    }

    /** The screen that the workflow opens next, started from the workflow's intent. */
    <T extends Activity> T open(Class<T> screen) throws Exception {
        next(screen.getSimpleName());
        // Started from the workflow's own intent, so the screen gets the extras workflow.lua set.
        ActivityController<T> controller = Robolectric.buildActivity(screen, opened.intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * The finished screen pauses, the workflow takes its result and comes to the front again, and
     * the screen goes.
     */
    void back(Activity screen) {
        // Fails if the screen wasn't started through open.
        ActivityController<?> controller = screens.stream().filter(c -> c.get() == screen).findFirst().get();
        // Paused before its result is taken, so anything the screen stores on pause is in place
        // before the workflow reads it.
        controller.pause();
        result(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.stop().destroy();
        screens.remove(controller);
    }

    /** A step whose screen this test doesn't run: the result (and extras) its code gives. */
    void answer(String screen, int resultCode, String... extras) throws Exception {
        next(screen);
        // An intent that carries only the given extras, taken as the screen's result.
        result(resultCode, Screens.intent(Activity.class, extras));
    }

    private void result(int resultCode, Intent data) {
        // The result is matched to the intent the workflow opened last.
        shadowOf(workflow.get()).receiveResult(opened.intent, resultCode, data);
        // Resuming lets the workflow go on and open its next step.
        workflow.resume();
    }

    @Override
    public void close() throws Exception {
        // the engine's thread ends its work (the screens' resume and pause broadcasts) first
        AppExecutors.Companion.getInstance().getDiskIO().submit(() -> { }).get();
        // a screen's error dialog closes itself later unless its screen is gone by then
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The workflow goes after the screens it opened.
        workflow.pause().stop().destroy();
        // Disconnected only after every screen is gone.
        Screens.disconnect(backOffice);
        // no event of this test goes out in a later one
        CommonDatabase.destroyInstance();
    }
}
