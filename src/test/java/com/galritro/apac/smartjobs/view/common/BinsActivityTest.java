/*
 * Checks the bins screen for job 1002. When a bins photo is already stored and counts are kept in
 * the workflow's "BinsData" state, the screen fills its fields from that state and gives back
 * edited counts as JSON, which the workflow stores as the job's "bins" attribute. Without a photo,
 * submitting bins is refused, and the photo button hands control to the camera while the entered
 * counts are kept.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.galritro.apac.common.camera_legacy.Photo;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.model.JobAttribute;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class BinsActivityTest extends WorkflowScreenTest {

    @Test
    public void givesBackTheCountsForTheJob() throws Exception {
        // Back from the bins photo, which the camera stored, with the counts the workflow kept
        byte[] jpeg = jpeg();
        // Builds an attachment for job 1002 from the camera shadow's JPEG bytes.
        JobAttachment photo = Utils.createAttachment(app, "1002", new Photo("BinsPhoto_1002_1.jpg", null, 0, jpeg.length, jpeg));
        // The photo is stored as a BINS attachment, so the screen sees a bins photo already taken
        // and does not ask for one.
        Utils.insertAttachmentsIntoDB(1002, JobAttachment.Type.BINS, Collections.singletonList(photo), Collections.singletonList(photo.getAttachment()));
        // The screen fills its fields from this state, which is why delivered reads "2" and the
        // comment reads "side gate".
        Screens.state("BinsData", "{\"delivered\":\"2\",\"collected\":\"1\",\"comments\":\"side gate\"}");
        BinsActivity screen = openStep("BINS", BinsActivity.class);
        CustomInputText delivered = screen.findViewById(R.id.bins_delivered_input);
        assertEquals("2", delivered.getText());
        assertEquals("side gate", ((CustomInputText) screen.findViewById(R.id.additionalComments)).getText());

        // Only the delivered count changes, so the result must show 3 delivered while collected
        // and comments keep their stored values.
        delivered.setText("3");
        button(screen, R.string.btn_submit).performClick();

        // A submit finishes with result 2106.
        assertEquals(2106, shadowOf(screen).getResultCode());
        assertEquals("1002", shadowOf(screen).getResultIntent().getStringExtra("job.id"));
        String bins = shadowOf(screen).getResultIntent().getStringExtra("bins.data");
        JSONObject counts = new JSONObject(bins);
        assertEquals("3", counts.getString("delivered"));
        assertEquals("1", counts.getString("collected"));
        assertEquals("side gate", counts.getString("comments"));
        handBack(screen);
        // After the hand-back, the same JSON string is stored as the job's "bins" attribute.
        assertEquals(bins, SmartJobsDao.find(JobAttribute.class).get("jobId = ? AND key = ?", "1002", "bins").get(0).getValue());
    }

    @Test
    public void wantsAPhotoOfBinsDeliveredOrCollected() throws Exception {
        BinsActivity screen = openStep("BINS", BinsActivity.class);
        ((CustomInputText) screen.findViewById(R.id.bins_delivered_input)).setText("2");
        ((CustomInputText) screen.findViewById(R.id.bins_collected_input)).setText("0");

        button(screen, R.string.btn_submit).performClick();

        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.bins_photo_mandatory_message), shownMessage());
        button(screen, R.string.btn_photo).performClick();
        // The photo button finishes with result 2107, and the workflow then opens the camera
        // screen.
        assertEquals(2107, shadowOf(screen).getResultCode());
        handBack(screen);
        assertEquals("CameraActivity", openedNext());
        // The count entered before leaving is kept in "BinsData", so it is there again when the
        // screen reopens.
        assertEquals("2", new JSONObject(SmartJobsDao.find(WorkflowState.class).get("key = ?", "BinsData").get(0).getValue()).getString("delivered"));
    }
}
