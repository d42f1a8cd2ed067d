/*
 * Shows a form for recording one adhoc task, picked from a comma-separated list of types in the
 * launching intent, and returns what was entered to the caller as extras through finishWithResult.
 * onCreate reads intent extras for reason codes, warnings, a parent job and any timer to resume,
 * then calls prepareUI. prepareUI runs again on every type selection and shows only the panel for
 * that type. The rest, banking and fuel types share one start/end date pair and one Timer, whose
 * task posts a text refresh to the main thread every second. Timer start and end, reason choice
 * and comment edits can be broadcast to a workflow receiver action. onClick routes all buttons,
 * validateInput gates submit unless empty fields are allowed, and submitTask packs type-specific
 * extras.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.common.ui.DropDownItem;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobAttribute;
import com.galritro.apac.smartjobs.model.VarianceCode;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Used for creating adhoc tasks such as Pickup/Delivery, Fuel Stop, Rest break, Customer feedback, etc
 */
public class AdhocTaskActivity extends BaseActivity implements View.OnClickListener {

    // UI
    private LinearLayout pickupDeliveryLayout, restlayout, bankingLayout, fuelLayout,
            feedbackLayout, otherLayout, reasonLayout, chepPickedLayout;
    private TextView
            adhocTypeHeader,
            itemsheader,
            header,
            chepHeader,
            restHeader,
            restTimerTxt,
            bankingTimerTxt,
            fuelTimerText;
    private Button
            startRestBtn,
            stopRestbtn,
            startBankingBtn,
            stopBankingbtn,
            startFuelBtn,
            stopFuelbtn,
            btnMinusPicked,
            btnPlusPicked,
            submitBtn,
            cancelBtn;
    private CheckBox callbackCheck;
    private LinearLayout callbackCheckContainer;
    private CustomInputText
            customerSupplyTxt,
            suburbTxt,
            specialInstructionsTxt,
            litresTxt,
            nameTxt,
            customerTxt,
            jobIdTxt,
            feedbackTxt,
            taskTxt,
            descTxt,
            commentsTxt;
    private CustomInputDropDown taskTypeSpinner;
    private CustomInputDropDown reasonSpinner;
    private EditText chepInputPicked;
    /**
     * Recreated by startTimerTask on each start; stopTimerTask cancels the task, and onDestroy
     * calls it with no broadcast.
     */
    Timer timer;
    TimerTask task;
    /**
     * Created in onCreate on the main thread, so runnables posted from the Timer's background
     * thread run where views may be changed.
     */
    private Handler handler;

    /**
     * Shared by all timed types. Set to the current time when a new timer starts or stops, or
     * restored from epoch-millisecond extras when resuming, then sent back as millisecond strings
     * on submit.
     */
    private Date timerStartDate, timerEndDate;

    /**
     * A parent job id in the intent sets both isStandaloneAdhocTask and showPleaseSelect to false.
     * allowEmptyFields makes submit skip validateInput. The three running flags drive
     * updateTimerText and the cancel confirmation.
     */
    private boolean
            isRestTimerRunning = false,
            isBankingTimerRunning = false,
            isFuelTimerRunning = false,
            showPleaseSelect = true,
            isStandaloneAdhocTask = true,
            allowEmptyFields = false;

    // Adhoc customer feedback job attributes
    private String previousFeedbackId = null, parentJobId = null;
    private Job parentJob = null;
    /**
     * resumeTimer becomes true only when the adhoc_timer_start extra is present; resumeTimerType
     * says which timer panel to restore.
     */
    private Job.Type resumeTimerType = null;
    private boolean resumeTimer = false;

    /**
     * selectedReasonCode starts from the intent extra and is then replaced by dropdown selections.
     * additionalComments mirrors the comments field on every edit.
     */
    boolean isReasonRequired = false;
    String additionalComments;
    String selectedReasonCode;

    /**
     * Encoded list of reason descriptions, decoded by Utils.decodeToStringList, for which comments
     * become mandatory. When it is empty, comments are never required.
     */
    private String commentsMandatoryOn = "";

    private boolean hideTaskTypeSpinner = false;

    /**
     * Only submit and the rest start/stop buttons honour this; the banking and fuel buttons always
     * ask for confirmation.
     */
    private boolean skipWarningDialogs = false;

    String selectedReasonDesc;

