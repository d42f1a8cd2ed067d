/*
 * Runs the shared legacy camera screen for one job, preloads photos already stored for that job,
 * and saves the photos taken as job attachments. onCreate reads the intent extras: photo type,
 * notes-required flag, job id, and, when returning from notes, encoded name and note arrays. From
 * these it sets the header, the notes button and the file prefix, then reloads earlier photos
 * either by the supplied names or from the job's stored attachments. onClick saves each photo
 * through the shared utility helpers and finishes with 2051 for cancel, 2053 to go to notes or
 * 2052 to accept. removePhoto also deletes the matching attachment rows.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galritro.apac.common.camera_legacy.Photo;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class CameraActivity extends com.galritro.apac.common.camera_legacy.CameraActivity {

    /**
     * Defaults to "PHOTO" when the intent has no EXTRA_PHOTO_TYPE; onClick stores any other value
     * as JobAttachment.Type.BINS.
     */
    private String photoType = "PHOTO";
    private Dao<Attachment> attachmentDao;
    private long jobId;
    /**
     * A photo whose name already starts with this prefix (or with "PODSignature") counts as
     * already saved, so onClick does not read it from a temporary camera file.
     */
    private String photoFilePrefix = "PODPhoto";
    /**
     * When true, accepting needs at least one photo whose note is not empty.
     */
    private boolean checkNotesSupplied = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        header.setText(R.string.pod_photo);
        btnNotesGroup.setVisibility(View.VISIBLE);

        if (getIntent().hasExtra("EXTRA_PHOTO_TYPE")) {
            photoType = getIntent().getStringExtra("EXTRA_PHOTO_TYPE");
        }

        if (getIntent().hasExtra("attachment.photo.check.notes.supplied")) {
            // The flag arrives as a string, so only "true" in any letter case turns it on;
            // Boolean.parseBoolean gives false for null or any other text.
            checkNotesSupplied = Boolean.parseBoolean(getIntent().getStringExtra("attachment.photo.check.notes.supplied"));
        }

        if (photoType.equals("BINS")) {
            header.setText(R.string.bins_photo);
            btnNotesGroup.setVisibility(View.GONE);
            photoFilePrefix = "BinsPhoto";
        }

        Utils utils = ((SJApplication) getApplicationContext()).commonUtils;
        // Sets the inherited quality and resolution fields from the application-wide settings for
        // the "SMARTJOBS" key.
        photoQuality = utils.imageQuality("SMARTJOBS");
        photoRes = utils.imageSize("SMARTJOBS");

        attachmentDao = SmartJobsDao.find(Attachment.class);
        // The job id arrives as a string; if it is missing or not numeric, Long.parseLong throws
        // and onCreate fails.
        jobId = Long.parseLong(getIntent().getStringExtra("job.id"));

        Timber.i("Starting CameraActivity with JOB %s", jobId);

        String[] names = null;
        String[] notes = null;

        // The notes branch of onClick sends this key together with the encoded name and note
        // arrays, so only that round trip reloads photos by name.
        if (getIntent().hasExtra("attachment.photo.current.index")) {
            notes = com.galritro.apac.smartjobs.utils.Utils.decodeToStringArray(getIntent().getStringExtra("attachment.photo.notes"));
            names = com.galritro.apac.smartjobs.utils.Utils.decodeToStringArray(getIntent().getStringExtra("attachment.photo.names"));
            Timber.i("Starting CameraActivity with names[] = %s , notes[] = %s", com.galritro.apac.smartjobs.utils.Utils.encodeStringArray(names), com.galritro.apac.smartjobs.utils.Utils.encodeStringArray(notes));
        }

        // A failure while loading earlier photos is only logged, so the camera still opens with no
        // preloaded photos.
        try {
            retrievePODPhotosImageIfExists(names, notes);
        } catch (Exception ex) {
            Timber.e(ex, "Failed to retrieve previous POD images");
        }

        // work out the number of photos left the user can take (we must avoid the POD Photo's)
        if (photoType.equals("PHOTO")) {

            // count all photos that don't start with the PODPhoto prefix
            int counter = 0;

            // Each preloaded photo not named with the PODPhoto prefix raises the inherited limit
            // by one. For example, one PODPhoto and two BinsPhoto entries raise maxNumber by 2, so
            // those photos do not use up the photo allowance.
            for (PhotoHolder holder : photos) {
                if (!holder.photo.name.startsWith("PODPhoto")) {
                    counter++;
                    maxNumber++;
                }
            }

            Timber.d("Found %s non POD PHOTO's, updating max photos to %s", counter, maxNumber);
        }
    }

    /**
     * With names, each one is looked up in the Attachment table and paired with the note at the
     * same index, with orientation 0. Without names, the job's attachments are queried by type,
     * newest id first, and each one's stored orientation and notes are used.
     */
    private void retrievePODPhotosImageIfExists(String[] names, String[] notes) throws Exception {
        if (names != null && names.length > 0) {

            for (int i = 0; i < names.length; i++) {
                List<Attachment> dbFileContent = attachmentDao.get("name = ?", names[i]);
                String note = null;
                if (dbFileContent != null && dbFileContent.size() > 0) {
                    Timber.i("Found POD image %s", names[i]);
                    // If the notes array is shorter than the names array, the photo is added with
                    // a null note.
                    if (notes.length > i) {
                        note = notes[i];
                    }
                    // In PHOTO mode, photos not named with the PODPhoto prefix go through the
                    // overload that takes an extra false argument; all others use the
                    // four-argument form.
                    if (photoType.equals("PHOTO") && !names[i].startsWith("PODPhoto")) {
                        addPhoto(names[i], note, 0, dbFileContent.get(0).getContent(), false);
                    } else {
                        addPhoto(names[i], note, 0, dbFileContent.get(0).getContent());
                    }
                }
            }
        } else {
            // try to retrieve previous 'PHOTO's if they exist
            String attachmentsTypeToQuery = photoType.equals("BINS") ? "('BINS')" : "('PHOTO','BINS')";
            Dao<JobAttachment> jobAttachmentDao = SmartJobsDao.find(JobAttachment.class);
            // The BINS screen loads only BINS attachments, while the PHOTO screen loads both
            // types, so earlier bins photos show up there and onCreate then raises the limit for
            // them.
            List<JobAttachment> jobAttachments = jobAttachmentDao.get("jobId = ? AND type in " + attachmentsTypeToQuery, new String[]{String.valueOf(jobId)}, "id desc");

            // retrieve attachments
            if (jobAttachments != null && jobAttachments.size() > 0) {
                for (JobAttachment jobAttachment : jobAttachments) {

                    // locate attached image
                    Dao<Attachment> attachementDao = SmartJobsDao.find(Attachment.class);
                    // Only the first Attachment row of each job attachment is used; its name
                    // drives a second lookup that fetches the image content.
                    List<Attachment> attachments = attachementDao.get("jobAttachmentId = ?", String.valueOf(jobAttachment.getId()));
                    if (attachments != null && attachments.size() > 0) {
                        Attachment attachment = attachments.get(0);

                        // extract image content
                        List<Attachment> dbFileContent = attachementDao.get("name = ?", String.valueOf(attachment.getName()));
                        if (dbFileContent != null && dbFileContent.size() > 0) {

                            Timber.i("Found image %s", attachment.getName());

                            if (photoType.equals("PHOTO") && !attachment.getName().startsWith("PODPhoto")) {
                                addPhoto(attachment.getName(), jobAttachment.getNotes(), attachment.getOrientation(), dbFileContent.get(0).getContent(), false);
                            } else {
                                addPhoto(attachment.getName(), jobAttachment.getNotes(), attachment.getOrientation(), dbFileContent.get(0).getContent());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Runs the parent removal and ignores its result, then deletes every Attachment row with this
     * name and the JobAttachment row of the first match. It returns true even when no row matched.
     */
    @Override
    protected boolean removePhoto(String photoName) {
        super.removePhoto(photoName);

        Dao<Attachment> attachmentDao = SmartJobsDao.find(Attachment.class);
        Dao<JobAttachment> jobAttachmentDao = SmartJobsDao.find(JobAttachment.class);

        List<Attachment> attachments = attachmentDao.get("name = ?", photoName);
        if (attachments.size() > 0) {
            long jobattachmentid = attachments.get(0).getJobAttachmentId();
            attachmentDao.delete("name = ?", photoName);
            jobAttachmentDao.delete("id = ?", String.valueOf(jobattachmentid));
        }

        return true;
    }

    /**
     * Back is swallowed, so the screen can only be left through the buttons, each of which sets a
     * result.
     */
    @Override
    public void onBackPressed() {
        Timber.i("onBackPressed() intercepted.");
    }

    @Override
    public void onClick(View v) {
        // Cancel returns 2051 with an intent whose action is "attachment.photo.cancel", and saves
        // nothing.
        if (v == btnCancel) {
            Intent intent = new Intent("attachment.photo.cancel");
            finishWithResult(2051, intent);
        } else {
            List<Photo> photos = getPhotos();
            // Both the notes and the accept buttons need at least one photo before anything is
            // saved.
            if (photos.size() == 0) {
                showErrorMsg(getString(R.string.error), getString(R.string.need_at_least_1_photo));
                return;
            }
            List<JobAttachment> jobAttachments = new ArrayList<JobAttachment>();
            List<Attachment> attachments = new ArrayList<Attachment>();
            boolean isNoteAdded = false;
            for (Photo photo : photos) {

                // photos not yet carrying the expected prefix come from a temporary camera file
                if (!photo.name.startsWith(photoFilePrefix) && !photo.name.startsWith("PODSignature")) {

                    // read the temporary camera file
                    try {

                        // The temporary file is read from app-private storage by its name, then
                        // deleted. The photo is renamed to the prefix, job id and current time in
                        // milliseconds joined by underscores, plus ".jpg"; for job 42 this gives
                        // BinsPhoto_42_ followed by the time and ".jpg".
                        FileInputStream inputStream = openFileInput(photo.name);
                        byte[] bitmapData = new byte[photo.size];
                        inputStream.read(bitmapData);
                        inputStream.close();

                        // delete the temporary file
                        File file = new File(getFilesDir() + File.separator + photo.name);
                        if (file.exists()) {
                            file.delete();
                        }

                        // rename the photo, appending 'jobId' and 'timestamp' to the file name
                        String newName = photoFilePrefix + "_" + jobId + "_" + new Date().getTime() + ".jpg";
                        Timber.i("Read %s bytes from '%s' into attachment DB and renamed to '%s'", photo.size, photo.name, newName);

                        photo.name = newName;
                    } catch (Exception ex) {
                        Timber.i(ex, "Failed to extract content from temporary camera file %s", photo.name);
                    }
                }

                // Every photo, renamed or not, becomes a JobAttachment. isNoteAdded becomes true
                // if any of them carries a note.
                JobAttachment jobAttachment = com.galritro.apac.smartjobs.utils.Utils.createAttachment(v.getContext(), String.valueOf(jobId), photo);
                jobAttachments.add(jobAttachment);
                attachments.add(jobAttachment.getAttachment());
                if (!TextUtils.isEmpty(jobAttachment.getNotes()))
                    isNoteAdded = true;
            }

            if (jobAttachments.size() > 0) {
                // PHOTO maps to JobAttachment.Type.PHOTO, and every other photo type maps to BINS.
                JobAttachment.Type attachmentType = photoType.equals("PHOTO") ? JobAttachment.Type.PHOTO : JobAttachment.Type.BINS;
                com.galritro.apac.smartjobs.utils.Utils.insertAttachmentsIntoDB(jobId, attachmentType, jobAttachments, attachments);
            }

            // The photos are already saved here, so the notes screen gets names that exist in the
            // database. A null name or note becomes a single space, which keeps both arrays the
            // same length as the photo list; the current count and the current index are both set
            // to that length.
            if (v == btnNotes) {
                List<String> notesList = new ArrayList<String>();
                List<String> namesList = new ArrayList<String>();
                for (Photo photo : photos) {
                    namesList.add(photo.name != null ? photo.name : " ");
                    notesList.add(photo.notes != null ? photo.notes : " ");
                }

                Intent intent = new Intent();
                intent.putExtra("attachment.photo.notes", com.galritro.apac.smartjobs.utils.Utils.encodeStringArray(notesList));
                intent.putExtra("attachment.photo.names", com.galritro.apac.smartjobs.utils.Utils.encodeStringArray(namesList));
                intent.putExtra("attachment.photo.current.count", String.valueOf(photos.size()));
                intent.putExtra("attachment.photo.current.index", String.valueOf(photos.size()));

                finishWithResult(2053, intent);
            } else if (v == btnAccept) {
                // This check runs after the insert above, so the attachments stay saved even when
                // the notes-required error is shown.
                if (checkNotesSupplied && !isNoteAdded) {
                    showErrorMsg(getString(R.string.notes_required), getString(R.string.notes_required_message));
                } else {
                    finishWithResult(2052, new Intent());
                }
            } else {
                Timber.e("Unknown view!!");
            }
        }
    }
}
