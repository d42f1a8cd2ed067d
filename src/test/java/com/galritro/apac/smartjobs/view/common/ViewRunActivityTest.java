/*
 * Opens the run screen in in-progress mode for runsheet 101 and checks its title and two open
 * jobs, each with its customer and suburb. Tapping the second job and pressing next still returns
 * the first open job, because jobs must be taken in order. setUp starts the engine and imports the
 * runsheets, and tearDown closes the engine.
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
public class ViewRunActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.startEngine();
        Screens.importRunsheets(0);
    }

    @After
    public void tearDown() {
        Screens.app().closeEngine();
    }

    /**
     * The summary text at position; it throws NullPointerException if that row is not laid out.
     */
    private static String summary(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lbl_summary))
                .getText().toString();
    }

    @Test
    public void listsTheOpenJobsAndGivesTheNextJobInOrderEvenWhenAnotherIsTapped() {
        // as the workflow's RUN step opens it
        ViewRunActivity screen = Robolectric.buildActivity(ViewRunActivity.class, Screens.intent(ViewRunActivity.class,
                "mode", "mode_inprogress", "runsheet.id", "101", "SHOW_SUMMARY_BTN", "true",
                "SUMMARY_BTN_TEXT", "Home", "show.adhoc", "true")).setup().get();

        assertEquals("Runsheet #RS-101", ((TextView) screen.findViewById(R.id.title_txt)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.job_item_recycler_view);
        // Pickup 1001 comes first and delivery 1002 second, the order the next-job result depends
        // on.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(summary(list, 0), summary(list, 0).contains("Acme Foods") && summary(list, 0).contains("Mascot"));
        assertTrue(summary(list, 1), summary(list, 1).contains("Corner Grocer") && summary(list, 1).contains("Newtown"));

        // out of order jobs are not allowed here: the run goes on with its first open job
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Screens.button(screen, screen.getString(R.string.next_job)).performClick();

        assertEquals(2011, Shadows.shadowOf(screen).getResultCode());
        // The result is 1001, the first open job, not the tapped 1002; WorkflowRun answers this
        // step with the same code and a job.id extra.
        assertEquals("1001", Shadows.shadowOf(screen).getResultIntent().getStringExtra("job.id"));
    }
}
