/*
 * Collects a reason code for each undelivered item, each cancelled job or a whole runsheet, and
 * returns the choice to the calling screen as an activity result. onCreate reads mode flags and
 * labels from string intent extras and loads the runsheet or jobs through SmartJobsDao. It then
 * sizes the parallel jobItemIds, reasonCodes and reasonDescriptions arrays and calls makeUI, which
 * adds one drop-down per entry, or a single one for a runsheet. Each drop-down's selection
 * listener writes into those shared arrays or the runsheet fields, so makeUI must run after the
 * arrays exist. onClick checks them with validateInput, packs them into the result intent and
 * finishes with a different result code per mode.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.common.ui.CustomViewContainer;
import com.galritro.apac.common.ui.DropDownItem;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.VarianceCode;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class NonDeliveryActivity extends BaseActivity implements View.OnClickListener {
	private String[] jobIds;
	private Button cancelBtn;
	private Button finishedBtn;
	private boolean isRunsheetCancel = false;
	private boolean isJobCancel = false;
	/**
	 * Set from the same extra as isJobCancel at the end of the flag parsing, so when true,
	 * isJobCancel is true as well.
	 */
	private boolean isMultipleJobsCancel = false;
	private boolean isVariancePercentage = false;
	private boolean backToJob = false;
	private boolean useExtRef = false;
	private boolean showComments = false;
	/**
	 * Encoded list of reason descriptions that make notes mandatory, decoded with
	 * Utils.decodeToStringList in validateInput; an empty value means notes are never required.
	 */
	private String commentsMandatoryOn = "";
	private CustomInputText commentsTxt;
	String reasonHint;
	String titleText;
	/**
	 * The constructor sets this to "0", which validateInput treats as no reason chosen until the
	 * runsheet drop-down sets a real code.
	 */
	private String runsheetCancelReasonCode;
	private String runsheetCancelReasonDesc;
	private TextView header;
	private CustomViewContainer nonDeliveryContainer;
	/**
	 * reasonCodes and reasonDescriptions share indexes with jobItemIds; a null code marks an entry
	 * whose drop-down has no reason selected.
	 */
	private String[] reasonCodes;
	private String[] reasonDescriptions;
	private String[] jobItemIds;

	String runsheetText = "";
	String jobText = "";

	Runsheet selectedRunsheet;
	Job selectedJob;
	/**
	 * Filled in the same order as jobIds, so cancelledJobs.get(i) in makeUI belongs to the i-th
	 * drop-down.
	 */
	List<Job> cancelledJobs = new ArrayList<>();
	/**
	 * Not read here; it is passed back unchanged in the variance-percentage result.
	 */
	String quantity = "";
	
	private String itemDisplayTemplate = null;
	boolean useDecimalForQty = false;
	/**
	 * Used only when useDecimalForQty is set by the DECIMAL_PLACES_FOR_QTY extra.
	 */
	int decimalPlaces = 2;

	public NonDeliveryActivity() {
		super();
		runsheetCancelReasonCode = "0";
		isRunsheetCancel = false;
		backToJob = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.non_delivery);

		runsheetText = this.getString(R.string.runsheet);
		jobText = this.getString(R.string.default_job_text);

		// Every flag arrives as a string extra read with Boolean.parseBoolean, so anything other
		// than "true" in any letter case, null included, gives false.
		if (getIntent().hasExtra("non.delivered.mode.runsheet.cancelled")) {
			isRunsheetCancel = Boolean.parseBoolean(getIntent().getStringExtra("non.delivered.mode.runsheet.cancelled"));
		}
		
		if (getIntent().hasExtra("DECIMAL_PLACES_FOR_QTY")) {
			// The extra's presence alone turns on decimal formatting; a non-numeric value makes
			// parseInt throw NumberFormatException.
			decimalPlaces = Integer.parseInt(getIntent().getStringExtra("DECIMAL_PLACES_FOR_QTY"));
			useDecimalForQty = true;
		}
		
		if (getIntent().hasExtra("non.delivered.back.to.job")) {
			backToJob = Boolean.parseBoolean(getIntent().getStringExtra("non.delivered.back.to.job"));
		}
		
		if(getIntent().hasExtra("JOB_TEXT")) {
			jobText = getIntent().getStringExtra("JOB_TEXT");
		}
		if(getIntent().hasExtra("RUNSHEET_TEXT")) {
			runsheetText = getIntent().getStringExtra("RUNSHEET_TEXT");
		}
		
		if (getIntent().hasExtra("non.delivered.mode.job.cancelled")) {
			isJobCancel = Boolean.parseBoolean(getIntent().getStringExtra("non.delivered.mode.job.cancelled"));
		}

		if (getIntent().hasExtra("non.delivered.show.notes")) {
			showComments = Boolean.parseBoolean(getIntent().getStringExtra("non.delivered.show.notes"));
		}
		if (getIntent().hasExtra("non.delivered.notes.mandatory")) {
			commentsMandatoryOn = getIntent().getStringExtra("non.delivered.notes.mandatory");
			commentsMandatoryOn = Utils.generateResourceIdFromString(this, commentsMandatoryOn);
		}

		if(getIntent().hasExtra("TITLE_TEXT")) {
			titleText = getIntent().getStringExtra("TITLE_TEXT");
			titleText = Utils.generateResourceIdFromString(this, titleText);
		}

		if (getIntent().hasExtra("DESC_TEXT")) {
			reasonHint = getIntent().getStringExtra("DESC_TEXT");
		}

		// Read after the single-job extra, so when this extra is present it overwrites
		// isJobCancel.
		if(getIntent().hasExtra("non.delivered.mode.multiple.jobs.cancelled")) {
			isJobCancel = Boolean.parseBoolean(getIntent().getStringExtra("non.delivered.mode.multiple.jobs.cancelled"));
			isMultipleJobsCancel = isJobCancel;
		}
		
		if (getIntent().hasExtra("use.external.reference")) {
			useExtRef = Boolean.parseBoolean(getIntent().getStringExtra("use.external.reference"));
		}

		if(getIntent().hasExtra("non.delivered.mode.variance.percentage")){
			isVariancePercentage = Boolean.parseBoolean(getIntent().getStringExtra("non.delivered.mode.variance.percentage"));
			quantity = getIntent().getStringExtra("quantity");
		}
		
		if (getIntent().hasExtra("ITEM_DETAILS_TEMPLATE")) {
			itemDisplayTemplate = getIntent().getStringExtra("ITEM_DETAILS_TEMPLATE");
			// Every occurrence of "Product" is replaced by the localized label, for example
			// "Product: X" becomes that label followed by ": X".
			if (itemDisplayTemplate.contains("Product")){
				itemDisplayTemplate = itemDisplayTemplate.replace("Product",  this.getString(R.string.product_label));
			}
		}

		//Retrieve cancelled job id and runsheet id if there any
		if (isRunsheetCancel) {
			// In runsheet mode only the runsheet is loaded and selectedJob stays null; makeUI
			// passes that null to Utils.getVarianceCodes.
			String runsheetId = getIntent().getStringExtra("runsheet.id");
			selectedRunsheet = SmartJobsDao.find(Runsheet.class).findById(runsheetId);
		} else {
			String jobId = getIntent().getStringExtra("job.id");
			if(jobId != null) {
				Dao<Job> jobDao = SmartJobsDao.find(Job.class);
				if(isMultipleJobsCancel){
					// In multiple-jobs mode the "job.id" extra carries an encoded array of ids
					// rather than a single id.
					this.jobIds = Utils.decodeToStringArray(jobId);
					for(String id : jobIds){
						cancelledJobs.add(jobDao.findById(id));
					}
				}else{
					selectedJob = jobDao.findById(jobId);
				}
			}
		}

		cancelBtn = addBottomNavBtn("left", getString(R.string.btn_cancel), "button.style.red", true, this);
		finishedBtn = addBottomNavBtn("right", getString(R.string.btn_continue), "button.style.green", true, this);

		commentsTxt = (CustomInputText) findViewById(R.id.notes_input);
		header = findViewById(R.id.non_delivery_title);
		nonDeliveryContainer = findViewById(R.id.non_delivery_container);

		// A TITLE_TEXT extra replaces all computed header text, and the container title is then
		// left unset.
		if(titleText != null) {
			setTitleText(titleText);
		} else {
			if(isMultipleJobsCancel) {
				// For example, three job ids and jobText "Job" give the format arguments 3 and
				// "JOB".
				header.setText(getString(R.string.non_verify_load_title, jobIds.length, jobText.toUpperCase()));
			} else if (isRunsheetCancel) {
				// The runsheet label prefers "#" plus the external reference and falls back to the
				// bare external id.
				String id = selectedRunsheet.getExternalReference() != null ? "#" + selectedRunsheet.getExternalReference() :
						selectedRunsheet.getExternalId();
				header.setText(getString(R.string.reject_picker_title, id));
				nonDeliveryContainer.setContainerTitleText(getString(R.string.reject_pickup_reason_title));
			} else {
				nonDeliveryContainer.setContainerTitleText(getString(R.string.non_delivery_message, selectedJob.getType().toString().toLowerCase()));
				String jobNumber = selectedJob.getType().toString();
				// Precedence for the job number: the order number when useExtRef is on and it is
				// not blank, then "#" plus the external id, then the job type string; a job with
				// no order number and external id 123 shows "#123".
				if(useExtRef && !Utils.isBlank(selectedJob.getOrderNumber())) {
					jobNumber = selectedJob.getOrderNumber();
				} else if (selectedJob.getExternalId() != null) { // Use External ID as Job Number if present
					jobNumber = "#" + selectedJob.getExternalId();
				}
				header.setText(getString(R.string.non_delivery_title,
						getString(selectedJob.getType().equals(Job.Type.PICKUP) ? R.string.pickup_variance : R.string.delivery_variance), jobText.toUpperCase(), jobNumber));
			}
		}

		//Populate values
		if(!isRunsheetCancel) {
			// Cancel and variance modes need one reason per job, keyed by the job id; plain
			// non-delivery needs one per item, taken from the encoded "non.delivered.items" extra.
			if(isJobCancel || isVariancePercentage) {
				if(isMultipleJobsCancel){
					// jobItemIds and jobIds refer to the same array here.
					jobItemIds = jobIds;
					reasonCodes = new String[jobItemIds.length];
					reasonDescriptions = new String[jobItemIds.length];
				}else {
					jobItemIds = new String[1];
					jobItemIds[0] = String.valueOf(selectedJob.getId());

					reasonCodes = new String[jobItemIds.length];
					reasonDescriptions = new String[jobItemIds.length];
				}
			} else {
				jobItemIds = Utils.decodeToStringArray(getIntent().getStringExtra("non.delivered.items"));

				reasonCodes = new String[jobItemIds.length];
				reasonDescriptions = new String[jobItemIds.length];
			}
		}

		//Set up UI
		makeUI();
	}

	private void setTitleText(String value) {
		if(header != null)
			header.setText(value);
		else
			header.setText(value);
	}

	private void makeUI(){
		Dao<JobItem> jobItemDao = null;
		Dao<Item> itemDao = null;

		// The same margin is applied to all four sides of every drop-down.
		final int spinnerMargin = getResources().getDimensionPixelSize(R.dimen.sj_container_inner_margin);
		final LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		spinnerLayout.setMargins(spinnerMargin, spinnerMargin, spinnerMargin, spinnerMargin);

		// The DAOs are only needed for item lookups, which happen only outside runsheet mode.
		if (!isRunsheetCancel) {
            jobItemDao = SmartJobsDao.find(JobItem.class);
            itemDao = SmartJobsDao.find(Item.class);
		}

		if (isRunsheetCancel) {
			final CustomInputDropDown runsheetSpinner = new CustomInputDropDown(this, null, 0, true);
			runsheetSpinner.setTitleSize(getResources().getDimensionPixelSize(R.dimen.sj_list_item_primary_txt_size));
			runsheetSpinner.setTitleGravity(Gravity.LEFT);
			runsheetSpinner.setTitle(getString(R.string.reject_reason_title, runsheetText.toLowerCase()));

			final List<VarianceCode> variance = Utils.getVarianceCodes(getApplicationContext(), selectedJob, isRunsheetCancel, isJobCancel, false);
			ArrayList<DropDownItem> varianceCodeSpinnerItems = new ArrayList<>();
			// Each list starts with a placeholder whose id is -1; choosing it means no reason is
			// selected.
			varianceCodeSpinnerItems.add(new DropDownItem(this.getString(R.string.please_select_one),-1));
			for (VarianceCode code : variance) {
				varianceCodeSpinnerItems.add(new DropDownItem(code.getDescription(), code.getId().intValue()));
			}

			runsheetSpinner.setDropDownItems(varianceCodeSpinnerItems);
			// Picking a real entry copies the matching variance code and description into the
			// runsheet fields, and shows the notes field only when showComments is on.
			runsheetSpinner.setOnItemSelectedEvent(() -> {
				if(runsheetSpinner.getSelectedItemId() == -1) {
					commentsTxt.setVisibility(View.GONE);
				} else {
					DropDownItem selectedDropDownItem = runsheetSpinner.getSelectedDropDownItem();
					for(VarianceCode code : variance){
						if(selectedDropDownItem.getItemId() != code.getId()) {
							continue;
						}
						runsheetCancelReasonCode = code.getCode();
						runsheetCancelReasonDesc = code.getDescription();
						break;
					}

					if(showComments) {
						commentsTxt.setVisibility(View.VISIBLE);
					}
				}
			});

			nonDeliveryContainer.addView(runsheetSpinner, 0, spinnerLayout);
		} else {
			for (int i = 0; i < jobItemIds.length; i++) {
				String displayText = "";
				// In the cancel and variance modes these ids are job ids, and the lookup only
				// feeds packageIdNumber, which stays "" when nothing is found.
				List<Item> items = itemDao.get("id = ?", jobItemIds[i]);

				String packageIdNumber = "";

				if (items != null
						&& items.size() > 0) {
					packageIdNumber = items.get(0).getItemId();
				}

				final CustomInputDropDown itemSpinner = new CustomInputDropDown(this, null, 0, true);
				itemSpinner.setTitleSize(getResources().getDimensionPixelSize(R.dimen.sj_list_item_primary_txt_size));
				itemSpinner.setTitleGravity(Gravity.LEFT);
				// Title precedence for cancellations: the DESC_TEXT hint, then a per-customer
				// title in multiple-jobs mode, then a generic cancel title.
				if(isJobCancel) {
					if (reasonHint != null) {
						itemSpinner.setTitle(reasonHint);
					} else {
						if (isMultipleJobsCancel) {
							itemSpinner.setTitle(getString(R.string.reason_for_spinner, cancelledJobs.get(i).getCustomerName()));
						} else {
							itemSpinner.setTitle(getString(R.string.job_cancel_reason_spinner));
						}
					}
				} else if(isVariancePercentage){
					itemSpinner.setTitle(getString(R.string.reason_for_deviating_10));
				} else {
					// Null only when a found item returns a null item id; an empty string, meaning
					// no item was found, goes to the pack-id title.
					if (packageIdNumber == null) {
						itemSpinner.setTitle(getString(R.string.job_number, selectedJob.getExternalId()));
					} else {
						// Job items are queried only when a display template exists and the item
						// was found; otherwise the pack-id title is used.
						final List<JobItem> jobItems = itemDisplayTemplate == null || items == null || items.isEmpty() ? null : jobItemDao
								.get("itemId = ?", jobItemIds[i]);
						if (jobItems == null || jobItems.isEmpty()) {
							itemSpinner.setTitle(getString(R.string.pack_id_number, packageIdNumber));
						} else {
							JobItem ji = jobItems.get(0);
							Item item = items.get(0);

							if (useDecimalForQty) {
								displayText = Utils.formatItemWithDecimal(itemDisplayTemplate, ji, item, decimalPlaces).toString();
							} else {
								displayText = Utils.formatItem(itemDisplayTemplate, ji, item).toString();
							}
							itemSpinner.setTitle(displayText);
						}
					}
				}

				// Each job in multiple-jobs mode gets its own variance list, so its drop-down can
				// offer different codes.
				final List<VarianceCode> variance;
				if(isMultipleJobsCancel){
					variance = Utils.getVarianceCodes(getApplicationContext(), cancelledJobs.get(i), isRunsheetCancel, isJobCancel, false);
				}else{
					variance = Utils.getVarianceCodes(getApplicationContext(), selectedJob, isRunsheetCancel, isJobCancel, false);
				}
				ArrayList<DropDownItem> varianceCodeSpinnerItems = new ArrayList<>();
				varianceCodeSpinnerItems.add(new DropDownItem(this.getString(R.string.please_select_one),-1));
				for (VarianceCode code : variance) {
					varianceCodeSpinnerItems.add(new DropDownItem(code.getDescription(), code.getId().intValue()));
				}
				// The final copy of i lets each listener write to its own slot of the shared
				// arrays.
				final int index = i;
				itemSpinner.setDropDownItems(varianceCodeSpinnerItems);
				itemSpinner.setOnItemSelectedEvent(() -> {
					if(itemSpinner.getSelectedItemId() == -1) {
						// Going back to the placeholder clears this slot, so validateInput rejects
						// it again.
						reasonCodes[index] = null;
						commentsTxt.setVisibility(View.GONE);
					} else {
						DropDownItem selectedDropDownItem = itemSpinner.getSelectedDropDownItem();
						for(VarianceCode code : variance){
							if(selectedDropDownItem.getItemId() != code.getId()) {
								continue;
							}
							reasonCodes[index] = code.getCode();
							reasonDescriptions[index] = code.getDescription();
							// Also kept in the runsheet description field, so the mandatory-notes
							// error names the most recently chosen reason.
							runsheetCancelReasonDesc = code.getDescription();
							break;
						}
	
						if(showComments) {
							commentsTxt.setVisibility(View.VISIBLE);
						}
					}
				});

				// Inserting at position i keeps the drop-downs in jobItemIds order.
				nonDeliveryContainer.addView(itemSpinner, i, spinnerLayout);
			}
		}
	}

	@Override
	public void onClick(View v){
		// Cancel returns an empty intent: code 2088 for a runsheet cancel without backToJob, and
		// 2057 in every other mode.
		if (v == cancelBtn) {
			if(isRunsheetCancel && !backToJob) {
				finishWithResult(2088, new Intent());
			} else {
				finishWithResult(2057, new Intent());
			}
		} else if (v == finishedBtn) {
			if(validateInput()) {
				Intent resultIntent = new Intent();
				// The caller's "back to sign" value is echoed back so it can continue where it
				// started.
				resultIntent.putExtra("non.delivered.back.to.sign",
						getIntent().getStringExtra("non.delivered.back.to.sign"));
				if(showComments) {
					if(commentsTxt != null) {
						resultIntent.putExtra("non.delivered.notes", commentsTxt.getText().toString());
					}
				}

				// Branch order: single-job cancel, then variance percentage, then runsheet; a
				// multiple-jobs cancel without variance reaches the last branch and returns its
				// job ids and codes encoded.
				if(isJobCancel && !isMultipleJobsCancel) {
					resultIntent.putExtra("non.delivered.codes", reasonCodes[0]);
					resultIntent.putExtra("job.id", String.valueOf(selectedJob.getId()));
					finishWithResult(2059, resultIntent);
				} else {
					if(isVariancePercentage){
						// Only the first code is sent, which matches the single-entry array built
						// for one job.
						resultIntent.putExtra("non.delivered.codes", reasonCodes[0]);
						resultIntent.putExtra("quantity", quantity);

						finishWithResult(2073, resultIntent);
					} else {
						if (isRunsheetCancel) {
							resultIntent.putExtra("non.delivered.codes", runsheetCancelReasonCode);
							resultIntent.putExtra("runsheet.id", String.valueOf(selectedRunsheet.getId()));
							finishWithResult(2087, resultIntent);
						} else {
							// Both arrays are encoded in the same order, so the caller can pair
							// each id with its code by position.
							resultIntent.putExtra("non.delivered.items", Utils.encodeStringArray(jobItemIds));
							resultIntent.putExtra("non.delivered.codes", Utils.encodeStringArray(reasonCodes));
							finishWithResult(2056, resultIntent);
						}
					}
				}
			}
		}
	}

	public boolean validateInput() {
		boolean isValid = true;
		// A runsheet is valid once its code is no longer the initial "0".
		if(isRunsheetCancel) {
			if (this.runsheetCancelReasonCode.equals("0")) {
				isValid = false;
			}
		} else {
			// A missing or "0" code in any slot fails the check; an empty array passes.
			for (String reasonCode : reasonCodes) {
				if (reasonCode == null || reasonCode.equals("0")) {
					isValid = false;
					break;
				}
			}
		}

		if(!isValid) {
			showErrorMsg(getString(R.string.error), getString(R.string.reason_for_change_error_message));
			return false;
		} else {
			if(showComments) {
				// Notes are checked only when they are shown and the mandatory list is not empty.
				if(commentsMandatoryOn != null && commentsMandatoryOn.length() > 0) {
					boolean isMandatory = false;
					String notes = commentsTxt.getText().trim();
					if(!isRunsheetCancel) {
						List<String> mandatoryList = Utils.decodeToStringList(commentsMandatoryOn);
						// Notes are required if any chosen description is in the list; with
						// "Damaged" listed, one entry set to Damaged and notes of "  ", the
						// trimmed text is empty and the check fails.
						for (String reasonDescription : reasonDescriptions) {
							if (mandatoryList.contains(reasonDescription)) {
								if(notes.length() <= 0) {
									isMandatory = true;
									break;
								}
							} 
						}
					} else {
						List<String> mandatoryList = Utils.decodeToStringList(commentsMandatoryOn);
						if(mandatoryList.contains(runsheetCancelReasonDesc)) {
							if(notes.length() <= 0) {
								isMandatory = true;
							}
						}
					}

					if(isMandatory) {
						// The message uses runsheetCancelReasonDesc, which outside runsheet mode
						// holds the most recently selected description.
						showErrorMsg(getString(R.string.error), getString(R.string.enter_additional_comment, runsheetCancelReasonDesc));
						return false;
					}
				}
			}
			return true;
		}
	}
}
