/*
 * Opens the home screen with the extras the workflow's HOME step sends while a runsheet runs,
 * after importing runsheets and setting the state keys for runsheet, vehicle and user. The list
 * rows are read as name=value pairs and checked against that state. The test also checks which
 * buttons appear, then taps the return button and reads the result the screen gives back.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.HomeInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        // The engine is started before the runsheets are imported and the state is written.
        Screens.startEngine();
        Screens.importRunsheets(0);
        Screens.state("CurrentRunsheet", "101");
        Screens.state("CurrentRego", "XT41AB");
        // the driver the workflow took at its login step
        Screens.state("CurrentUser", "11");
    }

    /**
     * Closes the engine after each test so the next one starts it again.
     */
    @After
    public void tearDown() {
        Screens.app().closeEngine();
    }

    @Test
    public void showsTheRunAndGivesLogoutBackButHidesFinishWhileJobsAreOpen() {
        // as the workflow's HOME step opens it while a runsheet is running
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Screens.intent(HomeActivity.class,
                "workflow.version", "1.0.0", "runsheet.started", "true", "show.adhoc", "true",
                "return.btn.txt", "Logout")).setup().get();

        ListAdapter rows = ((ListView) home.findViewById(R.id.homelist)).getAdapter();
        // Joins each row as name=value, so a failed assertion prints every row at once.
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            HomeInfo row = (HomeInfo) rows.getItem(i);
            values.add(row.getName() + "=" + row.getValue());
        }
        assertTrue(values.toString(), values.contains(home.getString(R.string.vehicle) + "=XT41AB"));
        // The state holds runsheet 101, but the row lists it as RS-101.
        assertTrue(values.toString(), values.contains(home.getString(R.string.current_runsheet) + "=RS-101"));
        assertTrue(values.toString(), values.contains(home.getString(R.string.workflow_version) + "=1.0.0"));
        // both jobs are still open: no finish
        assertNull(Screens.findButton(home, home.getString(R.string.btn_finish)));
        // Looks up the ad hoc task button that show.adhoc asks for.
        Screens.button(home, home.getString(R.string.btn_adhoc_task));

        // The button's label comes from the return.btn.txt extra.
        Screens.button(home, "Logout").performClick();

        ShadowActivity shadow = Shadows.shadowOf(home);
        assertEquals(2013, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The runsheet.started flag passed in is echoed in the result.
        assertEquals("true", result.getStringExtra("runsheet.started"));
    }
}
