/*
 * Checks the signature screen through WorkflowScreenTest's helpers: a stroke is drawn on the pad,
 * Accept is pressed with no signer's name given, and the screen must stay open with the
 * missing-name message. No proof-of-delivery attachment is saved for job 1002.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.util.List;

import org.junit.Test;

public class SignatureActivityTest extends WorkflowScreenTest {

    /** A stroke across the pad, as a finger draws it. */
    static void sign(View pad) {
        // All three events share the same down time; the move and up follow 50 and 100 ms later,
        // ending at (90, 20).
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    private static List<JobAttachment> proofOfDelivery() {
        // Proof-of-delivery attachments of job 1002; an accepted signature would add one.
        return SmartJobsDao.find(JobAttachment.class).get("jobId = ? AND type = ?", "1002", "POD");
    }

    @Test
    public void wantsTheNameOfWhoSigned() throws Exception {
        SignatureActivity screen = openStep("SIGNATURE", SignatureActivity.class);
        sign(screen.findViewById(R.id.signaturePad));

        button(screen, R.string.btn_accept).performClick();

        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.missing_name_error_message), shownMessage());
        assertEquals(0, proofOfDelivery().size());
    }
}
