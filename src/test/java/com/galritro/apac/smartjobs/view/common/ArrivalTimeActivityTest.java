/*
 * Checks the arrival-time screen for runsheet 101. Pressing Continue with no arrival time shows an
 * error and keeps the screen open. With both times set, the screen finishes with result 2112 and
 * stores each time as a runsheet attribute in the app's date-time format. The engine is started
 * and the sample runsheets are imported before each test, and the engine is closed after.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galritro.apac.common.ui.CustomInputDateTime;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ArrivalTimeActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.startEngine();
        // The screen works on runsheet 101, so the runsheet must be in the database before the
        // screen opens.
        Screens.importRunsheets(0);
    }

    @After
    public void tearDown() {
        Screens.app().closeEngine();
    }

    private static String stored(String key) {
        // Fetches the attribute with the given key on runsheet 101.
        List<RunsheetAttribute> rows = SmartJobsDao.find(RunsheetAttribute.class).get("key = ? and runsheetId = ?", key, "101");
        // Exactly one row per key and runsheet, so a time written twice would fail here.
        assertEquals(1, rows.size());
        return rows.get(0).getValue();
    }

    @Test
    public void refusesAnEmptyArrivalTimeThenStoresBothTimesForTheRunsheet() {
        // as the workflow's ARRIVAL step opens it
        ArrivalTimeActivity screen = Robolectric.buildActivity(ArrivalTimeActivity.class,
                Screens.intent(ArrivalTimeActivity.class, "runsheet.id", "101")).setup().get();

        // Continue is pressed before any date is set, so the empty-arrival check runs first.
        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();
        assertEquals(screen.getString(R.string.time_arrived_at_site_error_message), Screens.dialogMessage());
        assertFalse(screen.isFinishing());

        // The arrival time is 45 minutes before now and loading starts 30 minutes before now, so
        // arrival comes before loading.
        Date arrived = new Date(System.currentTimeMillis() - 45 * 60000);
        Date started = new Date(System.currentTimeMillis() - 30 * 60000);
        ((CustomInputDateTime) screen.findViewById(R.id.time_arrived_at_site_text)).setDate(arrived);
        ((CustomInputDateTime) screen.findViewById(R.id.time_started_loading_text)).setDate(started);
        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();

        assertEquals(2112, Shadows.shadowOf(screen).getResultCode());
        // Expected values are formatted with the app's own date-time formatter, so they match
        // whatever precision that format keeps.
        SimpleDateFormat format = new com.galritro.apac.common.device.Utils(screen).getDateTimeFormatter();
        assertEquals(format.format(arrived), stored("loadArrivalTime"));
        assertEquals(format.format(started), stored("loadStartTime"));
    }
}
