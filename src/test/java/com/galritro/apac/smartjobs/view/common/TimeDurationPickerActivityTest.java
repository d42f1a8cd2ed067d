/*
 * Checks the duration picker as the workflow's TIME step opens it for job 1002: its header, the
 * hour floor at 0, a cleared field counting from 0, and the seconds Continue hands back.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.galritro.apac.smartjobs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeDurationPickerActivityTest {

    @Test
    public void theButtonsSetHoursAndMinutesAndContinueHandsBackTheSeconds() {
        // as the workflow's TIME step opens it
        TimeDurationPickerActivity screen = Robolectric.buildActivity(TimeDurationPickerActivity.class,
                Screens.intent(TimeDurationPickerActivity.class, "job.id", "1002")).setup().get();
        assertEquals("Time for job 1002", ((TextView) screen.findViewById(R.id.header)).getText().toString());

        // hours don't go below 0
        screen.findViewById(R.id.btnHHMinus).performClick();
        // Minus at 0 leaves hours at 0.
        assertEquals("0", ((TextView) screen.findViewById(R.id.hhInput)).getText().toString());
        // a cleared field counts from 0
        ((TextView) screen.findViewById(R.id.hhInput)).setText("");
        // Two hour presses from a cleared field give 2 hours; three minute presses give 30
        // minutes, as the expected result shows.
        for (int button : new int[]{R.id.btnHHPlus, R.id.btnHHPlus, R.id.btnMMPlus, R.id.btnMMPlus, R.id.btnMMPlus}) {
            screen.findViewById(button).performClick();
        }

        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();

        assertEquals(2094, shadowOf(screen).getResultCode());
        // 2 h 30 min comes back as 2*3600 + 30*60 = 9000 seconds, as a String.
        assertEquals(String.valueOf(2 * 3600 + 30 * 60), shadowOf(screen).getResultIntent().getStringExtra("EXTRA_TIME_DURATION_IN_SEC"));
    }
}
