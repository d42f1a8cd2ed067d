/*
 * Builds DialogActivity directly with Robolectric, passing the extras the workflow's steps pass,
 * and checks both of its modes. In multiple-choice mode each text becomes a button and the result
 * code tells which was tapped. In confirm mode the dialog waits until a finish broadcast closes
 * it. Both modes are checked through the Screens helpers, which read the latest shown dialog.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.galritro.apac.smartjobs.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void aChoiceGivesItsNumberAndAFinishBroadcastClosesAConfirmation() {
        // as the workflow's JOB_MORE step opens it
        DialogActivity more = Robolectric.buildActivity(DialogActivity.class, Screens.intent(DialogActivity.class,
                "type", "multiple.choice", "title", "More", "action.texts", "Delay,Heating,Bins,Time on site,Temperature,Hold")).setup().get();
        assertEquals("More", Screens.dialogText(R.id.choiceTxtHeading));
        // Collects the buttons under the dialog's container in layout order, one per
        // comma-separated text.
        java.util.List<Button> choices = Screens.views(ShadowDialog.getLatestDialog().findViewById(R.id.container), Button.class);
        assertEquals("Hold", choices.get(5).getText().toString());
        choices.get(5).performClick();
        // The result code carries the choice: the sixth text, at index 5, gives 10006.
        assertEquals(10006, shadowOf(more).getResultCode());

        // as CONFIRM_FINISH_JOB opens it, with a timeout that isn't a number, which means none
        DialogActivity confirm = Robolectric.buildActivity(DialogActivity.class, Screens.intent(DialogActivity.class,
                "type", "confirm", "title", "Confirmation", "message", "Are you sure you want to finish this job?",
                "timeout", "soon")).setup().get();
        assertEquals("Are you sure you want to finish this job?", Screens.dialogText(R.id.confirmMsgTxt));
        // Runs five minutes of main-looper time. Because "soon" is not a number, no timeout closes
        // the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(confirm.isFinishing());

        confirm.sendBroadcast(new Intent("com.galritro.apac.smartjobs.workflow.action.dialog.finish"));
        // Idles the looper so the broadcast is delivered before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirm.isFinishing());
        assertEquals(2004, shadowOf(confirm).getResultCode());
    }
}
