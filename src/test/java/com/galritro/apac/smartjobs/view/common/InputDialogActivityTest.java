/*
 * Opens the input dialog in reason mode, as the HOLD step does for job 1002. The test checks that
 * OK is refused until a reason is picked. Once a reason and a comment are entered, the activity
 * finishes with the reason's code, the comment and the job id. Runsheet data and stored config are
 * loaded first, and the reason list comes from the delivery's cancellation codes.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InputDialogActivityTest {

    /**
     * Starts the engine before the runsheet and config are stored in it.
     */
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

    @Test
    public void aReasonIsRequiredAndComesBackWithItsComment() {
        // as the workflow's HOLD step opens it, for the delivery
        InputDialogActivity screen = Robolectric.buildActivity(InputDialogActivity.class, Screens.intent(InputDialogActivity.class,
                "title", "Hold", "message", "Reason", "dialog_input_mode_reason_dialog", "true", "job.id", "1002")).setup().get();
        // The activity shows its inputs in a dialog, so every view is looked up through the latest
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hold", Screens.dialogText(R.id.customTxtHeading));

        // no reason chosen
        dialog.findViewById(R.id.customOkBtn).performClick();
        // The refusal is shown in the dialog's message view, and the activity stays open.
        assertEquals("Please select a reason.", Screens.dialogText(R.id.msgTxt));
        assertFalse(screen.isFinishing());

        // the delivery's cancellation codes
        Screens.select(Screens.views(dialog.findViewById(R.id.customContainer), CustomInputDropDown.class).get(0), "No access");
        ((CustomInputText) dialog.findViewById(R.id.notes_input)).setText("Gate locked");
        dialog.findViewById(R.id.customOkBtn).performClick();

        assertEquals(2001, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The result carries the reason's code, NOACCESS, not the label that was picked.
        assertEquals("NOACCESS", result.getStringExtra("input.result.code"));
        assertEquals("Gate locked", result.getStringExtra("input.comments"));
        assertEquals("1002", result.getStringExtra("job.id"));
    }
}
