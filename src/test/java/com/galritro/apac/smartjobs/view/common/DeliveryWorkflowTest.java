package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import au.net.welnorix.cbor.CborExtractor;
import au.net.welnorix.cbor.model.ArrayItem;
import au.net.welnorix.cbor.model.MapItem;

import backoffice.Event;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * The app from its start, against the back-office stand-in, through workflow.lua to delivery
 * 1002 of the sample runsheet 101: the device registers and gets its config, the driver signs in
 * on the login screen, the workflow takes the run and its load, the driver photographs the
 * delivery, the customer signs for it and, as the job is finished, the photo and the signature
 * reach the back office. The steps before (run by WorkflowToTheRunTest and JobWorkflowTest) are
 * answered with the results their screens give; the camera and signature screens run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkflowScreenTest.JpegCamera.class)
public class DeliveryWorkflowTest {

    /**
     * The app registers under this id, and every attach2 event's "D" field must carry it.
     */
    private static final String DEVICE = "SCREENS3-DELIVERY";

    private WorkflowRun workflow;

    @Before
    public void registerTheDevice() throws Exception {
        // Camera 0 is registered before the workflow starts, so the camera step can open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        workflow = WorkflowRun.start(DEVICE);
    }

    @After
    public void stop() throws Exception {
        // Closes the run after each test, whether it passed or failed.
        workflow.close();
    }

    @Test
    public void aPhotographedAndSignedDeliverySendsEachAttachmentToTheBackOffice() throws Exception {
        workflow.startTheDelivery();
        // Each answer gives the named screen's result, and the workflow moves on to its next step.
        workflow.answer("ViewJobActivity", 2050);

        CameraActivity camera = workflow.open(CameraActivity.class);
        camera.findViewById(R.id.btnTakePhoto).performClick();
        camera.findViewById(R.id.btnAccept).performClick();
        // Hands the camera screen's own result to the workflow.
        workflow.back(camera);
        workflow.answer("ViewJobActivity", 2047);

        workflow.sign("Lee Park");
        workflow.answer("ViewJobActivity", 2023);
        workflow.answer("DialogActivity", 2001);

        // the job itself, completed, after its attachments
        assertNotNull(workflow.backOffice.awaitEvent(e -> "POST runsheets/101/jobs/1002/complete".equals(e.headers.get("httpMethod")), 15000));
        List<String> sent = new ArrayList<>();
        for (Event event : workflow.backOffice.events()) {
            if ("POST runsheets/101/jobs/1002/attach2".equals(event.headers.get("httpMethod"))) {
                assertEquals("application/cbor+gzip", event.headers.get("messageFormat"));
                // The body is gzip-compressed CBOR, and its first decoded item is the event map.
                MapItem body = (MapItem) CborExtractor.decode(event.body, "application/cbor+gzip").get(0);
                assertEquals(DEVICE, body.getString("D").getValue());
                // the event's job carries the attachment it sends, alone, with its file
                ArrayItem jobAttachments = body.getMap("job").getArray("jobAttachments");
                assertEquals(1, jobAttachments.size());
                MapItem attachment = jobAttachments.getMap(0).getMap("attachment");
                // The CBOR id is read as a long and turned into a string for findById. The sent
                // bytes must then equal the stored content.
                Attachment stored = SmartJobsDao.find(Attachment.class).findById(String.valueOf(attachment.getNumber("id").longValue()));
                assertArrayEquals(stored.getContent(), attachment.getByteString("content").getValue());
                sent.add(jobAttachments.getMap(0).getString("type").getValue() + " " + stored.getName());
            }
        }
        // The order checked below relies on the photo's event coming before the signature's in
        // events().
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches("PHOTO PODPhoto_1002_\\d+\\.jpg"));
        // The signature's name has no varying number, so it is compared exactly.
        assertEquals("POD PODSignature_1002.png", sent.get(1));
        workflow.next("ViewRunActivity");
    }
}
