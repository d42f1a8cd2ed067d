package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import au.net.welnorix.cbor.CborExtractor;
import au.net.welnorix.cbor.model.MapItem;

import backoffice.BackOffice;
import backoffice.Event;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.login.TNLoginActivity;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app from its start, against the back-office stand-in, through workflow.lua to delivery
 * 1002 of the sample runsheet 101: the device registers and gets its config, the driver signs in
 * on the login screen, the workflow takes the run and its load, the customer signs for the
 * delivery and, as the job is finished, the signature reaches the back office. The screens of
 * the other screen issues (not in this build) are answered here with the results their code
 * gives; the CHEP pallets and signature screens run.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryWorkflowTest {

    private static final String DEVICE = "SCREENS3-DELIVERY";
    private static final String SCREENS = "com.galritro.apac.smartjobs.view.common.";

    private final SJApplication app = (SJApplication) RuntimeEnvironment.getApplication();
    private BackOffice backOffice;
    private ActivityController<WorkflowActivity> workflow;

    @Before
    public void registerTheDevice() throws Exception {
        // Dexter takes one permission request at a time, in a static; a request of an earlier
        // test whose DexterActivity never ran would refuse the workflow's
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        backOffice = BackOffice.start(Paths.get("stubs/backoffice/sample-data.json"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE.toLowerCase());
        app.commsThread.reconnect();
        await(() -> app.sjSettingsProvider.isServiceEnabled("SMARTJOBS"));
    }

    @After
    public void stop() {
        if (workflow != null) {
            workflow.pause().stop().destroy();
        }
        app.closeEngine();
        app.commsThread.interrupt();
        if (backOffice != null) {
            backOffice.close();
        }
        CommonDatabase.destroyInstance();
    }

    @Test
    public void aSignedDeliverySendsItsSignatureToTheBackOffice() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        workflow = Robolectric.buildActivity(WorkflowActivity.class).setup();

        // No driver yet: the workflow asks for one and the driver signs in
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmOkBtn).performClick();
        ShadowActivity.IntentForResult loginScreen = shadowOf(workflow.get()).getNextStartedActivityForResult();
        TNLoginActivity login = Robolectric.buildActivity(TNLoginActivity.class, loginScreen.intent).setup().get();
        login.findViewById(R.id.newDriverBtn).performClick();
        ((CustomInputText) login.findViewById(R.id.userNameText)).setText("aturner");
        ((CustomInputText) login.findViewById(R.id.passwordText)).setText("alex-drives-1");
        login.findViewById(R.id.loginActionBtn).performClick();
        await(login::isFinishing);
        giveBack(loginScreen, login);

        answer("LoginActivity", 2039, "user.id", "11", "branch.id", "21");
        answer("VehicleConfirmationActivity", 2006, "vehicle.id", "41", "vehicle.registration", "XT41AB", "vehicle.state", "NSW");
        answer("RunsheetSelectionActivity", 2099, "runsheet.id", "101");
        answer("TrailerSelectionActivity", 2114);
        answer("ArrivalTimeActivity", 2112);
        answer("OdometerEntryActivity", 2069, "odometer", "120455");
        answer("VerifyLoadActivity", 2077);
        ShadowActivity.IntentForResult chepScreen = next("ConfirmChepPalletsActivity");
        ConfirmChepPalletsActivity chep = Robolectric.buildActivity(ConfirmChepPalletsActivity.class, chepScreen.intent).setup().get();
        WorkflowScreenTest.button(chep, R.string.btn_continue).performClick();
        giveBack(chepScreen, chep);
        answer("ViewRunActivity", 2009);
        answer("DialogActivity", 2001);
        answer("ViewRunActivity", 2011, "job.id", "1002");
        answer("ViewJobActivity", 2092);
        answer("ViewJobActivity", 2019);
        answer("ViewJobActivity", 2047);

        ShadowActivity.IntentForResult signatureScreen = next("SignatureActivity");
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, signatureScreen.intent).setup().get();
        SignatureActivityTest.sign(signature.findViewById(R.id.signaturePad));
        ((CustomInputText) signature.findViewById(R.id.driver_name)).setText("Lee Park");
        WorkflowScreenTest.button(signature, R.string.btn_accept).performClick();
        giveBack(signatureScreen, signature);
        answer("ViewJobActivity", 2023);
        answer("DialogActivity", 2001);

        Event event = backOffice.awaitEvent(e -> "POST runsheets/101/jobs/1002/attach2".equals(e.headers.get("httpMethod")), 15000);
        assertNotNull("no attachment event in " + backOffice.events(), event);
        assertEquals("application/cbor+gzip", event.headers.get("messageFormat"));
        MapItem body = (MapItem) CborExtractor.decode(event.body, "application/cbor+gzip").get(0);
        MapItem jobAttachment = body.getMap("job").getArray("jobAttachments").getMap(0);
        assertEquals("POD", jobAttachment.getString("type").getValue());
        assertEquals("Lee Park", jobAttachment.getString("notes").getValue());
        Attachment stored = SmartJobsDao.find(Attachment.class).get("name = ?", "PODSignature_1002.png").get(0);
        assertArrayEquals(stored.getContent(), jobAttachment.getMap("attachment").getByteString("content").getValue());
        assertEquals(DEVICE, body.getString("D").getValue());
        // then the job itself, completed
        assertNotNull(backOffice.awaitEvent(e -> "POST runsheets/101/jobs/1002/complete".equals(e.headers.get("httpMethod")), 15000));
        next("ViewRunActivity");
    }

    /** The next screen the workflow opened, which must be that one. */
    private ShadowActivity.IntentForResult next(String screen) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(workflow.get()).getNextStartedActivityForResult()) != null);
        assertEquals(SCREENS + screen, started[0].intent.getComponent().getClassName());
        return started[0];
    }

    /** A screen of another issue, answered with the result code and extras its code gives. */
    private void answer(String screen, int resultCode, String... extras) {
        ShadowActivity.IntentForResult started = next(screen);
        Intent data = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        result(started, resultCode, data);
    }

    /** The screen's result back to the workflow activity, which then comes to the front again. */
    private void giveBack(ShadowActivity.IntentForResult started, Activity screen) {
        result(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void result(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        workflow.pause();
        shadowOf(workflow.get()).receiveResult(started.intent, resultCode, data);
        workflow.resume();
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
