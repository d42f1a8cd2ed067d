/*
 * Checks the depot screen at a run's end against a run put into a known state: the engine started,
 * sample runsheet 0 imported, the sample config stored, then the pickup set to completed and one
 * delivery item given a refused variance. The test opens the screen with the intent the workflow
 * builds, scans through the reader's dispatch and ticks the pickup row. It then reads the result
 * code and extras the screen hands back. The engine opened in runDone is closed after each test.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;
import com.intermec.aidc.BarcodeReader;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PostRunActivityTest {

    /**
     * Order matters here: startEngine creates the workflow state keys that the update below
     * matches on, and the job and item ids only exist once runsheet 0 is imported.
     */
    @Before
    public void runDone() throws Exception {
        Screens.startEngine();
        Screens.importRunsheet(0);
        Screens.storeConfig();
        // the run as the workflow leaves it: the pickup completed, the delivery's pallets refused
        WorkflowState current = new WorkflowState();
        current.setKey("CurrentRunsheet");
        current.setValue("101");
        // update matches on the key, so it changes the row startEngine created rather than adding
        // one.
        SmartJobsDao.find(WorkflowState.class).update(current, "key = ?", "CurrentRunsheet");
        Dao<Job> jobs = SmartJobsDao.find(Job.class);
        // Ids 1001 (the pickup) and 3002 (a pallet of the delivery) come from sample runsheet 0.
        Job pickup = jobs.findById("1001");
        pickup.setStatus("COMPLETED");
        jobs.update(pickup, "id = ?", "1001");
        Dao<JobItem> jobItems = SmartJobsDao.find(JobItem.class);
        JobItem refused = jobItems.findById("3002");
        // This variance code is what puts the item on the screen's non-delivered list, labelled
        // "Refused by customer" at the check below.
        refused.setUnloadedVarianceCode("REFUSED");
        jobItems.update(refused, "id = ?", "3002");
        // a CN51, whose reads come through the Intermec reader
        ShadowBuild.setModel("CATALINA");
    }

    @After
    public void closeEngine() {
        // Closes what startEngine opened, so the next test starts its own engine.
        Screens.app().closeEngine();
    }

    @Test
    public void scansTheItemsBackAtTheDepotAndRefusesAnItemNotOnTheList() {
        // as the workflow's POST_RUN step opens it
        PostRunActivity screen = Robolectric.buildActivity(PostRunActivity.class, Screens.intent(PostRunActivity.class)).setup().get();
        // The first row of the non-delivered list is the refused pallet PAL-4001 of job J-1002.
        LinearLayout refused = screen.findViewById(R.id.non_delivered_items_container);
        assertEquals("Item PAL-4001 (job J-1002): Refused by customer", ((TextView) refused.getChildAt(0).findViewById(R.id.job_item_lbl)).getText().toString());
        View pickupRow = ((LinearLayout) screen.findViewById(R.id.completed_pickups_container)).getChildAt(0);
        assertEquals("Pickup job J-1001", ((TextView) pickupRow.findViewById(R.id.job_item_lbl)).getText().toString());

        // A barcode not on the non-delivered list is refused with a dialog rather than ignored.
        BarcodeReader.dispatchBarcode("PAL-4999");
        assertEquals("The item PAL-4999 is not part of non delivered items!", Screens.dialogText(R.id.msgTxt));

        // Scanning a listed barcode ticks that row's checkbox without a dialog.
        BarcodeReader.dispatchBarcode("PAL-4001");
        assertTrue(((CheckBox) refused.getChildAt(0).findViewById(R.id.job_item_checkbox)).isChecked());
        pickupRow.findViewById(R.id.checkbox_item_container).performClick();
        // Ticking the pickup row must leave the screen open; only Next Step finishes it.
        assertFalse(screen.isFinishing());

        Screens.button(screen, screen.getString(R.string.btn_next_step)).performClick();

        assertEquals(2065, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // the refused item, then the pickup's item, by their ids
        assertEquals(Arrays.asList("4001", "4001"), Utils.decodeToStringList(result.getStringExtra("depot.items.scanned")));
        // Empty because the one listed item was scanned and the pickup row was ticked.
        assertEquals("", result.getStringExtra("items.not.scanned"));
        assertEquals("0", result.getStringExtra("chep.pallets.unloaded"));
    }
}
