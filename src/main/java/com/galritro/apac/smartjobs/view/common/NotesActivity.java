/*
 * Shows the notes of either a job or a runsheet and, in the editable and cancel-runsheet modes,
 * lets the user append to them. onCreate decides the target from the "mode" and
 * "mode_runsheet_notes" extras. It loads the job or runsheet by the id in the intent, or else by
 * the id saved in the "CurrentJob" or "CurrentRunsheet" WorkflowState row. It then builds the text
 * and bottom buttons for one of three modes: cancel-runsheet, editable, or read-only (the
 * default). onClick changes the notes on the loaded model object and redraws them through
 * updateNotes, and each exit button finishes with its own result code.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.List;

public class NotesActivity extends BaseActivity implements View.OnClickListener 
{
	private CustomInputText notesInput;
	private TextView notesMessage;
	private TextView notesTitle;
	private Button btnAdd, btnCancel, btnSubmit, btnBack, btnAck;
	private Job selectedJob;
	private Runsheet selectedRunsheet;
	private String mode;
	private boolean showAck;
	private Intent inbound;
	/**
	 * True means job notes; onCreate clears it in cancel-runsheet mode or when
	 * "mode_runsheet_notes" is exactly "true", and every later branch reads it.
	 */
	private boolean notes4Job = true;
	/**
	 * Stays true unless the HIDE_BACK_BTN extra is present; Boolean.parseBoolean yields false for
	 * anything but "true" in any case, including a null string, so such an extra shows the button.
	 */
	private boolean hideBackBtn = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	 {
	 	super.onCreate(savedInstanceState);
        setContentView(R.layout.special_notes);

        inbound = getIntent();
        mode = inbound.getStringExtra("mode");
        // A missing mode falls through to the read-only branch below.
        if(mode == null){
        	mode = "mode_readonly";
        }
		String areNotes4Runsheet = getIntent().getStringExtra("mode_runsheet_notes");
		if (mode.equals("mode_cancel_runsheet") || (areNotes4Runsheet!=null && areNotes4Runsheet.equals("true"))){
			notes4Job = false;
		}

		String notesAck = getIntent().getStringExtra("extra.notes.ack");
		// A missing ack extra is treated as "false", so by default the read-only screen gets Back
		// rather than Ack.
		notesAck = notesAck == null ? "false" : notesAck;
		showAck = Boolean.parseBoolean(notesAck);
        if(getIntent().hasExtra("HIDE_BACK_BTN")){
            hideBackBtn = Boolean.parseBoolean(getIntent().getStringExtra("HIDE_BACK_BTN"));
        }
        notesTitle = (TextView) findViewById(R.id.main_content_header);
        notesMessage = (TextView) findViewById(R.id.notes_message);
        notesInput = (CustomInputText) findViewById(R.id.notes_input);

		// This optional Back button is added before any mode-specific buttons, on the left slot.
		if(!hideBackBtn) {
			btnBack = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this);
		}

		if (notes4Job){
			String id = getIntent().getStringExtra("job.id");
			if (id == null){
				// Falls back to the job id saved in the workflow state; only the first matching
				// row is used.
				List<WorkflowState> savedWorkflows = SmartJobsDao.find(WorkflowState.class).get("key = ?", "CurrentJob");
				if(savedWorkflows!=null && savedWorkflows.size() > 0){
					WorkflowState workflow = savedWorkflows.get(0);
					id = workflow.getValue();
				}
			}
			// With no id from either source selectedJob stays null, and later branches skip all
			// job-specific text.
			if (id!=null)
				selectedJob = SmartJobsDao.find(Job.class).findById(id);
		}
		else{
			String id = getIntent().getStringExtra("runsheet.id");
			if (id == null){
				List<WorkflowState> savedWorkflows = SmartJobsDao.find(WorkflowState.class).get("key = ?", "CurrentRunsheet");
				if(savedWorkflows!=null && savedWorkflows.size() > 0){
					WorkflowState workflow = savedWorkflows.get(0);
					id = workflow.getValue();
				}
			}
			if (id!=null){
				selectedRunsheet = SmartJobsDao.find(Runsheet.class).findById(id);
				// Runsheet notes are drawn here already; the job path waits until the mode branch
				// below.
				if (selectedRunsheet != null)
					updateNotes();
			}
		}


		if (mode.equals("mode_cancel_runsheet")){
        	notesTitle.setVisibility(View.GONE);
    		notesMessage.setVisibility(View.VISIBLE);
    		notesInput.setVisibility(View.VISIBLE);

    		btnCancel = addBottomNavBtn("left", getString(R.string.btn_cancel), "button.style.red", true, this);
			btnSubmit = addBottomNavBtn("right", getString(R.string.btn_submit), "button.style.green", true, this);
			btnAdd = addBottomNavBtn("right", getString(R.string.btn_add_note), "button.style.green", true, this);
			if (selectedRunsheet != null) {
				// The cancel screen is titled with the runsheet's external id instead of using the
				// hidden header.
				setTitle(getString(R.string.note_cancel_runsheet_title, selectedRunsheet.getExternalId()));
				updateNotes();
			}
        }
		else if(mode.equals("mode_editable")){
			if (notes4Job){
				notesTitle.setText(getString(R.string.job_notes_title));
			}
			else{
				notesTitle.setText(getString(R.string.runsheet_notes_title));
			}
    		notesMessage.setVisibility(View.VISIBLE);
    		notesInput.setVisibility(View.VISIBLE);

    		btnCancel = addBottomNavBtn("left", getString(R.string.btn_cancel), "button.style.red", true, this);
    		// In portrait Submit takes the middle slot, while in landscape it shares the right
    		// side with Add.
    		if (isPortrait){
				btnSubmit = addBottomNavBtn("middle", getString(R.string.btn_submit), "button.style.green", true, this);
			}
			else{
				btnSubmit = addBottomNavBtn("right", getString(R.string.btn_submit), "button.style.green", true, this);
			}
    		btnAdd = addBottomNavBtn("right", getString(R.string.btn_add_note), "button.style.blue", true, this);
			// updateNotes dereferences selectedJob in job mode, so it is only called when a job
			// was loaded.
			if (selectedJob != null) {
				updateNotes();
			}
        }
        else{
        	notesTitle.setVisibility(View.VISIBLE);
    		notesMessage.setVisibility(View.VISIBLE);
    		notesInput.setVisibility(View.GONE);
			if(showAck){
				btnAck = addBottomNavBtn("right", getString(R.string.btn_ack), "button.style.green", true, this);
			}else{
				btnBack = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this);
			}

			boolean notesEmpty = false;
			if (notes4Job){
				if (selectedJob != null) {
					// Only the presence of TITLE_TEXT matters; its value is never read, and the
					// generic job-notes title is used.
					if(getIntent().hasExtra("TITLE_TEXT")){
						notesTitle.setText(getString(R.string.job_notes_title));
					}else{
						// A positive id gets a title with the external id; zero or a negative id
						// gets the ad-hoc title built from the job type.
						if (selectedJob.getId() > 0){
							notesTitle.setText(getString(R.string.notes_for_job, selectedJob.getExternalId()));
						}
						else{
							notesTitle.setText(getString(R.string.notes_for_adhoc, selectedJob.getType().toString()));
						}
					}

					String instructions = "";
					if (selectedJob.getInstructions()!=null && !selectedJob.getInstructions().equals("")){
						instructions = getString(R.string.job_instructions) + " " + selectedJob.getInstructions();
					}

					String notes = instructions;
					if (selectedJob.getNotes()!=null && !selectedJob.getNotes().equals("")){
						// Two separating newlines are requested only when instruction text already
						// precedes the notes, so notes alone start at the top.
						notes += Utils.getNewlines((notes.length() > 0) ? 2 : 0) + selectedJob.getNotes();
					}

					notesMessage.setText(notes);
					// Read-only text is considered empty only when both instructions and notes are
					// missing or blank.
					notesEmpty = notes.equals("");
				}
			}
			else{
				if (selectedRunsheet != null) {
					notesTitle.setText(getString(R.string.runsheet_notes, selectedRunsheet.getExternalId()));

					String notes = selectedRunsheet.getNotes();
					notesMessage.setText(notes);
					notesEmpty = notes == null || notes.equals("");
				}
			}
			if (notesEmpty){
				// The literal "Job" or "Runsheet" is passed as the format argument of the
				// placeholder message.
				notesMessage.setText(getString(R.string.note_error_message, notes4Job ? "Job" : "Runsheet"));
				notesMessage.setTextColor(Color.GRAY);
				notesMessage.setGravity(Gravity.CENTER);
				// btnAck is null unless the ack extra was set; with nothing to acknowledge, its
				// label becomes OK.
				if (btnAck != null){
					btnAck.setText(getString(R.string.ok));
				}
			}
        }
    }
	
	@Override
	public void onClick(View v)
    {
        Intent result, retrieval;
        // The checks are separate ifs, not else-ifs; Submit relies on this by calling
        // onClick(btnAdd) directly.
        if (v == btnBack)
        {
			String jobId = null;
			if (selectedJob != null) {
				jobId = String.valueOf(selectedJob.getId());
			}
			result = new Intent();
			result.putExtras(inbound);
			// Overrides any job.id copied from the inbound extras with the loaded job's numeric id
			// as a string, or null when no job was loaded.
			result.putExtra("job.id", jobId);
			finishWithResult(2027, result);
		}
		if (v == btnAck)
        {
			result = new Intent();
			result.putExtras(inbound);
			finishWithResult(2028, result);
		}
        if(v==btnCancel)
        {
        	retrieval = new Intent();
            retrieval.putExtras(inbound);
			finishWithResult(2029);
        }
		if(v == btnAdd){
			// Input that is null or only whitespace adds nothing.
			String newValue = notesInput.getText()!=null ? notesInput.getText().toString() : null;
			if (newValue!=null && newValue.trim().length() > 0){
				if (notes4Job && selectedJob!=null){
					// A newline is inserted only when existing notes are non-blank. For example,
					// notes "Gate code" plus typed " rear door " become "Gate code\n" +
					// driver_added_note label + ": rear door".
					String existingValue = selectedJob.getNotes()!=null ? selectedJob.getNotes() + Utils.getNewlines((selectedJob.getNotes().trim().length() > 0) ? 1 : 0) : "";
					String concatedValue = existingValue + "" + getString(R.string.driver_added_note) + ": " + newValue.trim();
					selectedJob.setNotes(concatedValue);
					notesInput.setText("");
					updateNotes();
				}
				else if (!notes4Job && selectedRunsheet!=null){
					String existingValue = selectedRunsheet.getNotes()!=null ? selectedRunsheet.getNotes() + Utils.getNewlines((selectedRunsheet.getNotes().trim().length() > 0) ? 1 : 0) : "";
					// Runsheet notes get the trimmed text appended without the driver label used
					// for jobs.
					String concatedValue = existingValue + "" + newValue.trim();
					selectedRunsheet.setNotes(concatedValue);
					notesInput.setText("");
					updateNotes();
				}
			}
		}
		if(v==btnSubmit)
        {
			// Pending input is folded into the notes first, so text typed but not added is still
			// returned.
			onClick(btnAdd);
        	retrieval = new Intent();
            retrieval.putExtra("form.notes.notes4Job", notes4Job);
            if(notes4Job){
            	// With no loaded object the content is an empty string; a loaded object with null
            	// notes passes null.
            	retrieval.putExtra("form.notes.content", (selectedJob!=null ? selectedJob.getNotes(): ""));
            }else{
            	retrieval.putExtra("form.notes.content", (selectedRunsheet!=null ? selectedRunsheet.getNotes(): ""));
            }
			finishWithResult(2030, retrieval);
        }
    }

	/**
	 * Redraws notesMessage from the current model. In job mode it needs a non-null selectedJob,
	 * and in runsheet mode a non-null selectedRunsheet; every caller checks this.
	 */
	private void updateNotes(){
		String instructionsLabel = getString(R.string.job_instructions) + "\n";
		String newValue = "\n" + getString(R.string.job_notes_title) + "\n";
		if (notes4Job) {
			// The placeholders stand in only for null values; an empty but non-null instructions
			// or notes string is shown as empty.
			String existingValue = "* " + getString(R.string.no_job_instruction) + " *";
			String compiledValue = "* " + getString(R.string.no_job_notes_found) + " *";
			if (selectedJob.getInstructions() != null) {
				existingValue = selectedJob.getInstructions();
			}
			if (selectedJob.getNotes() != null) {
				compiledValue = selectedJob.getNotes();
			}
			String newNotes = instructionsLabel
					+ existingValue
					+ Utils.getNewlines((existingValue.trim().length() > 0) ? 2 : 0)
					+ newValue
					+ compiledValue;
			SpannableString redSpannable= new SpannableString(newNotes);

			// Both section labels are shown bold and blue
			int labelSize = instructionsLabel.length();
			// The second styled range starts right after the instruction text and spans newValue's
			// length, the notes heading with its surrounding newlines.
			int instructionsLength = instructionsLabel.length()+existingValue.length();
			int notesLabelSize = instructionsLabel.length()+existingValue.length()+newValue.length();
			int blueColor = getResources().getColor(R.color.blue);
			redSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, labelSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			redSpannable.setSpan(new ForegroundColorSpan(blueColor), 0, labelSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			redSpannable.setSpan(new StyleSpan(Typeface.BOLD), instructionsLength, notesLabelSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			redSpannable.setSpan(new ForegroundColorSpan(blueColor), instructionsLength, notesLabelSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			notesMessage.setText(redSpannable);
		} else {
			String compiledValue;
			// The placeholder appears when Utils.isEmpty reports the runsheet notes as empty.
			if (!Utils.isEmpty(selectedRunsheet.getNotes())) {
				compiledValue = selectedRunsheet.getNotes();
			} else {
				compiledValue = "* " + getString(R.string.no_job_notes_added) + " *";
			}
			notesMessage.setText(compiledValue);
		}
	}
}
