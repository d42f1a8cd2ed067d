/*
 * Shows a dialog that asks for either one reason chosen from a dropdown of variance codes plus
 * free-text comments, or a set of text inputs built from comma-separated hints, and returns what
 * was entered to the caller as an activity result. The reason-or-inputs choice, titles, button
 * texts, code source and the reasons that need a comment all come from string intent extras read
 * in onCreate. The dropdown's selection handler stores the chosen code and description in fields
 * that the OK handler later checks and returns. OK finishes with result 2001, Cancel with 2002,
 * and the dialog is dismissed when the activity is destroyed.
 */
package com.galritro.apac.smartjobs.view.common;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.common.ui.DropDownItem;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.VarianceCode;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Activity class for displaying Input dialog.
 */
public class InputDialogActivity extends BaseActivity {
        /**
         * Filled only when not in reason mode; the OK handler reads it only in that mode, so it
         * stays null when a reason is asked for.
         */
        CustomInputText[] editTexts;
        CustomInputText commentsTxt;
        Dialog dialog;
        /**
         * Null means no reason is selected; the OK handler uses that to refuse to finish.
         */
        String selectedReasonCode;
        String selectedReasonDesc;
        boolean isReasonInput = false;
        /**
         * Encoded list of reason descriptions that need a non-blank comment; an empty value means
         * no reason needs one.
         */
        String commentsMandatoryOn = "";
        Job selectedJob;
        private boolean isJobChange;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Turns the screen on when this activity is shown, so the dialog can be seen even
                // if the device screen was off.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                // Get input parameters :
                // 1. title : Dialog Title
                // 2. message : dialog message
                // 3. dialog_input_hints
                // 4. dialog_input_mode_reason_dialog
                String title = Utils.generateResourceIdFromString(this, getIntent().getStringExtra("title"));
                String  message = Utils.generateResourceIdFromString(this, getIntent().getStringExtra("message"));
                // When present, variance codes are loaded by this key instead of from the selected
                // job.
                String codesKey = null;
                if (getIntent().hasExtra("codes.key")) {
                        codesKey = getIntent().getStringExtra("codes.key");
                }
                String okText = Utils.generateResourceIdFromString(this, getIntent().getStringExtra("dialog_okBtn"));
                String cancelText = Utils.generateResourceIdFromString(this, getIntent().getStringExtra("dialog_cancelBtn"));
                String inputHints = Utils.generateResourceIdFromString(this, getIntent().getStringExtra("dialog_input_hints"));

                if (getIntent().hasExtra("dialog_input_mode_reason_dialog")) {
                        // The extra is a string, so only "true" in any letter case gives true; a
                        // missing or other value leaves false.
                        isReasonInput = Boolean.parseBoolean(getIntent().getStringExtra("dialog_input_mode_reason_dialog"));
                }

                if (getIntent().hasExtra("non.delivered.notes.mandatory")) {
                        commentsMandatoryOn = getIntent().getStringExtra("non.delivered.notes.mandatory");
                }
                if (getIntent().hasExtra("mode_change_job")) {
                        isJobChange = Boolean.parseBoolean(getIntent().getStringExtra("mode_change_job"));
                }

