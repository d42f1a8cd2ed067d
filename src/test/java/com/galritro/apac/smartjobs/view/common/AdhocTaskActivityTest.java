/*
 * Drives the ad-hoc task screen through the shared WorkflowScreenTest helpers. A rest break is
 * chosen in the type dropdown, given a reason from the configured list, timed and submitted. The
 * test then checks the timer and reason broadcasts sent to the workflow, the result code and
 * extras, and the screen the workflow opens next. A second test checks that submitting before the
 * timer has run is refused with a message.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.db.model.Config;
import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.smartjobs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class AdhocTaskActivityTest extends WorkflowScreenTest {

    /** The screen's timer and reason broadcasts to the workflow. */
    private List<String> broadcasts() {
        // Collects only broadcasts whose "receive.action" extra starts with "timer." or "reason.",
        // each written as action and ad-hoc type. Reason broadcasts also carry their data, as in
        // "reason.selected Rest Break EXTRA".
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getStringExtra("receive.action");
            if (action != null && (action.startsWith("timer.") || action.startsWith("reason."))) {
                sent.add(action + " " + intent.getStringExtra("adhoc.type") + (action.startsWith("reason.") ? " " + intent.getStringExtra("data") : ""));
            }
        }
        return sent;
    }

    /**
     * Extras are passed on to openStep as key and value pairs, in the order the callers give them.
     */
    private AdhocTaskActivity restBreak(String... extras) throws Exception {
        // from the home screen
        Screens.state("PreviousStep", "HOME");
        AdhocTaskActivity screen = openStep("ADHOC", AdhocTaskActivity.class, extras);
        ((CustomInputDropDown) screen.findViewById(R.id.adhoc_type_spinner)).setSelectedValue("Rest Break");
        // Running the main looper lets the dropdown's selection handling finish before the caller
        // looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void timesARestBreakAndGivesItBackWithItsReason() throws Exception {
        // the company's ad-hoc reasons, here asked for
        CommonDatabase.get(app).configDao().add(new Config(app.commonUtils.environment(), "SMARTJOBS", "variance.adhoc",
                "[{\"id\": 8, \"code\": \"EXTRA\", \"description\": \"Extra pickup\"}]", null, "REMOTE"));
        AdhocTaskActivity screen = restBreak("adhoc.reason.required", "true");
        // the workflow's four types after the placeholder
        assertEquals(5, ((CustomInputDropDown) screen.findViewById(R.id.adhoc_type_spinner)).getInputView().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rest_break_layout).getVisibility());
        CustomInputDropDown reasons = screen.findViewById(R.id.adhoc_reason_spinner);
        assertEquals(View.VISIBLE, reasons.getVisibility());

        reasons.setSelectedValue("Extra pickup");
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btn_start_rest).performClick();
        // Each step asks for confirmation, and confirm() answers it before the next click.
        confirm();
        screen.findViewById(R.id.btn_stop_rest).performClick();
        confirm();
        button(screen, R.string.btn_submit).performClick();
        confirm();

        // distinct() drops repeats of the same broadcast, while the order reason, start, end must
        // still hold.
        assertEquals(List.of("reason.selected Rest Break EXTRA", "timer.start Rest Break", "timer.end Rest Break"), broadcasts().stream().distinct().collect(Collectors.toList()));
        assertEquals(2061, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The type shown as "Rest Break" comes back as the code "REST_BREAK".
        assertEquals("REST_BREAK", result.getStringExtra("adhoc_types"));
        assertEquals("EXTRA", result.getStringExtra("adhoc.reason.code"));
        assertEquals("true", result.getStringExtra("adhoc_standalone"));
        long start = Long.parseLong(result.getStringExtra("adhoc.start"));
        // The start time must be positive and no later than the end time, which shows the timer
        // ran in order.
        assertTrue(start > 0 && start <= Long.parseLong(result.getStringExtra("adhoc.end")));
        // the workflow sends the task and goes back
        handBack(screen);
        assertEquals("HomeActivity", openedNext());
    }

    @Test
    public void wantsTheBreakTimedBeforeItIsSubmitted() throws Exception {
        AdhocTaskActivity screen = restBreak();

        button(screen, R.string.btn_submit).performClick();

        assertFalse(screen.isFinishing());
        // Without a started timer, submit leaves the screen open and shows the start-timer
        // message.
        assertEquals(screen.getString(R.string.start_timer_before_submit), shownMessage());
    }
}
