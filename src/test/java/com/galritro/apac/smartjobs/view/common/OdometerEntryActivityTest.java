/*
 * Opens the odometer screen at the start of runsheet 101 for vehicle XT42CD. The test checks that
 * the screen shows the vehicle and offers no back button, since a reading is required there.
 * Continuing with an empty reading is refused with a dialog. A reading entered afterwards comes
 * back with the start-of-run flag.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class OdometerEntryActivityTest {

    @Before
    public void setUp() throws Exception {
        // Starts the engine before the runsheets are imported into it.
        Screens.startEngine();
        Screens.importRunsheets(0);
    }

    @After
    public void tearDown() {
        Screens.app().closeEngine();
    }

    @Test
    public void showsTheVehicleRefusesAnEmptyReadingAndGivesTheReadingBack() {
        // as the workflow's ODOMETER step opens it at the run's start
        OdometerEntryActivity screen = Robolectric.buildActivity(OdometerEntryActivity.class,
                Screens.intent(OdometerEntryActivity.class, "runsheet.id", "101", "vehicle.reg", "XT42CD",
                        "odometer_start_run", "true")).setup().get();

        // The registration shown comes from the vehicle.reg extra.
        assertEquals("XT42CD", ((TextView) screen.findViewById(R.id.currentVehicleText)).getText().toString());
        // a reading is needed at the run's start: no back
        assertNull(Screens.findButton(screen, screen.getString(R.string.btn_back)));

        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();
        // An empty reading is refused with the reading error dialog, and the screen stays open.
        assertEquals(screen.getString(R.string.odo_reading_error_message), Screens.dialogMessage());
        assertFalse(screen.isFinishing());

        ((CustomInputText) screen.findViewById(R.id.odo_txt)).setText("182345");
        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();

        assertEquals(2069, Shadows.shadowOf(screen).getResultCode());
        Intent result = Shadows.shadowOf(screen).getResultIntent();
        assertEquals("182345", result.getStringExtra("odometer"));
        // The start-of-run flag passed in is echoed as text.
        assertEquals("true", result.getStringExtra("odometer_start_run"));
    }
}
