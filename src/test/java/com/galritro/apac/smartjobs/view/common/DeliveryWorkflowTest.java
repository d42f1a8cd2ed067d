package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import au.net.welnorix.cbor.CborExtractor;
import au.net.welnorix.cbor.model.MapItem;

import backoffice.Event;

import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app from its start, against the back-office stand-in, through workflow.lua to delivery
 * 1002 of the sample runsheet 101: the device registers and gets its config, the driver signs in
 * on the login screen, the workflow takes the run and its load, the customer signs for the
 * delivery and, as the job is finished, the signature reaches the back office. The steps before
 * (run by WorkflowToTheRunTest and JobWorkflowTest) are answered with the results their screens
 * give; the CHEP pallets and signature screens run.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryWorkflowTest {

    private static final String DEVICE = "SCREENS3-DELIVERY";

    private WorkflowRun workflow;

    @Before
    public void registerTheDevice() throws Exception {
        workflow = WorkflowRun.start(DEVICE);
    }

    @After
    public void stop() throws Exception {
        workflow.close();
    }

    @Test
    public void aSignedDeliverySendsItsSignatureToTheBackOffice() throws Exception {
        workflow.signIn("aturner", "alex-drives-1");

        workflow.answer("LoginActivity", 2039, "user.id", "11", "branch.id", "21");
        workflow.answer("VehicleConfirmationActivity", 2006, "vehicle.id", "41", "vehicle.registration", "XT41AB", "vehicle.state", "NSW");
        workflow.answer("RunsheetSelectionActivity", 2099, "runsheet.id", "101");
        workflow.answer("TrailerSelectionActivity", 2114);
        workflow.answer("ArrivalTimeActivity", 2112);
        workflow.answer("OdometerEntryActivity", 2069, "odometer", "120455");
        workflow.answer("VerifyLoadActivity", 2077);
        ConfirmChepPalletsActivity chep = workflow.open(ConfirmChepPalletsActivity.class);
        WorkflowScreenTest.button(chep, R.string.btn_continue).performClick();
        workflow.back(chep);
        workflow.answer("ViewRunActivity", 2009);
        workflow.answer("DialogActivity", 2001);
        workflow.answer("ViewRunActivity", 2011, "job.id", "1002");
        workflow.answer("ViewJobActivity", 2092);
        workflow.answer("ViewJobActivity", 2019);
        workflow.answer("ViewJobActivity", 2047);

        SignatureActivity signature = workflow.open(SignatureActivity.class);
        SignatureActivityTest.sign(signature.findViewById(R.id.signaturePad));
        ((CustomInputText) signature.findViewById(R.id.driver_name)).setText("Lee Park");
        WorkflowScreenTest.button(signature, R.string.btn_accept).performClick();
        workflow.back(signature);
        workflow.answer("ViewJobActivity", 2023);
        workflow.answer("DialogActivity", 2001);

        Event event = workflow.backOffice.awaitEvent(e -> "POST runsheets/101/jobs/1002/attach2".equals(e.headers.get("httpMethod")), 15000);
        assertNotNull("no attachment event in " + workflow.backOffice.events(), event);
        assertEquals("application/cbor+gzip", event.headers.get("messageFormat"));
        MapItem body = (MapItem) CborExtractor.decode(event.body, "application/cbor+gzip").get(0);
        MapItem jobAttachment = body.getMap("job").getArray("jobAttachments").getMap(0);
        assertEquals("POD", jobAttachment.getString("type").getValue());
        assertEquals("Lee Park", jobAttachment.getString("notes").getValue());
        Attachment stored = SmartJobsDao.find(Attachment.class).get("name = ?", "PODSignature_1002.png").get(0);
        assertArrayEquals(stored.getContent(), jobAttachment.getMap("attachment").getByteString("content").getValue());
        assertEquals(DEVICE, body.getString("D").getValue());
        // then the job itself, completed
        assertNotNull(workflow.backOffice.awaitEvent(e -> "POST runsheets/101/jobs/1002/complete".equals(e.headers.get("httpMethod")), 15000));
        workflow.next("ViewRunActivity");
    }
}
