/*
 * Opens the verify-load screen for runsheet 101 with display templates and checks its list of
 * jobs, items and spacers. It then shortens one item's quantity, which is refused until a reason
 * is chosen, and takes the pickup off the load with its own reason. After two dialogs it reads the
 * screen's result extras. Before each test the engine starts, the first runsheet is imported and
 * the config is stored; after each test the engine is closed.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.utils.Utils;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A tall screen lets the RecyclerView lay out all six rows at once;
 * findViewHolderForAdapterPosition returns null for a row that is not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class VerifyLoadActivityTest {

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

    /** The list's row at position, after the list has drawn its changes. */
    private static View row(RecyclerView list, int position) {
        // Runs the main looper's queued work, such as a relayout after a click, so the returned
        // holder shows the latest state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Throws NullPointerException if position is out of range or not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aChangedQuantityNeedsAReasonAndACancelledJobComesBackWithItsOwn() {
        // as the workflow's VERIFY_LOAD step opens it
        VerifyLoadActivity screen = Robolectric.buildActivity(VerifyLoadActivity.class, Screens.intent(VerifyLoadActivity.class,
                "runsheet.id", "101", "SHOW_CANCEL_BTN", "true", "DISPLAY_TEMPLATE", "<b>{{job.customerName}}</b><br>Order# {{job.customerOrderNumber}}",
                "ITEM_DETAILS_TEMPLATE", "{{item.description}}")).setup().get();
        RecyclerView list = screen.findViewById(R.id.jobs_recycler_view);
        // the delivery (highest seq) first, each job followed by its item and a spacer
        assertEquals(6, list.getAdapter().getItemCount());
        // The template's <br> becomes a newline and the bold tag adds no text; this delivery has
        // no order number, so "Order# " is left empty.
        assertEquals("Corner Grocer\nOrder# ", ((TextView) row(list, 0).findViewById(R.id.runsheet_summary_lbl)).getText().toString());
        View deliveryItem = row(list, 1);
        assertEquals("Pallet of tinned tomatoes", ((TextView) deliveryItem.findViewById(R.id.job_item_lbl)).getText().toString());
        assertEquals("4", ((EditText) deliveryItem.findViewById(R.id.input_qty)).getText().toString());
        assertEquals("Acme Foods\nOrder# ACME-88", ((TextView) row(list, 3).findViewById(R.id.runsheet_summary_lbl)).getText().toString());

        // one pallet short, with no reason yet
        deliveryItem.findViewById(R.id.btn_minus_qty).performClick();
        Screens.button(screen, screen.getString(R.string.btn_verify_load)).performClick();
        assertEquals("Please select a reason for every change.", Screens.dialogText(R.id.msgTxt));
        // The error dialog keeps the screen open, with no result set.
        assertFalse(screen.isFinishing());
        Screens.select((CustomInputDropDown) row(list, 1).findViewById(R.id.item_change_spinner), "Refused by customer");

        // the pickup taken off the load, with the pickup's cancellation reason
        row(list, 3).findViewById(R.id.verify_check).performClick();
        Screens.select((CustomInputDropDown) row(list, 3).findViewById(R.id.reason_spinner), "Site closed");

        Screens.button(screen, screen.getString(R.string.btn_verify_load)).performClick();
        assertEquals("Some Job quantities have changed. Continue?", Screens.dialogText(R.id.confirmMsgTxt));
        // OK on the quantity question leads straight to the load restraint message, which must
        // also be dismissed before the screen finishes.
        Screens.clickInDialog(R.id.confirmOkBtn);
        assertEquals(screen.getString(R.string.load_restraint_message), Screens.dialogText(R.id.msgTxt));
        Screens.clickInDialog(R.id.okBtn);

        // The same code WorkflowRun answers the VerifyLoadActivity step with.
        assertEquals(2077, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // Each pair of lists is parallel: the cancelled job 1001 pairs with CLOSED, the code
        // behind the "Site closed" label.
        assertEquals(Arrays.asList("1001"), Utils.decodeToStringList(result.getStringExtra("jobs.cancelled")));
        assertEquals(Arrays.asList("CLOSED"), Utils.decodeToStringList(result.getStringExtra("jobs.cancelled.reason")));
        // Item 3002 went from 4 to 3, and REFUSED is the code chosen through "Refused by
        // customer".
        assertEquals(Arrays.asList("3002"), Utils.decodeToStringList(result.getStringExtra("items.qty.changed")));
        assertEquals(Arrays.asList("3"), Utils.decodeToStringList(result.getStringExtra("items.qty.changed.qty")));
        assertEquals(Arrays.asList("REFUSED"), Utils.decodeToStringList(result.getStringExtra("items.qty.changed.reason")));
    }
}
