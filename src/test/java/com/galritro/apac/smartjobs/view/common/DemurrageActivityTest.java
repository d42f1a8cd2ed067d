/*
 * Drives the demurrage step's screen through the inherited openStep, button and handBack helpers.
 * Each test fills the start and finish pickers, taps submit, and checks either the result code and
 * extras the activity sets or the toast it shows instead. The first two tests hand the result back
 * and reopen the same step, so the fresh screen's delays list shows whether the submitted delay
 * was kept for the job. Both expect two rows there after one submission.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galritro.apac.common.ui.CustomInputDateTime;
import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.smartjobs.R;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DemurrageActivityTest extends WorkflowScreenTest {

    /**
     * Returns a time on the current day at the given hour and minute, with seconds fixed at 30.
     * Milliseconds stay as Calendar.getInstance gave them, so two calls with equal arguments can
     * differ. Tests therefore compare only formatted or listed text, never Date objects.
     */
    static Date today(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 30);
        return calendar.getTime();
    }

    @Test
    public void givesBackADelayThatTheJobThenLists() throws Exception {
        DemurrageActivity screen = openStep("DEMURRAGE", DemurrageActivity.class);
        // the placeholder and the default reasons
        assertEquals(8, ((CustomInputDropDown) screen.findViewById(R.id.reason_spinner)).getInputView().getCount());

        // no reason chosen: the screen takes the times alone
        ((CustomInputDateTime) screen.findViewById(R.id.start_time_input)).setDate(today(10, 0));
        ((CustomInputDateTime) screen.findViewById(R.id.finish_time_input)).setDate(today(10, 45));
        // Submits with the reason spinner left on its placeholder.
        button(screen, R.string.btn_submit).performClick();

        assertEquals(2036, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        Date start = today(10, 0);
        // Clears the 30 seconds from the expected start. The assertion below holds only if the
        // returned start carries zero seconds or the formatter leaves seconds out.
        start.setSeconds(0);
        assertEquals(app.commonUtils.getDateTimeFormatter().format(start), result.getStringExtra("form.delay.start"));
        // With no reason chosen, the reason extra is absent while the subreason is "n/a". Compare
        // the next test, where a reason without a subreason gives a null subreason.
        assertNull(result.getStringExtra("form.delay.reason"));
        assertEquals("n/a", result.getStringExtra("form.delay.subreason"));
        assertEquals("1002", result.getStringExtra("job.id"));
        // Hands the result back before reopening the step, so the new delay reaches the job's
        // list.
        handBack(screen);

        ListView delays = openStep("DEMURRAGE", DemurrageActivity.class).findViewById(R.id.delaysList);
        assertEquals(2, delays.getCount());
        // Builds a fresh row view for position 1 and reads its delay text.
        String delay = ((TextView) delays.getAdapter().getView(1, null, delays).findViewById(R.id.delay_info)).getText().toString();
        // 10:00 to 10:45 gives 45 minutes, listed as "45mins".
        assertTrue(delay, delay.contains("45mins"));
    }

    @Test
    public void aDelayWhoseSubReasonIsNotChosenIsListedToo() throws Exception {
        DemurrageActivity screen = openStep("DEMURRAGE", DemurrageActivity.class);
        // Picks a reason but leaves the subreason unchosen.
        Screens.select(screen.findViewById(R.id.reason_spinner), "Unloading delay");
        ((CustomInputDateTime) screen.findViewById(R.id.start_time_input)).setDate(today(11, 0));
        ((CustomInputDateTime) screen.findViewById(R.id.finish_time_input)).setDate(today(11, 20));
        button(screen, R.string.btn_submit).performClick();
        assertNull(shadowOf(screen).getResultIntent().getStringExtra("form.delay.subreason"));
        handBack(screen);

        ListView delays = openStep("DEMURRAGE", DemurrageActivity.class).findViewById(R.id.delaysList);
        assertEquals(2, delays.getCount());
    }

    @Test
    public void refusesAFinishBeforeTheStart() throws Exception {
        DemurrageActivity screen = openStep("DEMURRAGE", DemurrageActivity.class);
        ((CustomInputDateTime) screen.findViewById(R.id.start_time_input)).setDate(today(10, 0));
        ((CustomInputDateTime) screen.findViewById(R.id.finish_time_input)).setDate(today(9, 0));

        button(screen, R.string.btn_submit).performClick();

        // A finish at 09:00 against a 10:00 start keeps the screen open.
        assertFalse(screen.isFinishing());
        Toast toast = ShadowToast.getLatestToast();
        // The message is read from the toast's custom view, not from its default text.
        assertEquals("Finish time cannot be before the start time!",
                ((TextView) toast.getView().findViewById(R.id.text_custom_toast_message)).getText().toString());
    }
}
