/*
 * Drives ViewJobActivity under Robolectric with the runsheet that Screens imports before each
 * test, after delivery job 1002 has been set to STARTED. Reads arrive as DataWedge broadcasts. The
 * buttons come from JSON extras, each with a label and a resultCode, and a pressed button's code
 * becomes the screen's result, with the job's items as JSON in job.items. The tests cover scanning
 * an unknown and a known item, which count a row shows, loading by weight, and the items returned
 * when a second button follows a proof-of-delivery button.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The 1600 dp tall screen gives room for the item rows and buttons to be laid out, so
 * findViewHolderForAdapterPosition(0) finds a row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ViewJobActivityTest {

    /** The workflow's buttons for a started job (jobButtons("STARTED") in workflow.lua). */
    private static final String STARTED_BUTTONS = "[{\"alignment\":\"left\",\"label\":\"Back\",\"resultCode\":2016,\"style\":\"button.style.red\",\"visible\":true},"
            + "{\"alignment\":\"left\",\"label\":\"Notes\",\"resultCode\":2018,\"style\":\"button.style.blue\",\"visible\":true},"
            + "{\"alignment\":\"left\",\"label\":\"Non Delivery\",\"resultCode\":2058,\"style\":\"button.style.red\",\"visible\":true},"
            + "{\"alignment\":\"right\",\"label\":\"More\",\"resultCode\":2105,\"style\":\"button.style.blue\",\"visible\":true},"
            + "{\"alignment\":\"right\",\"label\":\"Take Photo\",\"resultCode\":2050,\"style\":\"button.style.blue\",\"visible\":false},"
            + "{\"alignment\":\"right\",\"label\":\"Signature\",\"resultCode\":2047,\"style\":\"button.style.blue\",\"visible\":true},"
            + "{\"alignment\":\"right\",\"label\":\"Finish Job\",\"resultCode\":2023,\"style\":\"button.style.green\",\"visible\":true}]";

    /** A Back button and a POD button, which asks for a signature or a photo first. */
    private static final String BACK_AND_POD_BUTTONS = "[{\"alignment\":\"left\",\"label\":\"Back\",\"resultCode\":2016,\"style\":\"button.style.red\",\"visible\":true},"
            + "{\"alignment\":\"right\",\"label\":\"Finish Job\",\"resultCode\":2093,\"style\":\"button.style.green\",\"visible\":true}]";

    @Before
    public void deliveryStarted() throws Exception {
        Screens.startEngine();
        Screens.importRunsheet(0);
        Screens.storeConfig();
        Dao<Job> jobs = SmartJobsDao.find(Job.class);
        // Runsheet 0 supplies jobs 1001 and 1002 and items 3001 and 3002, which the tests read by
        // id.
        Job delivery = jobs.findById("1002");
        delivery.setStatus("STARTED");
        // Written back by id so the STARTED status is in the store before any screen opens.
        jobs.update(delivery, "id = ?", "1002");
        // a TC57, whose reads come as DataWedge broadcasts
        ShadowBuild.setModel("TC57");
    }

    @After
    public void closeEngine() {
        Screens.app().closeEngine();
    }

    private static void scan(String barcode) {
        // In these tests, a TC57 read takes this form: action barcodescan, the default category
        // and the DataWedge data_string extra.
        Intent read = new Intent("barcodescan").addCategory(Intent.CATEGORY_DEFAULT);
        read.putExtra("com.symbol.datawedge.data_string", barcode);
        Screens.app().sendBroadcast(read);
        // Idles 100 ms of main-looper time so the broadcast is delivered and the UI reacts before
        // the test checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aScanUnloadsAnItemAndAButtonHandsTheJobBack() throws Exception {
        // as the workflow's JOB step opens a started delivery
        ActivityController<ViewJobActivity> controller = Robolectric.buildActivity(ViewJobActivity.class, Screens.intent(ViewJobActivity.class,
                "job.id", "1002", "runsheet.id", "101", "TITLE_TEXT", "DELIVERY JOB", "ITEM_DETAILS_MODE", "3",
                "ITEM_DETAILS_TEMPLATE", "{{item.description}}", "should.show.held.ui", "true", "is_scan_supported", "true",
                "VIEW_JOB_BUTTONS", STARTED_BUTTONS)).setup();
        ViewJobActivity screen = controller.get();
        // The title extra DELIVERY JOB is shown as Delivery job, so the screen changes its case.
        assertEquals("Delivery job", ((TextView) screen.findViewById(R.id.title_txt)).getText().toString());
        assertEquals("Rear lane, ring the bell", ((TextView) screen.findViewById(R.id.notes)).getText().toString().trim());
        RecyclerView items = screen.findViewById(R.id.job_item_recycler_view);
        // Idling lets the RecyclerView bind its rows; before that, the first view holder can be
        // missing.
        shadowOf(Looper.getMainLooper()).idle();
        View row = items.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Pallet of tinned tomatoes", ((TextView) row.findViewById(R.id.job_item_lbl)).getText().toString());
        assertFalse(((CheckBox) row.findViewById(R.id.job_item_checkbox)).isChecked());

        scan("PAL-4999");
        // PAL-4999 is not on the job, so the scan opens a message dialog instead of checking a
        // row.
        assertEquals("The item PAL-4999 is not part of this Job!", Screens.dialogText(R.id.msgTxt));

        scan("PAL-4001");
        row = items.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((CheckBox) row.findViewById(R.id.job_item_checkbox)).isChecked());
        // A single scan of PAL-4001 checks its row and sets the quantity to 4, the value the
        // result and the store must also hold below.
        assertEquals("4", ((EditText) row.findViewById(R.id.input_qty)).getText().toString());

        Screens.button(screen, "Non Delivery").performClick();
        // The result is read after pause, the step where the unloaded count is stored, as the
        // final assertion shows.
        controller.pause();

        // 2058 is Non Delivery's resultCode in STARTED_BUTTONS.
        assertEquals(2058, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("1002", result.getStringExtra("job.id"));
        assertEquals(4, new JSONArray(result.getStringExtra("job.items")).getJSONObject(0).getInt("unloadedQuantity"));
        // kept when the screen pauses
        assertEquals(4, SmartJobsDao.find(JobItem.class).findById("3002").getUnloadedQuantity());
    }

    private static ActivityController<ViewJobActivity> open(String jobId, String... extras) {
        // Six fixed strings, three key-value pairs, come first and the caller's pairs follow; for
        // example, open("1001", "is_scan_supported", "true") gives eight strings.
        String[] keysAndValues = new String[extras.length + 6];
        System.arraycopy(new String[]{"job.id", jobId, "ITEM_DETAILS_MODE", "3", "VIEW_JOB_BUTTONS", BACK_AND_POD_BUTTONS}, 0, keysAndValues, 0, 6);
        System.arraycopy(extras, 0, keysAndValues, 6, extras.length);
        ActivityController<ViewJobActivity> controller = Robolectric.buildActivity(ViewJobActivity.class, Screens.intent(ViewJobActivity.class, keysAndValues)).setup();
        // Idled so the rows are bound before callers read them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String shownQuantity(ViewJobActivity screen) {
        RecyclerView items = screen.findViewById(R.id.job_item_recycler_view);
        return ((EditText) items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.input_qty)).getText().toString();
    }

    @Test
    public void aCountedItemShowsItsCountNotTheOneBeforeIt() {
        Dao<JobItem> jobItems = SmartJobsDao.find(JobItem.class);
        JobItem delivered = jobItems.findById("3002");
        delivered.setLoadedQuantity(4);
        delivered.setUnloadedQuantity(10);
        // Delivery item 3002 gets loaded 4 and unloaded 10; pickup item 3001 below gets loaded 10
        // with no unloaded count set.
        jobItems.update(delivered, "id = ?", "3002");
        JobItem picked = jobItems.findById("3001");
        picked.setLoadedQuantity(10);
        jobItems.update(picked, "id = ?", "3001");

        // The delivery row shows 10, its unloaded count, not the loaded 4 that comes before it;
        // the pickup row shows its loaded 10.
        assertEquals("10", shownQuantity(open("1002").get()));
        assertEquals("10", shownQuantity(open("1001").get()));
    }

    @Test
    public void aScannedPickupItemIsLoadedByWeight() throws Exception {
        // These extras point the row at the item's weight and at the loaded-weight field, so the
        // load lands in loadedWeight.
        ViewJobActivity screen = open("1001", "is_scan_supported", "true",
                "ORIGINAL_QTY_FIELD", "itemWeight", "LOADED_QTY_FIELD", "jobItemLoadedWeight").get();
        scan("PAL-4001");
        // unchecked, then scanned again
        RecyclerView items = screen.findViewById(R.id.job_item_recycler_view);
        // The row is unchecked before the second scan; after that rescan, the result must hold
        // 800.0, compared with a delta of 0.
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.job_item_checkbox).performClick();
        scan("PAL-4001");
        Screens.button(screen, "Back").performClick();

        assertEquals(800.0, new JSONArray(shadowOf(screen).getResultIntent().getStringExtra("job.items")).getJSONObject(0).getDouble("loadedWeight"), 0);
    }

    @Test
    public void ignoredItemsGoBackOnceWhenAButtonIsPressedAgain() throws Exception {
        // Items of type PALLET are passed as the type to ignore.
        ViewJobActivity screen = open("1002", "IGNORE_ITEMS_OF_TYPE", "PALLET").get();
        Screens.button(screen, "Finish Job").performClick();
        // Finish Job opens a dialog first; its button is clicked before Back is pressed.
        ShadowDialog.getLatestDialog().findViewById(com.galritro.apac.common.R.id.dialogBtn).performClick();
        Screens.button(screen, "Back").performClick();

        // After the two presses, job.items holds one entry, so items are not returned twice.
        assertEquals(1, new JSONArray(shadowOf(screen).getResultIntent().getStringExtra("job.items")).length());
    }
}
