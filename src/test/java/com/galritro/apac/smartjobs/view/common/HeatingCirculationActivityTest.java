/*
 * Drives the heating step's screen the same way as the demurrage tests, reusing
 * DemurrageActivityTest.today for the pickers. A submitted circulation period comes back as a
 * result and, after handBack, appears as a second row when the step is reopened. A finish earlier
 * than the start is refused with a toast and the screen stays open.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galritro.apac.common.ui.CustomInputDateTime;
import com.galritro.apac.smartjobs.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HeatingCirculationActivityTest extends WorkflowScreenTest {

    @Test
    public void givesBackAPeriodThatTheJobThenLists() throws Exception {
        HeatingCirculationActivity screen = openStep("HEATING", HeatingCirculationActivity.class);
        // The description names the job as J-1002, built from the shared string resource.
        assertEquals(screen.getString(R.string.heating_circulation_description, "J-1002"),
                ((TextView) screen.findViewById(R.id.formDesc)).getText().toString());

        // Picks the circulation heating type before the times are set.
        screen.findViewById(R.id.heating_type_circulation).performClick();
        ((CustomInputDateTime) screen.findViewById(R.id.start_time_input)).setDate(DemurrageActivityTest.today(10, 0));
        ((CustomInputDateTime) screen.findViewById(R.id.finish_time_input)).setDate(DemurrageActivityTest.today(11, 30));
        button(screen, R.string.btn_submit).performClick();

        assertEquals(2034, shadowOf(screen).getResultCode());
        // The chosen type comes back by its label, "Circulation".
        assertEquals("Circulation", shadowOf(screen).getResultIntent().getStringExtra("form.heating.type"));
        handBack(screen);

        ListView periods = openStep("HEATING", HeatingCirculationActivity.class).findViewById(R.id.entriesList);
        assertEquals(2, periods.getCount());
        // Row 1 is the period just added; its type panel shows the label.
        TextView type = periods.getAdapter().getView(1, null, periods).findViewById(R.id.type_panel);
        assertEquals("Circulation", type.getText().toString());
    }

    @Test
    public void refusesAFinishBeforeTheStart() throws Exception {
        HeatingCirculationActivity screen = openStep("HEATING", HeatingCirculationActivity.class);
        ((CustomInputDateTime) screen.findViewById(R.id.start_time_input)).setDate(DemurrageActivityTest.today(10, 0));
        ((CustomInputDateTime) screen.findViewById(R.id.finish_time_input)).setDate(DemurrageActivityTest.today(9, 0));

        button(screen, R.string.btn_submit).performClick();

        // A finish at 09:00 against a 10:00 start is refused.
        assertFalse(screen.isFinishing());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(screen.getString(R.string.start_finish_time_error),
                ((TextView) toast.getView().findViewById(R.id.text_custom_toast_message)).getText().toString());
    }
}
