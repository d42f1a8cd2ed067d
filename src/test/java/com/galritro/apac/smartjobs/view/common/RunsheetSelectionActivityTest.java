/*
 * Checks the runsheet picker as the workflow's RUNSHEETS step opens it, with sample runsheets 0
 * and 1 imported into the local database. The test reads the listed summaries, tries View Run
 * without a choice, then taps the first runsheet and continues. It checks the result code and the
 * chosen runsheet's id. The engine opened in setUp is closed after each test.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
public class RunsheetSelectionActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.startEngine();
        // Two runsheets imported, so the list below must show exactly two rows, in import order.
        Screens.importRunsheets(0, 1);
    }

    @After
    public void tearDown() {
        Screens.app().closeEngine();
    }

    @Test
    public void listsTheRunsheetsAsksForAChoiceToViewOneAndContinuesWithTheOneTapped() {
        // as the workflow's RUNSHEETS step opens it
        RunsheetSelectionActivity screen = Robolectric.buildActivity(RunsheetSelectionActivity.class,
                Screens.intent(RunsheetSelectionActivity.class, "RUNSHEET_SELECTION_MODE_SHOW_FROM_DB", "true",
                        "RUNSHEET_SELECTION_SHOW_REFRESH", "true", "SHOW_BACK_RUN_BTN", "true",
                        "company.workflow.version", "1.0.0")).setup().get();

        RecyclerView list = screen.findViewById(R.id.runsheet_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("#RS-101 - Alex Turner / XT41AB",
                ((TextView) first.itemView.findViewById(R.id.runsheet_summary_lbl)).getText().toString());
        assertEquals("#RS-102 - Sam Nguyen / XT42CD", ((TextView) list.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.runsheet_summary_lbl)).getText().toString());

        // View Run with no runsheet chosen is refused with a warning
        Screens.button(screen, screen.getString(R.string.btn_view_run)).performClick();
        assertEquals(screen.getString(R.string.select_runsheet_error_message), Screens.dialogMessage());
        assertFalse(screen.isFinishing());

        // Tapping the first row chooses runsheet 101; Continue then finishes with result 2099 and
        // that id.
        first.itemView.performClick();
        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();

        assertEquals(2099, Shadows.shadowOf(screen).getResultCode());
        assertEquals("101", Shadows.shadowOf(screen).getResultIntent().getStringExtra("runsheet.id"));
    }
}
