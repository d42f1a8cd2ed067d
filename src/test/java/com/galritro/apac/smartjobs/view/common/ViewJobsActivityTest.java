/*
 * Opens the jobs screen in standard mode twice. For runsheet 999, which was never imported, it
 * finishes at once. For runsheet 101 it shows the header and both jobs with their addresses and
 * item ids, and the back button returns the runsheet id. The engine starts and runsheets are
 * imported before each test, and the engine is closed after it.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galritro.apac.smartjobs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ViewJobsActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.startEngine();
        Screens.importRunsheets(0);
    }

    @After
    public void tearDown() {
        Screens.app().closeEngine();
    }

    @Test
    public void closesAtOnceForAnUnknownRunsheetAndListsTheJobsOfAKnownOneWithTheirAddressesAndItems() {
        // as the workflow's JOBS step opens it
        ViewJobsActivity unknown = Robolectric.buildActivity(ViewJobsActivity.class, Screens.intent(ViewJobsActivity.class,
                "mode", "mode_standard", "runsheet.id", "999")).setup().get();
        // An unknown runsheet finishes the screen during setup, with the same result code the back
        // button gives below.
        assertTrue(unknown.isFinishing());
        assertEquals(2043, Shadows.shadowOf(unknown).getResultCode());

        ViewJobsActivity screen = Robolectric.buildActivity(ViewJobsActivity.class, Screens.intent(ViewJobsActivity.class,
                "mode", "mode_standard", "runsheet.id", "101")).setup().get();

        // The header is "Runsheet #" followed by the runsheet's number.
        assertEquals("Runsheet #RS-101", ((TextView) screen.findViewById(R.id.tv_dialog_header)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.job_item_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is the pickup; its summary puts customer, street address and postcode on separate
        // lines.
        String pickup = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lbl_summary))
                .getText().toString();
        // startsWith pins the leading lines exactly, while contains allows the item id to sit
        // anywhere later in the text.
        assertTrue(pickup, pickup.startsWith("Acme Foods\n5  Coal Pier Rd  Mascot  NSW\n2020"));
        assertTrue(pickup, pickup.contains("#ID PAL-4001"));

        Screens.button(screen, screen.getString(R.string.btn_txt_back)).performClick();

        assertEquals(2043, Shadows.shadowOf(screen).getResultCode());
        // The runsheet id is handed back so the step that follows knows which runsheet was viewed.
        assertEquals("101", Shadows.shadowOf(screen).getResultIntent().getStringExtra("runsheet.id"));
    }
}
