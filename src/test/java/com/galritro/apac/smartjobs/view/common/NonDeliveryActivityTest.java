/*
 * Opens the non-delivery screen in cancelled-job mode with notes for job 1002. The test checks
 * that continuing without a reason is refused. Once a cancellation reason and a note are entered,
 * the screen finishes with the reason's code, the notes and the job id. Runsheet data and stored
 * config are loaded in setUp and dropped with the engine in tearDown.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NonDeliveryActivityTest {

    @Before
    public void importData() throws Exception {
        Screens.startEngine();
        Screens.importRunsheet(0);
        Screens.storeConfig();
    }

    @After
    public void closeEngine() {
        Screens.app().closeEngine();
    }

    @Test
    public void aCancelledJobNeedsAReasonAndGivesItBackWithTheNotes() {
        // as the workflow's NON_DELIVERY step opens it, for the delivery
        NonDeliveryActivity screen = Robolectric.buildActivity(NonDeliveryActivity.class, Screens.intent(NonDeliveryActivity.class,
                "job.id", "1002", "non.delivered.mode.job.cancelled", "true", "non.delivered.show.notes", "true")).setup().get();
        // The title names the job as J-1002, not by its id 1002.
        assertEquals("Delivery variance - JOB #J-1002", ((TextView) screen.findViewById(R.id.non_delivery_title)).getText().toString());

        // no reason chosen
        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();
        // Refused with a dialog message, and the screen does not finish.
        assertEquals("Please select a reason for each item.", Screens.dialogText(R.id.msgTxt));
        assertFalse(screen.isFinishing());

        // the delivery's cancellation codes
        Screens.select(Screens.views(screen.findViewById(R.id.non_delivery_container), CustomInputDropDown.class).get(0), "No access");
        ((CustomInputText) screen.findViewById(R.id.notes_input)).setText("Gate locked");
        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();

        assertEquals(2059, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The codes extra holds NOACCESS, the code behind the picked label.
        assertEquals("NOACCESS", result.getStringExtra("non.delivered.codes"));
        assertEquals("Gate locked", result.getStringExtra("non.delivered.notes"));
        assertEquals("1002", result.getStringExtra("job.id"));
    }
}