    /**
     * Wires views and listeners, reads configuration extras and selects a type before calling
     * prepareUI. Timer restoration comes after prepareUI because prepareUI disables the stop
     * buttons, which resumeTimer then enables.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adhoc_task);

        // Adhoc types will either have one value for a specific adhoc task, such as "Rest Break".
        // Alternatively it could be a list of several values seperated by a comma, e.g "Rest Break,Fuel Stop,Pickup,Delivery"
        header = (TextView) findViewById(R.id.txtHeader);
        handler = new Handler();

        restTimerTxt = (TextView) findViewById(R.id.rest_timer_txt);
        bankingTimerTxt = (TextView) findViewById(R.id.banking_timer_txt);
        fuelTimerText = (TextView) findViewById(R.id.fuel_stop_timer_txt);
        chepHeader = (TextView) findViewById(R.id.chep_header);
        restHeader = (TextView) findViewById(R.id.rest_header);

        adhocTypeHeader = (TextView) findViewById(R.id.adhoc_type_header);
        // default header text
        adhocTypeHeader.setText(Utils.generateResourceIdFromString(this, "task_type"));

        // Populate bottom navigation buttons
        submitBtn = addBottomNavBtn("right", getString(R.string.btn_submit), "button.style.green", true, this);
        cancelBtn = addBottomNavBtn("left", getString(R.string.btn_cancel), "button.style.red", true, this);

        startRestBtn = (Button) findViewById(R.id.btn_start_rest);
        stopRestbtn = (Button) findViewById(R.id.btn_stop_rest);
        startBankingBtn = (Button) findViewById(R.id.btn_start_banking);
        stopBankingbtn = (Button) findViewById(R.id.btn_stop_banking);
        startFuelBtn = (Button) findViewById(R.id.btn_start_fuel_stop);
        stopFuelbtn = (Button) findViewById(R.id.btn_stop_fuel_stop);
        btnPlusPicked = (Button) findViewById(R.id.btnPlusPicked);
        btnMinusPicked = (Button) findViewById(R.id.btnMinusPicked);

        customerSupplyTxt = (CustomInputText) findViewById(R.id.customer_supply_txt);
        suburbTxt = (CustomInputText) findViewById(R.id.suburb_txt);
        specialInstructionsTxt = (CustomInputText) findViewById(R.id.instructions_txt);
        litresTxt = (CustomInputText) findViewById(R.id.litres_txt);
        nameTxt = (CustomInputText) findViewById(R.id.name_txt);
        customerTxt = (CustomInputText) findViewById(R.id.customer_txt);
        jobIdTxt = (CustomInputText) findViewById(R.id.job_id_txt);
        feedbackTxt = (CustomInputText) findViewById(R.id.feedback_txt);
        taskTxt = (CustomInputText) findViewById(R.id.task_txt);
        descTxt = (CustomInputText) findViewById(R.id.desc_txt);
        commentsTxt = (CustomInputText) findViewById(R.id.adhoc_reason_comments);
        chepInputPicked = (EditText) findViewById(R.id.chepInputPicked);
        callbackCheckContainer = (LinearLayout) findViewById(R.id.callback_check_container);
        callbackCheck = (CheckBox) findViewById(R.id.callback_check);

        pickupDeliveryLayout = (LinearLayout) findViewById(R.id.pickup_delivery_layout);
        restlayout = (LinearLayout) findViewById(R.id.rest_break_layout);
        bankingLayout = (LinearLayout) findViewById(R.id.banking_layout);
        fuelLayout = (LinearLayout) findViewById(R.id.fuel_stop_layout);
        feedbackLayout = (LinearLayout) findViewById(R.id.feedback_layout);
        otherLayout = (LinearLayout) findViewById(R.id.other_layout);
        chepPickedLayout = (LinearLayout) findViewById(R.id.chepPickedLayout);
        reasonLayout = (LinearLayout) findViewById(R.id.adhoc_reason_layout);

        taskTypeSpinner = (CustomInputDropDown) findViewById(R.id.adhoc_type_spinner);
        reasonSpinner = (CustomInputDropDown) findViewById(R.id.adhoc_reason_spinner);
        submitBtn.setOnClickListener(this);
        startRestBtn.setOnClickListener(this);
        stopRestbtn.setOnClickListener(this);
        startBankingBtn.setOnClickListener(this);
        stopBankingbtn.setOnClickListener(this);
        startFuelBtn.setOnClickListener(this);
        stopFuelbtn.setOnClickListener(this);
        btnMinusPicked.setOnClickListener(this);
        btnPlusPicked.setOnClickListener(this);
        callbackCheckContainer.setOnClickListener(this);


        header.setText(R.string.adhoc_title);

        // The adhoc_types extra must be present. Splitting "Rest Break,Fuel Stop" gives two
        // entries; entries are not trimmed, so a space after a comma stays part of the name.
        String[] adhocTypes = getIntent().getStringExtra("adhoc_types").split(",");
        // Boolean extras arrive as strings. Boolean.valueOf gives true only for "true" in any
        // letter case, and false for anything else.
        if (getIntent().hasExtra("adhoc_allow_empty_values"))
            allowEmptyFields = Boolean.valueOf(getIntent().getStringExtra("adhoc_allow_empty_values"));
        if (getIntent().hasExtra("adhoc.notes.mandatory"))
            commentsMandatoryOn = getIntent().getStringExtra("adhoc.notes.mandatory");
        if (getIntent().hasExtra("adhoc.reason.required"))
            isReasonRequired = Boolean.valueOf(getIntent().getStringExtra("adhoc.reason.required"));
        if (getIntent().hasExtra("adhoc.skip.warnings"))
            skipWarningDialogs = Boolean.valueOf(getIntent().getStringExtra("adhoc.skip.warnings"));
        if (getIntent().hasExtra("adhoc.hide.task.type"))
            hideTaskTypeSpinner = Boolean.valueOf(getIntent().getStringExtra("adhoc.hide.task.type"));
        if (getIntent().hasExtra("adhoc.reason.code"))
            selectedReasonCode = getIntent().getStringExtra("adhoc.reason.code");
        if (getIntent().hasExtra("adhoc.reason.comment")) {
            additionalComments = getIntent().getStringExtra("adhoc.reason.comment");
        }
        if (getIntent().hasExtra("adhoc.reason.spinner.title")) {
            reasonSpinner.setTitle(getIntent().getStringExtra("adhoc.reason.spinner.title"));
        }
        // Hide task type spinner
        if (hideTaskTypeSpinner) {
            taskTypeSpinner.setVisibility(View.GONE);
        }

        // populate the variance codes
        if (isReasonRequired) {
            final List<VarianceCode> adhocVarianceCodes = Utils.getAdhocVarianceCodes(getApplicationContext());

            ArrayList<DropDownItem> itemList = new ArrayList<>();
            // The placeholder uses id -1 so the selection listener can tell that no reason has
            // been chosen.
            itemList.add(new DropDownItem(getString(R.string.please_select_one), -1));
            for (VarianceCode varianceCode : adhocVarianceCodes) {
                itemList.add(new DropDownItem(varianceCode.getDescription(), varianceCode.getId().intValue()));
            }
            reasonSpinner.setDropDownItems(itemList);
            reasonSpinner.setOnItemSelectedEvent(() -> {
                // The code is first set to the index as a string. It is then replaced by the
                // matching variance code and broadcast when an id matches, or reset to null along
                // with the description when the placeholder (id -1) is picked.
                selectedReasonCode = String.valueOf(reasonSpinner.getSelectedIndex());
                if (reasonSpinner.getSelectedItemId() != -1) {
                    DropDownItem selectedItem = reasonSpinner.getSelectedDropDownItem();

                    for (VarianceCode adhocVarianceCode : adhocVarianceCodes) {
                        if (selectedItem.getItemId() == adhocVarianceCode.getId().longValue()) {
                            selectedReasonCode = adhocVarianceCode.getCode();
                            selectedReasonDesc = adhocVarianceCode.getDescription();
                            broadcastReasonSelected();
                            break;
                        }
                    }
                } else {

                    selectedReasonCode = null;
                    selectedReasonDesc = null;
                }
            });
            //select variance id in drop down
            if (selectedReasonCode != null) {
                for (int i = 0; i < adhocVarianceCodes.size(); i++) {
                    if (adhocVarianceCodes.get(i).getCode().equals(selectedReasonCode)) {
                        int selectedId = adhocVarianceCodes.get(i).getId().intValue();
                        reasonSpinner.setSelectedId(selectedId);
                        break;
                    }
                }
            }

            if (additionalComments != null) {
                commentsTxt.setText(additionalComments);
            }

            // Each text change copies the comment into additionalComments and broadcasts it, so
            // the receiver sees every edit, not just the final text.
            commentsTxt.getInputView().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    additionalComments = commentsTxt.getText().toString();
                    broadcastReasonCommentAdded();
                }
            });
        }

        // Launching for an existing job makes the task non-standalone, drops the placeholder entry
        // and loads the parent job from the local DAO.
        if (getIntent().hasExtra("job.id")) {
            isStandaloneAdhocTask = false;
            showPleaseSelect = false;
            parentJobId = getIntent().getStringExtra("job.id");
            parentJob = SmartJobsDao.find(Job.class).findById(parentJobId);
        }
        ArrayList<String> adhocTypeList = new ArrayList<String>(Arrays.asList(adhocTypes));
        // The placeholder sits at index 0 only for standalone tasks. prepareUI and submit check
        // index 0 only while showPleaseSelect is true.
        if (showPleaseSelect)
            adhocTypeList.add(0, getString(R.string.please_select_one));
        taskTypeSpinner.setStringValues(adhocTypeList);
        // Every type selection rebuilds the visible panels.
        taskTypeSpinner.setOnItemSelectedEvent(() -> prepareUI());

        // Timer extras are epoch milliseconds as strings. Only the start extra marks this launch
        // as a resume.
        if (getIntent().hasExtra("adhoc_timer_start")) {
            timerStartDate = new Date(Long.parseLong(getIntent().getStringExtra("adhoc_timer_start")));
            resumeTimer = true;
        }
        if (getIntent().hasExtra("adhoc_timer_end")) {
            timerEndDate = new Date(Long.parseLong(getIntent().getStringExtra("adhoc_timer_end")));
        }
        if (getIntent().hasExtra("adhoc_resume_type")) {
            resumeTimerType = Job.Type.getTypeFromName(getIntent().getStringExtra("adhoc_resume_type"));
        }

        // A lone type is preselected only when there is no parent job and no timer to resume.
        if (parentJob == null && !resumeTimer && adhocTypes.length == 1) {
            taskTypeSpinner.setSelectedValue(adhocTypes[0]);
        }

        if (resumeTimer) {
            // Picks the list entry whose resolved type equals the resume type. There is no break,
            // so the last matching entry wins.
            for (int i = 0; i < adhocTypes.length; i++) {
                if (Job.Type.getTypeFromName(adhocTypes[i]).equals(Job.Type.getTypeFromName(resumeTimerType.name()))) {
                    taskTypeSpinner.setSelectedValue(adhocTypes[i]);
                }
            }
        }

        prepareUI();

        // If resuming an existing timer, set all the UI elements to the correct values
        if (resumeTimer) {
            // Resuming with isNewTimer false keeps the restored dates and sends no broadcasts.
            // When an end date also exists, the timer is stopped again right away.
            if (timerStartDate != null) {
                resumeTimer(resumeTimerType);
            }
            if (timerEndDate != null) {
                stopTimer(resumeTimerType);
            }
            if (timerStartDate != null && timerEndDate != null) {
                // Completed duration in whole seconds. For example, a start of 1000000 ms and an
                // end of 1090000 ms give 90 seconds, which replaces the ticking text with the
                // final value.
                int totalSecondsForCompletedTimer = (int) ((timerEndDate.getTime() - timerStartDate.getTime()) / 1000);
                getTimerTextView(resumeTimerType).setText(Utils.convertSecondsToString(totalSecondsForCompletedTimer));
            }
        }
    }

    /**
     * Hides every panel, the reason section and submit, and disables all stop buttons. It then
     * shows only what the selected type needs, so calling it again on each selection leaves no
     * earlier panel visible.
     */
    public void prepareUI() {
        pickupDeliveryLayout.setVisibility(View.GONE);
        restlayout.setVisibility(View.GONE);
        bankingLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.GONE);
        fuelLayout.setVisibility(View.GONE);
        submitBtn.setVisibility(View.GONE);
        otherLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);

        stopFuelbtn.setEnabled(false);
        stopRestbtn.setEnabled(false);
        stopBankingbtn.setEnabled(false);

        // Don't do anything if on the please select task
        if (taskTypeSpinner.getSelectedItem() == null || showPleaseSelect && taskTypeSpinner.getSelectedIndex() == 0) {
            return;
        }

        String selectedItem = (String) taskTypeSpinner.getSelectedItem();
        Job.Type selectedJobType = Job.Type.getTypeFromName(selectedItem);
        // Pallet pickup swaps the instructions field for the picked-count counter. Pickup and
        // delivery do the reverse.
        if (selectedJobType.equals(Job.Type.CHEP_PICKUP)) {
            if (itemsheader != (null)) {
                itemsheader.setVisibility(View.GONE);
            }
            specialInstructionsTxt.setVisibility(View.GONE);
            chepHeader.setVisibility(View.VISIBLE);
            chepPickedLayout.setVisibility(View.VISIBLE);
        } else if (selectedJobType.equals(Job.Type.PICKUP) || selectedJobType.equals(Job.Type.DELIVERY)) {
            chepHeader.setVisibility(View.GONE);
            chepPickedLayout.setVisibility(View.GONE);
            if (itemsheader != (null)) {
                itemsheader.setVisibility(View.VISIBLE);
                if (selectedJobType.equals(Job.Type.DELIVERY)) {
                    itemsheader.setText(R.string.items_to_deliver);
                }
            }
            // The instructions title is built from one format string filled with either the pickup
            // or the delivery wording.
            specialInstructionsTxt.setTitle(getString(R.string.adhoc_instruction,
                    getString(selectedJobType.equals(Job.Type.PICKUP) ? R.string.adhoc_pick_up_instruction : R.string.adhoc_delivery_instruction)));

            specialInstructionsTxt.setVisibility(View.VISIBLE);
        }

        //Show comment reason if needed
        if (isReasonRequired) {
            reasonSpinner.setVisibility(View.VISIBLE);
            reasonLayout.setVisibility(View.VISIBLE);
        } else {
            reasonSpinner.setVisibility(View.GONE);
            reasonLayout.setVisibility(View.GONE);
        }


        // Types without a case here, such as ADHOC, show no panel, but submit is still made
        // visible below.
        switch (selectedJobType) {
            case CHEP_PICKUP:
            case PICKUP:
            case DELIVERY:
                pickupDeliveryLayout.setVisibility(View.VISIBLE);
                break;
            case REST_BREAK:
                startRestBtn.setText(R.string.start_rest);
                stopRestbtn.setText(R.string.stop_rest);
                restHeader.setText(R.string.resting_for);
                restlayout.setVisibility(View.VISIBLE);
                break;
            case BANKING:
                bankingLayout.setVisibility(View.VISIBLE);
                break;
            case FUEL_STOP:
                fuelLayout.setVisibility(View.VISIBLE);
                break;
            case CUSTOMER_FEEDBACK:
                feedbackLayout.setVisibility(View.VISIBLE);
                populateFeedbackFields();
                break;
            case OTHER:
                otherLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        submitBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Only acts when launched for a parent job. It fills and locks the customer name, and the
     * contact name when it is non-empty, then hides the type spinner and shows a header naming the
     * parent job type.
     */
    private void populateFeedbackFields() {
        if (parentJob != null) {
            customerTxt.setText(parentJob.getCustomerName());
            customerTxt.setReadOnly(true);
            customerTxt.getInputView().setTextColor(Color.WHITE);

            // This adhoc task was started from an existing job, so auto-fill the Contact Name field if it is known
            if (!(parentJob.getContactName() == null || parentJob.getContactName().length() <= 0)) {
                nameTxt.setText(parentJob.getContactName());
                nameTxt.setReadOnly(true);
                nameTxt.getInputView().setTextColor(Color.WHITE);
            }

            // Hide the task type spinner because this feedback is for a specific standard job type
            taskTypeSpinner.setVisibility(View.GONE);
            adhocTypeHeader.setText(getString(R.string.customer_feedback, parentJob.getType().toString()));
            adhocTypeHeader.setVisibility(View.VISIBLE);

            // Check for existing feedback, populate fields if we find it
            List<JobAttribute> attribs = SmartJobsDao.find(JobAttribute.class).get("jobId = ?", String.valueOf(parentJob.getId()));
            if (attribs != null && attribs.size() > 0) {
                for (JobAttribute ja : attribs) {
                    if (ja.getKey() != null && ja.getKey().equals("adhoc")) {
                        try {
                            JSONObject obj = new JSONObject(ja.getValue());
                            if (obj.has("type")
                                    && obj.getString("type").equals("Customer Feedback")) {
                                previousFeedbackId = String.valueOf(ja.getId());
                                if (obj.has("feedback")) {
                                    feedbackTxt.setText(obj.getString("feedback"));
                                }
                                if (obj.has("callbackRequired")) {
                                    callbackCheck.setChecked(obj.getBoolean("callbackRequired"));
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only logged, and that attribute is skipped.
                            Timber.d("Error parsing JSON for Job Attribute Value : %s", ja.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * The broadcast goes first and reads timerStartDate, so callers must set the date before
     * calling this. The task runs at once and then every 1000 ms, handing each tick to the
     * handler.
     */
    private void startTimerTask(boolean fireTimerStartBroadcast) {
        if (fireTimerStartBroadcast)
            broadcastTimerStart();

        task = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> updateTimerText());
            }
        };
        timer = new Timer();
        timer.schedule(task, 0, 1000);
    }

    /**
     * broadcastTimerEnd reads timerEndDate, so the stop methods must set it before calling this.
     * The null check allows calls from onDestroy when no timer was ever started.
     */
    private void stopTimerTask(boolean fireTimerEndBroadcast) {

        if (fireTimerEndBroadcast)
            broadcastTimerEnd();

        if (task != null) {
            task.cancel();
        }
    }


    /**
     * Each click builds a fresh result intent carrying the standalone flag and the parent job id,
     * which is null for standalone tasks.
     */
    @Override
    public void onClick(View v) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("adhoc_standalone", String.valueOf(isStandaloneAdhocTask));
        resultIntent.putExtra("job.id", parentJobId);

        if (v == submitBtn) {
            // Handle Submit button press
            String selectedItem = (String) taskTypeSpinner.getSelectedItem();
            Job.Type selectedJobType = Job.Type.getTypeFromName(selectedItem);

            // allowEmptyFields skips field validation entirely, but the reason checks below still
            // apply.
            if (allowEmptyFields || validateInput()) {
                if (isReasonRequired) {
                    // Fails when no reason code is held, or when the placeholder is at index 0
                    // while showPleaseSelect is true.
                    if (selectedReasonCode == null || (showPleaseSelect && reasonSpinner.getSelectedIndex() == 0)) {
                        showErrorMsg(getString(R.string.error), getString(R.string.select_a_type));
                        return;
                    } else {
                        if (commentsMandatoryOn != null && commentsMandatoryOn.length() > 0) {

                            String commentText = commentsTxt.getText().toString().trim();
                            // Comments are required only when the selected reason's description is
                            // in the decoded list. For example, if the list holds description D
                            // and D is selected, a comment that is blank after trimming blocks
                            // submit.
                            if (Utils.decodeToStringList(commentsMandatoryOn).contains(selectedReasonDesc)) {
                                if (commentText.length() <= 0) {
                                    showErrorMsg(getString(R.string.error), getString(R.string.additional_comments, selectedReasonDesc));
                                    return;
                                }
                            }
                            resultIntent.putExtra("adhoc.reason.code", selectedReasonCode);
                            resultIntent.putExtra("adhoc.reason.comment", commentsTxt.getText());

                        } else {
                            resultIntent.putExtra("adhoc.reason.code", selectedReasonCode);
                        }
                    }
                }
                String confirmMessage = getString(R.string.submit_adhoc_confirm);
                if (!isStandaloneAdhocTask && selectedJobType.equals(Job.Type.CUSTOMER_FEEDBACK)) {
                    confirmMessage = getString(R.string.save_feedback_confirm);
                }

                // Without the skip flag, submitTask runs later from the dialog callback, using the
                // type and intent captured now.
                if (skipWarningDialogs) {
                    submitTask(selectedJobType, resultIntent);
                } else {
                    showConfirmationDialog(confirmMessage, () -> submitTask(selectedJobType, resultIntent), null);
                }
            }
        } else if (v == cancelBtn) {
            // Handle Cancel button press
            if (!isRestTimerRunning && !isBankingTimerRunning && !isFuelTimerRunning) {
                finishWithResult(2062, resultIntent);
            } else {
                showConfirmationDialog(getString(R.string.cancel_break_confirm),
                        () -> finishWithResult(2062, resultIntent),
                        null);
            }
        } else if (v == startRestBtn) {
            // Handle Start/Stop buttons
            if (skipWarningDialogs) {
                startRestTimer(true, true);
            } else {
                showConfirmationDialog(getString(R.string.start_rest_confirm), () -> startRestTimer(true, true), null);
            }
        } else if (v == stopRestbtn) {
            if (skipWarningDialogs) {
                stopRestTimer(true, true);
            } else {
                showConfirmationDialog(getString(R.string.stop_rest_confirm), () -> stopRestTimer(true, true), null);
            }
        } else if (v == startBankingBtn) {
            showConfirmationDialog(getString(R.string.start_banking_confirm), () -> startBankingTimer(true, true), null);
        } else if (v == stopBankingbtn) {
            showConfirmationDialog(getString(R.string.stop_banking_confirm), () -> stopBankingTimer(true, true), null);
        } else if (v == startFuelBtn) {
            showConfirmationDialog(getString(R.string.start_fuel_stop_confirm), () -> startFuelTimer(true, true), null);
        } else if (v == stopFuelbtn) {
            showConfirmationDialog(getString(R.string.end_fuel_stop_confirm), () -> stopFuelTimer(true, true), null);
        } else if (v == btnMinusPicked) {
            // An empty field counts as 0. The minus button never takes the count below 0, while
            // plus has no upper limit.
            int value = chepInputPicked.getText().length() == 0 ? 0 : Integer.valueOf(chepInputPicked.getText().toString());
            if (value == 0) return;

            chepInputPicked.setText(String.valueOf(value - 1));
        } else if (v == btnPlusPicked) {
            int value = chepInputPicked.getText().length() == 0 ? 0 : Integer.valueOf(chepInputPicked.getText().toString());
            chepInputPicked.setText(String.valueOf(value + 1));
        } else if (v == callbackCheckContainer) {
            // Clicks on the whole row are forwarded to the checkbox, so tapping anywhere in the
            // row toggles it.
            callbackCheck.performClick();
        }
    }

    /**
     * Packs extras per type and finishes with result code 2061. If no branch matches the type,
     * nothing is sent and the activity stays open.
     */
    private void submitTask(Job.Type selectedJobType, Intent resultIntent) {
        if (selectedJobType.equals(Job.Type.DELIVERY) || selectedJobType.equals(Job.Type.PICKUP) || selectedJobType.equals(Job.Type.CHEP_PICKUP)) {
            JSONObject adhocAttributeObj = new JSONObject();
            try {
                String adhocItems;
                if (selectedJobType.equals(Job.Type.CHEP_PICKUP)) {
                    // The items text and type label are fixed strings. The pallet count is also
                    // sent by itself as chep.pallets.picked.
                    adhocItems = "CHEP Pallets Pickup Item(s): " + chepInputPicked.getText().toString();
                    adhocAttributeObj.put("type", "CHEP Pallet Pick Up");
                    resultIntent.putExtra("chep.pallets.picked", chepInputPicked.getText().toString());

                } else {
                    adhocItems = selectedJobType.equals(Job.Type.DELIVERY)
                            ? "Delivery Item(s): "
                            : "Pickup Item(s): ";
                    adhocItems += specialInstructionsTxt.getText();
                    adhocAttributeObj.put("type", selectedJobType.equals(Job.Type.DELIVERY)
                            ? "Delivery"
                            : "Pick Up");
                }
                adhocAttributeObj.put("suburb", suburbTxt.getText());
                String adhocAttrs = adhocAttributeObj.toString();

                // Attributes travel as a key list and a value list. Here the single key is "adhoc"
                // and its value is the serialised JSON object with type and suburb.
                resultIntent.putExtra("adhoc.attrib.keys", "adhoc");
                resultIntent.putExtra("adhoc.attrib.values", adhocAttrs);

                // The customer/supply field fills both the order number and the customer extras.
                resultIntent.putExtra("adhoc.order.no", customerSupplyTxt.getText());
                resultIntent.putExtra("adhoc.customer", customerSupplyTxt.getText());
                resultIntent.putExtra("adhoc.contact.name", nameTxt.getText());
                resultIntent.putExtra("adhoc.items", adhocItems);
                resultIntent.putExtra("adhoc_types", selectedJobType.toString());
                finishWithResult(2061, resultIntent);
            } catch (JSONException e) {
                Timber.e("Error creating adhoc JSON object: %s", e.getMessage());
                e.printStackTrace();
            }
        } else if (selectedJobType.equals(Job.Type.REST_BREAK)) {
            resultIntent.putExtra("adhoc_types", selectedJobType.toString());
            resultIntent.putExtra("adhoc.start", timerStartDate == null ? null : String.valueOf(timerStartDate.getTime()));
            resultIntent.putExtra("adhoc.end", timerEndDate == null ? null : String.valueOf(timerEndDate.getTime()));
            finishWithResult(2061, resultIntent);
        } else if (selectedJobType.equals(Job.Type.ADHOC)) {
            resultIntent.putExtra("adhoc_types", selectedJobType.toString());
            finishWithResult(2061, resultIntent);
        } else if (selectedJobType.equals(Job.Type.BANKING)) {
            resultIntent.putExtra("adhoc_types", selectedJobType.toString());
            resultIntent.putExtra("adhoc.start", timerStartDate == null ? null : String.valueOf(timerStartDate.getTime()));
            resultIntent.putExtra("adhoc.end", timerEndDate == null ? null : String.valueOf(timerEndDate.getTime()));
            finishWithResult(2061, resultIntent);
        } else if (selectedJobType.equals(Job.Type.FUEL_STOP)) {
            // Fuel stop uses the key "liters" with the raw litres text, not JSON.
            resultIntent.putExtra("adhoc.attrib.keys", "liters");
            resultIntent.putExtra("adhoc.attrib.values", litresTxt.getText());
            resultIntent.putExtra("adhoc_types", selectedJobType.toString());
            resultIntent.putExtra("adhoc.start", timerStartDate == null ? null : String.valueOf(timerStartDate.getTime()));
            resultIntent.putExtra("adhoc.end", timerEndDate == null ? null : String.valueOf(timerEndDate.getTime()));
            finishWithResult(2061, resultIntent);
        } else if (selectedJobType.equals(Job.Type.CUSTOMER_FEEDBACK)) {
            JSONObject adhocAttribObj = new JSONObject();
            try {
                adhocAttribObj.put("type", "Customer Feedback");
                adhocAttribObj.put("feedback", feedbackTxt.getText());
                adhocAttribObj.put("callbackRequired", callbackCheck.isChecked());
                adhocAttribObj.put("feedback", feedbackTxt.getText());
                adhocAttribObj.put("reference", jobIdTxt.getText());
            } catch (JSONException e) {
                Timber.e("Error creating adhoc JSON object: %s", e.getMessage());
                e.printStackTrace();
            }
            String adhocAttrs = adhocAttribObj.toString();
            // The parent and previous attribute ids go back with the feedback; the attribute id is
            // null when no earlier feedback was found.
            resultIntent.putExtra("adhoc.job.parent.id", parentJobId);
            resultIntent.putExtra("adhoc.job.attrib.id", previousFeedbackId);
            resultIntent.putExtra("adhoc.job.external.id", jobIdTxt.getText());
            resultIntent.putExtra("adhoc.attrib.keys", "adhoc");
            resultIntent.putExtra("adhoc.attrib.values", adhocAttrs);
            resultIntent.putExtra("adhoc_types", selectedJobType.toString());
            resultIntent.putExtra("adhoc.customer", customerTxt.getText());
            resultIntent.putExtra("adhoc.contact.name", nameTxt.getText());
            finishWithResult(2061, resultIntent);
        } else if (selectedJobType.equals(Job.Type.OTHER)) {
            // Adhoc attributes are passed in the result intent as serialised JSON
            JSONObject adhocAttribObj = new JSONObject();
            try {
                adhocAttribObj.put("type", "Other");
                adhocAttribObj.put("task", taskTxt.getText());
            } catch (JSONException e) {
                Timber.e("Error creating adhoc JSON object: %s", e.getMessage());
                e.printStackTrace();
            }
            String adhocAttrs = adhocAttribObj.toString();
            // The description is wrapped in a label format string before being sent as adhoc_desc.
            String adhocDesc = getString(R.string.description_label, descTxt.getText());

            resultIntent.putExtra("adhoc.attrib.keys", "adhoc");
            resultIntent.putExtra("adhoc.attrib.values", adhocAttrs);
            resultIntent.putExtra("adhoc_desc", "" + adhocDesc);
            resultIntent.putExtra("adhoc_types", selectedJobType.toString());
            finishWithResult(2061, resultIntent);
        }
    }

    /**
     * New timers stamp the start time; resumed ones keep the restored date. The date is set before
     * startTimerTask because its broadcast reads it.
     */
    private void startRestTimer(boolean isNewTimer, boolean fireTimerStartBroadcast) {
        prepareUIforTimerStart();

        isRestTimerRunning = true;

        if (isNewTimer)
            timerStartDate = new Date();

        startTimerTask(fireTimerStartBroadcast);
    }

    /**
     * The end date is set before stopTimerTask, which may broadcast it. The banking and fuel stops
     * also set it before that call.
     */
    private void stopRestTimer(boolean isNewTimer, boolean fireTimerEndBroadcast) {
        if (isNewTimer) {
            timerEndDate = new Date();
        }
        prepareUIforTimerStop();

        stopTimerTask(fireTimerEndBroadcast);
        isRestTimerRunning = false;
    }

    private void startBankingTimer(boolean isNewTimer, boolean fireTimerStartBroadcast) {
        prepareUIforTimerStart();

        isBankingTimerRunning = true;
        if (isNewTimer) {
            timerStartDate = new Date();
        }

        startTimerTask(fireTimerStartBroadcast);
    }

    private void stopBankingTimer(boolean isNewTimer, boolean fireTimerEndBroadcast) {
        prepareUIforTimerStop();

        isBankingTimerRunning = false;
        if (isNewTimer) {
            timerEndDate = new Date();
        }

        stopTimerTask(fireTimerEndBroadcast);
    }

    private void startFuelTimer(boolean isNewTimer, boolean fireTimerStartBroadcast) {
        prepareUIforTimerStart();

        isFuelTimerRunning = true;
        if (isNewTimer)
            timerStartDate = new Date();

        startTimerTask(fireTimerStartBroadcast);
    }

    private void stopFuelTimer(boolean isNewTimer, boolean fireTimerEndBroadcast) {
        prepareUIforTimerStop();

        isFuelTimerRunning = false;
        if (isNewTimer) {
            timerEndDate = new Date();
        }

        stopTimerTask(fireTimerEndBroadcast);
    }

    /**
     * Notifies the workflow receiver with the start time in milliseconds and the selected type's
     * display text.
     */
    private void broadcastTimerStart() {
        Intent timerStartIntent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
        timerStartIntent.putExtra("receive.action", "timer.start");
        timerStartIntent.putExtra("timestamp", String.valueOf(timerStartDate.getTime()));
        timerStartIntent.putExtra("adhoc.type", getTimerType());
        sendBroadcast(timerStartIntent);
    }

    private void broadcastTimerEnd() {
        Intent timerEndIntent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
        timerEndIntent.putExtra("receive.action", "timer.end");
        timerEndIntent.putExtra("timestamp", String.valueOf(timerEndDate.getTime()));
        timerEndIntent.putExtra("adhoc.type", getTimerType());
        sendBroadcast(timerEndIntent);
    }


    /**
     * Sends the chosen reason code as data. It is called only when a real variance is matched.
     */
    private void broadcastReasonSelected() {
        Intent reasonSelectedIntent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
        reasonSelectedIntent.putExtra("receive.action", "reason.selected");
        reasonSelectedIntent.putExtra("data", selectedReasonCode);
        reasonSelectedIntent.putExtra("adhoc.type", getTimerType());
        sendBroadcast(reasonSelectedIntent);
    }

    private void broadcastReasonCommentAdded() {
        Intent reasonAddedIntent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
        reasonAddedIntent.putExtra("receive.action", "comment.added");
        reasonAddedIntent.putExtra("data", additionalComments);
        reasonAddedIntent.putExtra("adhoc.type", getTimerType());
        sendBroadcast(reasonAddedIntent);
    }


    /**
     * Returns the spinner's display text, so receivers get the type name as listed in adhoc_types.
     */
    private String getTimerType() {
        return taskTypeSpinner.getSelectedItem().toString();
    }

    /**
     * Maps each timed type to its elapsed-time text view; any other type gives null.
     */
    private TextView getTimerTextView(Job.Type type) {
        TextView view = null;
        switch (type) {
            case REST_BREAK:
                view = restTimerTxt;
                break;
            case BANKING:
                view = bankingTimerTxt;
                break;
            case FUEL_STOP:
                view = fuelTimerText;
                break;
            default:
                break;
        }
        return view;
    }


    /**
     * Starts without stamping a new date or broadcasting, because the start time came from the
     * intent.
     */
    private void resumeTimer(Job.Type type) {
        switch (type) {
            case REST_BREAK:
                startRestTimer(false, false);
                break;
            case BANKING:
                startBankingTimer(false, false);
                break;
            case FUEL_STOP:
                startFuelTimer(false, false);
                break;
            default:
                break;
        }
    }

    private void stopTimer(Job.Type type) {
        switch (type) {
            case REST_BREAK:
                stopRestTimer(false, false);
                break;
            case BANKING:
                stopBankingTimer(false, false);
                break;
            case FUEL_STOP:
                stopFuelTimer(false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Locks every start button and the type spinner and hides submit, so the type cannot change
     * and nothing can be submitted while a timer runs.
     */
    private void prepareUIforTimerStart() {
        startFuelBtn.setEnabled(false);
        startRestBtn.setEnabled(false);
        startBankingBtn.setEnabled(false);

        stopFuelbtn.setEnabled(true);
        stopRestbtn.setEnabled(true);
        stopBankingbtn.setEnabled(true);

        submitBtn.setVisibility(View.GONE);
        taskTypeSpinner.setReadOnly(true);
    }

    /**
     * Reverses prepareUIforTimerStart, allowing submit and type changes again.
     */
    private void prepareUIforTimerStop() {
        startFuelBtn.setEnabled(true);
        startRestBtn.setEnabled(true);
        startBankingBtn.setEnabled(true);

        stopFuelbtn.setEnabled(false);
        stopRestbtn.setEnabled(false);
        stopBankingbtn.setEnabled(false);

        submitBtn.setVisibility(View.VISIBLE);
        taskTypeSpinner.setReadOnly(false);
    }

    /**
     * Shows the time elapsed since timerStartDate. For example, 125000 ms since start becomes 125
     * seconds for Utils.convertSecondsToString. Only one running flag is set at a time because all
     * start buttons lock while a timer runs.
     */
    private void updateTimerText() {
        if (isRestTimerRunning || isBankingTimerRunning || isFuelTimerRunning) {
            TextView timerTextView = null;

            if (isRestTimerRunning) {
                timerTextView = restTimerTxt;
            } else if (isBankingTimerRunning) {
                timerTextView = bankingTimerTxt;
            } else if (isFuelTimerRunning) {
                timerTextView = fuelTimerText;
            }

            timerTextView.setText(Utils.convertSecondsToString((int) ((System.currentTimeMillis() - timerStartDate.getTime()) / 1000)));
        }
    }

    /**
     * Checks if the required fields have data.
     */
    public boolean validateInput() {
        // The required fields depend on the type. Rest and banking need both dates, so the timer
        // must have been started and stopped. Fuel checks litres before the dates, and ADHOC
        // always passes.
        boolean result = true;
        String errMsg = "";
        if (taskTypeSpinner.getSelectedItem() != null) {
            String selectedItem = (String) taskTypeSpinner.getSelectedItem();
            Job.Type selectedJobType = Job.Type.getTypeFromName(selectedItem);

            switch (selectedJobType) {
                case CHEP_PICKUP:
                case PICKUP:
                case DELIVERY:
                    String txtCustomerSupply = customerSupplyTxt.getText();
                    String txtSuburb = suburbTxt.getText();
                    if (txtCustomerSupply == null || txtCustomerSupply.trim().equals("") ||
                            txtSuburb == null || txtSuburb.trim().equals("")) {
                        result = false;
                        errMsg = getString(R.string.customer_supply_number_missing);
                    }
                    break;
                case REST_BREAK:
                case BANKING:
                    if (timerStartDate == null || timerEndDate == null) {
                        result = false;
                        errMsg = getString(R.string.start_timer_before_submit);
                    }
                    break;
                case ADHOC:
                    break;
                case FUEL_STOP:
                    String fuelStopLiters = litresTxt.getText();
                    if (fuelStopLiters == null || fuelStopLiters.trim().equals("")) {
                        result = false;
                        errMsg = getString(R.string.fuel_amoung_before_submit);
                    } else if (timerStartDate == null || timerEndDate == null) {
                        result = false;
                        errMsg = getString(R.string.start_timer_before_submit);
                    }
                    break;
                case CUSTOMER_FEEDBACK:
                    String feedbackName = nameTxt.getText();
                    String feedbackCustomer = customerTxt.getText();
                    String feedbackJobId = jobIdTxt.getText();
                    String customerFeedback = feedbackTxt.getText();
                    if (feedbackName == null || feedbackName.trim().equals("") ||
                            feedbackJobId == null || feedbackJobId.trim().equals("") ||
                            customerFeedback == null || customerFeedback.trim().equals("") ||
                            feedbackCustomer == null || feedbackCustomer.trim().equals("")) {
                        result = false;
                        errMsg = getString(R.string.feedback_missing);
                    }
                    break;
                case OTHER:
                    String otherTask = taskTxt.getText();
                    String otherDesc = descTxt.getText();
                    if (otherTask == null || otherTask.trim().equals("") ||
                            otherDesc == null || otherDesc.trim().equals("")) {
                        result = false;
                        errMsg = getString(R.string.task_name_description_missing);
                    }
                    break;
                default:
                    // An unknown type or no selection fails with an empty message.
                    result = false;
                    break;
            }
        } else {
            result = false;
        }

        if (!result) {
            showErrorMsg(getString(R.string.incomplete_data), errMsg);
        }

        return result;
    }

    /**
     * Cancels the tick task without an end broadcast, so leaving the screen does not report a
     * timer end.
     */
    @Override
    public void onDestroy() {
        stopTimerTask(false);
        super.onDestroy();
    }
}