		// If the job is not found or no id is passed, selectedJob stays null and no job.id is put
		// in the result.
		if (getIntent().hasExtra("job.id")) {
			String jobId = getIntent().getStringExtra("job.id");
			if (jobId != null) {
				selectedJob = SmartJobsDao.find(Job.class).findById(jobId);
			}
		}
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.input_dialog, null, false);
		commentsTxt = (CustomInputText) ll.findViewById(R.id.notes_input);
		// On a failed check this handler only shows an error and does not call finish, so the user
		// can correct the input and press OK again.
		Runnable okButtonClick = () -> {
			// Close This Activity And return results
			Intent result = new Intent();
			if (selectedJob != null) {
				result.putExtra("job.id", String.valueOf(selectedJob.getId()));
			}
			if (isReasonInput) {
				// Reason Selection
				if(selectedReasonCode != null)
				{
					if(commentsMandatoryOn != null && commentsMandatoryOn.length()>0)
					{
						String selectionResult;
						// Comments Mandatory
						selectionResult =commentsTxt.getText().trim();// Mandatory only if Reason condition satisfied
						// Example: if the decoded list holds "Damaged", "Damaged" is selected and
						// the comment is only spaces, the trimmed length is 0 and the error is
						// shown instead of finishing.
						List<String> mandatoryReasons = Utils.decodeToStringList(commentsMandatoryOn);
						if (mandatoryReasons.contains(selectedReasonDesc) && selectionResult.length() <= 0)
						{
							showErrorMsg(getString(R.string.error),getString(R.string.missing_comment_error_message,selectedReasonDesc));
						}
						else
						{
							finishWithReason();
						}
					}
					else
					{
						finishWithReason();
					}
				}
				else
				{
					showErrorMsg(getString(R.string.error),getString(R.string.missing_reason_error_message));
				}
			}
			else
			{
				// Values are joined in input order with commas, and an empty input is written as
				// the text null; e.g. inputs "5", "" and "x" give "5,null,x".
				StringBuilder results = new StringBuilder();
				for (CustomInputText edit : editTexts) {
					String val = edit.getText();
					if (val != null && val.length() > 0) {
						results.append(val);
					} else {
						results.append("null");
					}
					// Compared by reference, so no comma is added after the last input view.
					if (edit != editTexts[editTexts.length - 1]) {
						results.append(",");
					}
				}
				// Close This Activity And return results
				result.putExtra("input.results", results.toString());
				setResult(2001, result);
				finish();
			}
		};
		Runnable cancelButtonClick = () -> {
			// Close This Activity And return results
			Intent result = new Intent();
			setResult(2002, result);
			finish();
		};
		// When no button text was resolved from the extras, the default OK and Cancel strings are
		// used.
		if (okText == null) {
			okText = getString(R.string.ok);
		}
		if (cancelText == null) {
			cancelText = getString(R.string.cancel);
		}
		// The dialog is built around ll before the dropdown or inputs are added to it; those views
		// are added to ll below.
		dialog = TNDialogKt.showCustomViewDialog(
				this,
				title,
				ll,
				okText,
				cancelText,
				okButtonClick,
				cancelButtonClick,
				null,
				-1,
				false,
				false,
				false,
				false
		);

                LayoutParams params;
                if (isReasonInput) {
                        // Reason Dropdown
                        params = new LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
                        );
                        int breadth = getResources().getDimensionPixelSize(R.dimen.sj_container_inner_margin);
                        params.setMargins(breadth, breadth, breadth, breadth);
                        final CustomInputDropDown reasonSpinner = new CustomInputDropDown(this, null, 0, true);

                        reasonSpinner.setTitleSize(getResources().getDimensionPixelSize(R.dimen.sj_list_item_primary_txt_size));
                        reasonSpinner.setTitleGravity(Gravity.LEFT);
                        reasonSpinner.setTitle(message);
			ArrayList<DropDownItem> items = new ArrayList<>();
			// The placeholder has id -1, which the selection handler treats as no reason chosen.
			items.add(new DropDownItem(getString(R.string.please_select_one), -1));
                        final List<VarianceCode> codes;
                        // Without a codes key, codes come from the selected job, and the last flag
                        // passed follows isJobChange.
                        if (codesKey == null)
                        {
                                if (isJobChange) {
                                	codes = Utils.getVarianceCodes(getApplicationContext(),selectedJob, false, true, true);
                                } else {
					codes = Utils.getVarianceCodes(getApplicationContext(),selectedJob, false, true, false);
			        }
                        }
                        else
                        {
                                codes = Utils.getVarianceCodes(getApplicationContext(),codesKey);
                        }

                        for (VarianceCode code : codes) {
				items.add(new DropDownItem(code.getDescription(), code.getId().intValue()));
			}

			reasonSpinner.setDropDownItems(items);

			reasonSpinner.setOnItemSelectedEvent(new Runnable() {
				@Override
				public void run() {
					
					// Starts as the selected index as text and is replaced by the variance code's
					// own code when a code's id matches the selected item's id.
					selectedReasonCode = String.valueOf(reasonSpinner.getSelectedIndex());
					long selectionId = reasonSpinner.getSelectedItemId();
					if (selectionId != -1) {
						DropDownItem item = reasonSpinner.getSelectedDropDownItem();

						for (VarianceCode code : codes) {
							if (item.getItemId() == code.getId()) {
								selectedReasonCode = code.getCode();
								selectedReasonDesc = code.getDescription();
								break;
							}
						}
						commentsTxt.setVisibility(View.VISIBLE);
					} else {
						selectedReasonCode = null;
						selectedReasonDesc = null;
						// Hiding the comments field when the placeholder is chosen keeps it
						// visible only while a real reason is selected.
						commentsTxt.setVisibility(View.GONE);
					}
				}
			});
			// Index 0 puts the dropdown above the notes field that the layout already holds.
			ll.addView(reasonSpinner, 0, params);
			commentsTxt.setText("");
		} else {
			// One input is made per hint; e.g. hints "Qty,Weight" give two inputs and a result
			// with two comma-separated values.
			String[] inputTexts = Utils.getStringArray(inputHints, ",", null);
			editTexts = new CustomInputText[inputTexts.length];
			int count = 0;
			params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
					);
			// The same params object is shared by every input, giving each a top and bottom margin
			// of 10 pixels.
			params.setMargins(0,10,0,10);
			for (String hint : inputTexts) {
				CustomInputText cit = new CustomInputText(this);
				cit.setHint(hint);
				cit.setTitle(message);
				ll.addView(cit);
				cit.getTitleText().setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
				cit.getInputView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
				cit.setTitleWidthAttr(120);
				cit.setLayoutParams(params);
				cit.getInputView().setImeOptions(EditorInfo.IME_ACTION_DONE);
				editTexts[count] = cit;
				count++;
			}
		}
	}

	/**
	 * Returns the selected code, its description, the comment text and, when known, the job id,
	 * with result 2001.
	 */
	private void finishWithReason()
	{
		Intent result = new Intent();
		result.putExtra("input.result.code",selectedReasonCode);
		result.putExtra("input.description",selectedReasonDesc);
		result.putExtra("input.comments",commentsTxt.getText());
		if (selectedJob != null) {
			result.putExtra("job.id", String.valueOf(selectedJob.getId()));
		}
                setResult(2001,result);
                finish();
        }

        @Override
        protected void onDestroy() {
                // Dismissing here stops the dialog window from outliving the activity that owns
                // it.
                if(dialog!=null)dialog.dismiss();
                super.onDestroy();
        }

}
