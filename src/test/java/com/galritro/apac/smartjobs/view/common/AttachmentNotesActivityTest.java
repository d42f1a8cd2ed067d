/*
 * Follows a photo from the camera screen to the notes screen and back. The note typed against the
 * photo is handed back with the photo's name, and once the photo is accepted, the stored PHOTO
 * attachment of job 1002 carries that note. The JpegCamera shadow is installed and a back camera
 * is registered before each test. A second test checks that notes cannot be opened before a photo
 * is taken.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@Config(shadows = WorkflowScreenTest.JpegCamera.class)
public class AttachmentNotesActivityTest extends WorkflowScreenTest {

    @Before
    public void backCamera() {
        // Registers camera 0 with default CameraInfo, so the camera screen finds a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @Test
    public void givesTheCameraTheNoteThatItStoresWithThePhoto() throws Exception {
        CameraActivity camera = openStep("CAMERA", CameraActivity.class);
        camera.findViewById(R.id.btnTakePhoto).performClick();
        camera.findViewById(R.id.btnNotes).performClick();
        // The photo's name is kept so the test can check that the notes screen hands back the same
        // name.
        String name = shadowOf(camera).getResultIntent().getStringExtra("attachment.photo.names");
        // Handing the result back lets the workflow open the notes screen.
        handBack(camera);

        AttachmentNotesActivity notes = opened(AttachmentNotesActivity.class);
        ViewGroup list = notes.findViewById(R.id.notes_list);
        assertEquals(1, list.getChildCount());
        // The notes row must show the photo's image.
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.notesImageView)).getDrawable());
        ((CustomInputText) list.getChildAt(0).findViewById(R.id.addNoteText)).setText("Left at the rear door ");
        button(notes, R.string.btn_add_note).performClick();

        // The notes screen finishes with result 2054.
        assertEquals(2054, shadowOf(notes).getResultCode());
        assertEquals("Left at the rear door", shadowOf(notes).getResultIntent().getStringExtra("attachment.photo.notes"));
        assertEquals(name, shadowOf(notes).getResultIntent().getStringExtra("attachment.photo.names"));
        handBack(notes);
        camera = opened(CameraActivity.class);
        // Back on the camera screen, the taken photo is still shown as one thumbnail.
        assertEquals(1, ((ViewGroup) camera.findViewById(R.id.photoThumbnails)).getChildCount());
        camera.findViewById(R.id.btnAccept).performClick();
        // Accepting stores the photo for job 1002 with the note from the notes screen.
        List<JobAttachment> photos = SmartJobsDao.find(JobAttachment.class).get("jobId = ? AND type = ?", "1002", "PHOTO");
        assertEquals(1, photos.size());
        assertEquals("Left at the rear door", photos.get(0).getNotes());
    }

    @Test
    public void opensForNotesOnlyWithAPhoto() throws Exception {
        CameraActivity camera = openStep("CAMERA", CameraActivity.class);

        camera.findViewById(R.id.btnNotes).performClick();

        assertFalse(camera.isFinishing());
        assertEquals(camera.getString(R.string.need_at_least_1_photo), shownMessage());
    }
}
