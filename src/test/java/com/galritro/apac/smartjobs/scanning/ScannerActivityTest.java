/*
 * Checks that the post-run screen takes barcode reads only while it is alive, on two device
 * models. For the "CATALINA" model it dispatches a read through BarcodeReader, and for "TC57" it
 * counts the receivers registered for the "barcodescan" broadcast. Before each test the workflow
 * engine is started and the current runsheet is set, and after each test the engine is closed.
 */
package com.galritro.apac.smartjobs.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.view.common.PostRunActivity;
import com.galritro.apac.smartjobs.view.common.WorkflowActivity;
import com.intermec.aidc.BarcodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /**
     * The application that Robolectric creates for the test; setup, teardown and the receiver
     * count all go through this one instance.
     */
    private final SJApplication app = (SJApplication) RuntimeEnvironment.getApplication();

    @Before
    public void startEngine() throws Exception {
        // The engine is started against a WorkflowActivity that is built but never set up, so that
        // activity's own lifecycle does not run.
        app.getEngine(Robolectric.buildActivity(WorkflowActivity.class).get(), "workflow");
        // the post-run screen reads the current runsheet's jobs
        WorkflowState current = new WorkflowState();
        current.setKey("CurrentRunsheet");
        // Ties the post-run screen to runsheet 101 through the "CurrentRunsheet" state row.
        current.setValue("101");
        SmartJobsDao.find(WorkflowState.class).update(current, "key = ?", "CurrentRunsheet");
    }

    @After
    public void closeEngine() {
        app.closeEngine();
    }

    private int barcodeReceivers() {
        // The lookup intent has the same action and the DEFAULT category, so it counts only
        // receivers whose filter would take a scan broadcast.
        return shadowOf(app).getReceiversForIntent(new Intent("barcodescan").addCategory(Intent.CATEGORY_DEFAULT)).size();
    }

    @Test
    public void aScreenTakesReadsOnlyWhileItIsOpen() {
        // The model chosen here decides which scanning path the screen sets up, so it must be set
        // before the screen is built.
        ShadowBuild.setModel("CATALINA");
        ActivityController<PostRunActivity> cn51 = Robolectric.buildActivity(PostRunActivity.class).setup();
        // dispatchBarcode reports whether anything took the read, so true means the open screen is
        // listening.
        assertTrue(BarcodeReader.dispatchBarcode("PAL-4001"));
        cn51.destroy();
        // The same read after destroy goes unclaimed, which shows the screen let go of the reader
        // when it closed.
        assertFalse(BarcodeReader.dispatchBarcode("PAL-4001"));

        ShadowBuild.setModel("TC57");
        ActivityController<PostRunActivity> tc57 = Robolectric.buildActivity(PostRunActivity.class).setup();
        // Exactly one receiver while the screen is open and none after destroy, so a registration
        // left over from destroy would fail here.
        assertEquals(1, barcodeReceivers());
        tc57.destroy();
        assertEquals(0, barcodeReceivers());
    }
}
