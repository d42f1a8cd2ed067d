/*
 * Shows a thumbnail of each captured photo with an editable note, then hands the notes back to the
 * calling screen. onCreate decodes the photo names and notes from the intent, builds one input row
 * per named photo and keeps the inputs in noteInputs, each tagged with its array index. onClick
 * writes the edited text back into photoNotes by those tags. It returns the re-encoded names and
 * notes with the count and index extras unchanged: result 2054 after adding, or 2055 on cancel or
 * when no inputs were built.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.common.ui.CustomViewContainer;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.List;

public class AttachmentNotesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These are parallel arrays decoded from the intent: the note at index i belongs to the photo
     * named at index i.
     */
    private String []                   photoNames;
    private String []                   photoNotes;
    private String                      numberOfPhotos;
    private String                      currentPhotoIndex;

    private LinearLayout                notesList;

    private CustomInputText []          noteInputs;

    private Button                      cancelBtn;
    private Button                      addBtn;

    private TextView                    header;
    
    Dao<Attachment>                     attachmentDao;
    /**
     * Set from the optional bins-notes extra. When true, photos whose names start with BinsPhoto
     * show no editable note.
     */
    private boolean binsNotesDisabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.attachment_notes);

        attachmentDao = SmartJobsDao.find(Attachment.class);
        
        header = (TextView) findViewById(R.id.activity_header);
        header.setText(R.string.attachment_notes);

        notesList = (LinearLayout) findViewById(R.id.notes_list);

        //Cancel button
        cancelBtn = addBottomNavBtn("left", getString(R.string.btn_cancel), "button.style.red", true, this);
        //Add note button
        addBtn = addBottomNavBtn("right", getString(R.string.btn_add_note), "button.style.green", true, this);

        photoNames = Utils.decodeToStringArray(getIntent().getStringExtra("attachment.photo.names"));
        photoNotes = Utils.decodeToStringArray(getIntent().getStringExtra("attachment.photo.notes"));
        numberOfPhotos = getIntent().getStringExtra("attachment.photo.current.count");
        currentPhotoIndex = getIntent().getStringExtra("attachment.photo.current.index");

        // The count extra must be a numeric string, because Integer.valueOf throws on a missing or
        // non-numeric value.
        int numPhotos = Integer.valueOf(numberOfPhotos);
        
        if (numPhotos > 0) {
            noteInputs = new CustomInputText[numPhotos];

            // Adding notes widgets
            final LayoutInflater layoutInflater = getLayoutInflater();

            String []       photoNotes_    = photoNotes;
            if(getIntent().hasExtra("attachment.photo.bins.notes")){
            	binsNotesDisabled = Boolean.parseBoolean(getIntent().getStringExtra("attachment.photo.bins.notes"));
            }
            
            // Inputs are stored by their position in photoNames, so a skipped name leaves its
            // noteInputs slot null instead of shifting later photos down.
            for (int i = 0; i < photoNames.length; i++) {
                if(photoNames[i] != null && !photoNames[i].equals("null")){
                    //Get container
                    final CustomViewContainer container = (CustomViewContainer) layoutInflater.inflate(R.layout.attachment_notes_input, notesList, false);
	                //Get image from attachment
	                ImageView imgView = (ImageView) container.findViewById(R.id.notesImageView);
	                //Get attachment
	                List<Attachment> attachments = attachmentDao.get("name=?", photoNames[i]);
	                // Only the first attachment with a matching name is shown. With no match, the
	                // image view keeps whatever the layout gives it.
	                if(attachments != null && attachments.size() > 0){
	                    byte[] image = attachments.get(0).getContent();
	                    BitmapFactory.Options options = new BitmapFactory.Options();
	                    // This decodes at one eighth of the width and height, so a 2048x1536 photo
	                    // becomes a 256x192 thumbnail.
	                    options.inSampleSize = 8;
	                    imgView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length, options));
	                }
	
	                CustomInputText noteText = (CustomInputText) container.findViewById(R.id.addNoteText);
	                if(photoNotes_[i] !=  null && !photoNotes_[i].trim().isEmpty()){
	                    noteText.setText(photoNotes_[i]);
	                }
	                // The tag records the array index, so onClick can write this input's text back
	                // into the matching photoNotes slot.
	                noteText.setTag(i);
	                noteInputs[i] = noteText;
	                // Titles count from one, so index 0 is shown as note 1.
	                container.setContainerTitleText(getString(R.string.notes_for_attachment, i + 1));
	                if(binsNotesDisabled && photoNames[i].startsWith("BinsPhoto")) {
	                	// INVISIBLE hides the input but keeps its space. The input also stays in
	                	// noteInputs, so its prefilled note is still written back when a note is
	                	// added.
	                	noteText.setVisibility(View.INVISIBLE);
	                	container.setContainerTitleText(getString(R.string.bins_attachment));
	                }
	                notesList.addView(container);
                }
            }
        } else {
        	showErrorMsg(getString(R.string.warning), getString(R.string.no_photo_taken));
        }

    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // The extras are filled before the branch, so the cancel path returns the notes exactly as
        // they arrived.
        Intent returnData = new Intent();
        returnData.putExtra("attachment.photo.notes", Utils.encodeStringArray(photoNotes).trim());
        returnData.putExtra("attachment.photo.names", Utils.encodeStringArray(photoNames));
        returnData.putExtra("attachment.photo.current.count", numberOfPhotos);
        returnData.putExtra("attachment.photo.current.index", currentPhotoIndex);

        if (v == cancelBtn) {
            finishWithResult(2055, returnData);
            return;
        }
        
        // noteInputs is null when the count was 0, so the add button then behaves like cancel and
        // returns 2055.
        if (noteInputs == null || noteInputs.length == 0) {
            finishWithResult(2055, returnData);
            return;
        }

        for (CustomInputText f : noteInputs) {
            // slots of skipped photo names stay empty
            if (f == null) {
                continue;
            }
            int tag = (int) f.getTag();
            // An empty note is stored as a single space and any other note is trimmed. For
            // example, "  wall  " becomes "wall" and "   " becomes an empty string.
            String note = f.getText() != null && !f.getText().equals("") ? f.getText().trim():" ";
            photoNotes[tag] = note;
        }

        // This replaces the notes extra set earlier with the edited values.
        returnData.putExtra("attachment.photo.notes", Utils.encodeStringArray(photoNotes).trim());
        finishWithResult(2054, returnData);
    }

}
