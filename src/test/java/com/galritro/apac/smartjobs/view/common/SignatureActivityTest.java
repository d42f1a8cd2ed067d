package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.util.List;

import org.junit.Test;

public class SignatureActivityTest extends WorkflowScreenTest {

    /** A stroke across the pad, as a finger draws it. */
    static void sign(View pad) {
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    private static List<JobAttachment> proofOfDelivery() {
        return SmartJobsDao.find(JobAttachment.class).get("jobId = ? AND type = ?", "1002", "POD");
    }

    @Test
    public void storesTheSignatureAsTheJobsProofOfDelivery() throws Exception {
        SignatureActivity screen = openStep("SIGNATURE", SignatureActivity.class);
        String header = ((TextView) screen.findViewById(R.id.header)).getText().toString();
        assertTrue(header, header.endsWith("for job J-1002"));

        sign(screen.findViewById(R.id.signaturePad));
        ((CustomInputText) screen.findViewById(R.id.driver_name)).setText("Lee Park");
        button(screen, R.string.btn_accept).performClick();

        assertEquals(2049, shadowOf(screen).getResultCode());
        assertEquals("0", shadowOf(screen).getResultIntent().getStringExtra("sign.driver.score"));
        List<JobAttachment> pod = proofOfDelivery();
        assertEquals(1, pod.size());
        assertEquals("Lee Park", pod.get(0).getNotes());
        Attachment signature = SmartJobsDao.find(Attachment.class).get("jobAttachmentId = ?", String.valueOf(pod.get(0).getId())).get(0);
        assertEquals("PODSignature_1002.png", signature.getName());
        // a PNG
        assertEquals(0x89, signature.getContent()[0] & 0xff);
        handBack(screen);
        assertEquals("ViewJobActivity", openedNext());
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
