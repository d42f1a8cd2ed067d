/*
 * Checks the camera screen opened at the workflow's CAMERA step for job 1002. One photo is taken
 * and accepted, and it must be stored as a PHOTO attachment named after the job, with the bytes
 * the JpegCamera shadow gives. The camera's own temporary file must be removed, and the workflow
 * must go back to the job screen. A second test checks that accepting is refused when notes are
 * required and none was given.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@Config(shadows = WorkflowScreenTest.JpegCamera.class)
public class CameraActivityTest extends WorkflowScreenTest {

    @Before
    public void backCamera() {
        // Registers camera 0 with default CameraInfo, so the screen has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @Test
    public void storesThePhotoForTheJob() throws Exception {
        CameraActivity camera = openStep("CAMERA", CameraActivity.class);
        // At this step the header shows the POD photo title and the notes button is shown.
        assertEquals(camera.getString(R.string.pod_photo), ((TextView) camera.findViewById(R.id.header)).getText().toString());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnNotesGroup).getVisibility());

        camera.findViewById(R.id.btnTakePhoto).performClick();
        // Each photo taken adds one thumbnail.
        assertEquals(1, ((ViewGroup) camera.findViewById(R.id.photoThumbnails)).getChildCount());
        camera.findViewById(R.id.btnAccept).performClick();

        // Accepting finishes with result 2052.
        assertEquals(2052, shadowOf(camera).getResultCode());
        List<JobAttachment> photos = SmartJobsDao.find(JobAttachment.class).get("jobId = ? AND type = ?", "1002", "PHOTO");
        assertEquals(1, photos.size());
        // The file content sits in a separate Attachment row, linked by the job attachment's id.
        Attachment photo = SmartJobsDao.find(Attachment.class).get("jobAttachmentId = ?", String.valueOf(photos.get(0).getId())).get(0);
        // The name must match PODPhoto_1002_ followed by digits and .jpg; the name itself is the
        // failure message.
        assertTrue(photo.getName(), photo.getName().matches("PODPhoto_1002_\\d+\\.jpg"));
        // The stored bytes must equal the JPEG that the camera shadow returned.
        assertArrayEquals(jpeg(), photo.getContent());
        // the camera's own file is gone
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.startsWith("camera_")).length);
        handBack(camera);
        // After the hand-back, the workflow reopens the job view.
        assertEquals("ViewJobActivity", openedNext());
    }

    @Test
    public void wantsANoteWhereNotesAreRequired() throws Exception {
        // This extra makes a note required before the photo can be accepted.
        CameraActivity camera = openStep("CAMERA", CameraActivity.class, "attachment.photo.check.notes.supplied", "true");
        camera.findViewById(R.id.btnTakePhoto).performClick();

        camera.findViewById(R.id.btnAccept).performClick();

        assertFalse(camera.isFinishing());
        // The photo was taken without a note, so accepting keeps the screen open and shows the
        // notes-required message.
        assertEquals(camera.getString(R.string.notes_required_message), shownMessage());
    }
}
