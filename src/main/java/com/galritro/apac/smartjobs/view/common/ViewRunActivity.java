/*
 * Shows the jobs of one runsheet in a list with a row of bottom buttons, and hands the user's
 * choice back to the calling screen as a result code. updateUI builds the whole screen from string
 * extras: which runsheet, the mode, which buttons to show, and text and display settings. It then
 * loads the matching jobs through the DAOs into JobAdapter. The adapter's row click listener
 * records an out-of-order job choice in shared fields, and onClick reads them when Next Job is
 * pressed. The "start.update" and "end.update" broadcasts show a progress dialog and then rebuild
 * the screen from the broadcast's own extras.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;
import com.galritro.apac.smartjobs.view.common.components.JobListItemDecorator;

import java.text.SimpleDateFormat;
import java.util.List;

import timber.log.Timber;

/**
 * Every bottom button uses this activity as its listener, and onClick tells them apart by
 * comparing the clicked view with each button field by identity.
 */
public class ViewRunActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Defaults to "mode_inprogress" when no extra is given. It picks which buttons are added,
     * which job statuses are queried, and which result code Back returns.
     */
    private String mode;
    private String title;
    /**
     * Rebuilt on every updateUI from DATE_FORMAT or Utils.getDateFormat(), then handed to
     * Utils.formatFullJob for each row summary.
     */
    private SimpleDateFormat dateFormat = null;

    /**
     * Only when true does tapping a row change the Next Job label and record an out-of-order
     * selection.
     */
    private boolean outOfOrderAllowed = false; // switch for out of order allowed

    //By default this will be true
    private boolean goToSummaryIfAllJobsFinished = true;

    /**
     * Written by the row click listener and read by the Next Job branch of onClick; -1 together
     * with false means no out-of-order job is chosen.
     */
    private boolean outOfOrderJobSelected = false;
    private int outOfOrderJobId = -1;


    // predefined layout buttons
    private Button btnViewAll;
    /**
     * Each button field stays null unless its mode or flag adds it in updateUI. A null field never
     * equals a real clicked view, so its branch in onClick simply never runs.
     */
    private Button btnNextJob;
    private Button btnStart;
    private Button btnBack;
    private Button btnSummary;
    private Button btnContinue;
    private Button btnFinishRun;
    private Button btnViewItems;
    private Button btnSync;
    private Button btnAdHoc;
    private Button btnCancelRunSheet;
    private Button btnHoldRunSheet;

    /**
     * Comes from the "runsheet.id" extra, or else from the "CurrentRunsheet" WorkflowState row; if
     * it is still null, updateUI finishes the activity as Back.
     */
    private Runsheet currentRunsheet;

    private TextView noJobsMsgTxt;
    private TextView titleTxt;
    private RecyclerView jobRecyclerView;

    private Dao<Runsheet> runsheetDao;

    private Dao<Job> jobDao;

    /**
     * Prefix of the fallback title "<runsheetText> #<id>". onResume resets it to the localized
     * resource, so a later updateUI whose intent lacks RUNSHEET_TEXT uses the resource text.
     */
    private String runsheetText = "Runsheet";

    private String viewItemsBtnText = "";
    private boolean showNotesIcon = false;
    /**
     * Filled into R.string.next or R.string.select to relabel the Next Job button when a row is
     * tapped.
     */
    private String jobText = "";
    private String heldStatusText = "";
    private String summaryBtnText = "";
    private String adhocBtnText = "";
    private String finishRunBtnText;
    private boolean showTimeLabel = true;
    private boolean changeTextColorBasedOnStartDate = true;
    private boolean showOutOfOrderWarning = true;
    private boolean hideBackBtn = false;
    private boolean showStartButton = false;
    private boolean showSummaryBtn = true;
    private boolean showAdHoc = false;
    private boolean showSyncBtn = false;
    private boolean showCancelRunBtn = false;
    private boolean showHoldRunBtn = false;
    /**
     * Default row template, passed with the job, date format and region to Utils.formatFullJob; a
     * DISPLAY_TEMPLATE extra replaces it.
     */
    private String jobDisplayTemplate = "<b>{{job.customerName}}</b><br>Order# {{job.customerOrderNumber}} - {{#address.suburb}}{{address.suburb}}{{/address.suburb}}{{^address.suburb}}{{location.name}}{{/address.suburb}}";

    private boolean showDepotJob = false;
    private boolean showCancelledJobInReadOnly = false;
    /**
     * Set by the scan in updateUI when any listed job starts after today; it triggers the warning
     * only together with showFutureJobAlert.
     */
    private boolean containsFutureJob = false;
    private boolean showFutureJobAlert = false;
    private String region;
    private boolean viewItemsBtnAlignLeft = false;
    private boolean viewAllBtnAlignLeft = false;
    private boolean useSeqForJobsOrder = false;

    /**
     * Shows the progress dialog, using the broadcast's "progress.msg" extra when present and the
     * generic refreshing text otherwise.
     */
    BroadcastReceiver startSyncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = getString(R.string.refreshing);
            if (intent.hasExtra("progress.msg")) {
                msg = intent.getStringExtra("progress.msg");
            }
            showProgressDialog(msg);
        }
    };

    /**
     * Rebuilds the screen from the broadcast intent before hiding the dialog. Flags read only when
     * their extra is present keep their earlier values if the broadcast omits them.
     */
    BroadcastReceiver endSyncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
            hideProgressDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both receivers are registered before updateUI, which may finish the activity, and are
        // unregistered in onDestroy. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
        // reaching them.
        ContextCompat.registerReceiver(this, startSyncBroadcastReceiver, new IntentFilter("start.update"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, endSyncBroadcastReceiver, new IntentFilter("end.update"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The first build uses the launch intent; later rebuilds come from "end.update"
        // broadcasts.
        updateUI(getIntent());

        // Region is read after the first updateUI, so the title formatted in that call receives
        // the earlier region value (null at first). List rows are bound later, during layout, by
        // which time region is set.
        region = TNUserManager.Companion.getRegion(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate, so it replaces any RUNSHEET_TEXT or JOB_TEXT value that the first
        // updateUI read from the intent.
        runsheetText = getString(R.string.runsheet);
        jobText = getString(R.string.default_job_text);
    }

    private void updateUI(Intent intent) {

        // Inflates a fresh layout on each call, so the views below must be looked up again every
        // time, and list decorations don't pile up across refreshes.
        setContentView(R.layout.view_run);

        titleTxt = findViewById(R.id.title_txt);

        noJobsMsgTxt = findViewById(R.id.no_jobs_msg_txt);

        jobRecyclerView = findViewById(R.id.job_item_recycler_view);

        runsheetDao = SmartJobsDao.find(Runsheet.class);
        jobDao = SmartJobsDao.find(Job.class);

        mode = intent.getStringExtra("mode");
        // A caller that passes no mode gets the in-progress screen.
        if (mode == null) mode = "mode_inprogress";

        // show current Runsheet
        String runsheetId = intent.getStringExtra("runsheet.id");
        // Without an explicit id, the first WorkflowState row keyed "CurrentRunsheet" supplies the
        // runsheet id; with no such row the id stays null and the screen finishes as Back.
        if (runsheetId == null) {
            Dao<WorkflowState> stateDao = SmartJobsDao.find(WorkflowState.class);
            List<WorkflowState> states = stateDao.get("key = ?", "CurrentRunsheet");

            if (states != null && states.size() > 0) {
                runsheetId = states.get(0).getValue();
            }
        }

        if (runsheetId != null) {
            // findById may return nothing for an unknown id, and that ends in the same Back finish
            // as a missing id.
            currentRunsheet = runsheetDao.findById(runsheetId);
        }

        if (intent.hasExtra("DISPLAY_TEMPLATE")) {
            jobDisplayTemplate = intent.getStringExtra("DISPLAY_TEMPLATE");
            if (jobDisplayTemplate != null) {
                // A template holding the literal "Cust Order #" has that text replaced by the
                // string generated for "cust_order"; otherwise any "cust_order" placeholder is
                // replaced by it.
                if (jobDisplayTemplate.contains("Cust Order")) {
                    String resource = Utils.generateResourceIdFromString(this, "cust_order");
                    jobDisplayTemplate = jobDisplayTemplate.replace("Cust Order #", resource);
                } else {
                    String resource = Utils.generateResourceIdFromString(this, "cust_order");
                    jobDisplayTemplate = jobDisplayTemplate.replace("cust_order", resource);
                }
            }
        }

        if (intent.hasExtra("SUMMARY_BTN_TEXT")) {
            summaryBtnText = intent.getStringExtra("SUMMARY_BTN_TEXT");

            // The extra is passed through Utils.generateResourceIdFromString, and a result still
            // containing "Home" is swapped for the localized home text.
            summaryBtnText = Utils.generateResourceIdFromString(this, summaryBtnText);

            if (summaryBtnText != null && summaryBtnText.contains("Home")) {
                summaryBtnText = getString(R.string.home);
            }
        } else {
            summaryBtnText = getString(R.string.btn_summary);
        }

        if (intent.hasExtra("RUNSHEET_TEXT")) {
            runsheetText = intent.getStringExtra("RUNSHEET_TEXT");
        }

        if (intent.hasExtra("FINISH_RUN_BTN_TEXT")) {
            finishRunBtnText = intent.getStringExtra("FINISH_RUN_BTN_TEXT");
            // Only the exact text "Finish" is localized; any other given text is shown as is.
            if (finishRunBtnText != null && finishRunBtnText.equals("Finish")) {
                finishRunBtnText = getString(R.string.btn_finish);
            }
        } else {
            finishRunBtnText = getString(R.string.btn_finish_runsheet);
        }

        if (intent.hasExtra("VIEW_ITEMS_BTN_TEXT")) {
            viewItemsBtnText = intent.getStringExtra("VIEW_ITEMS_BTN_TEXT");
            // Text is replaced by the localized "view all" string only when it contains "View
            // All". An empty value later falls back to the view-delivery text when the button is
            // made.
            if (viewItemsBtnText != null && viewItemsBtnText.contains("View All")) {
                viewItemsBtnText = getString(R.string.btn_view_all);
            }
        }

        if (intent.hasExtra("SHOW_NOTES_ICON")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; a null or any
            // other text gives false. Each flag read below follows this rule.
            showNotesIcon = Boolean.parseBoolean(intent.getStringExtra("SHOW_NOTES_ICON"));
        }

        if (intent.hasExtra("ADHOC_BTN_TEXT")) {
            adhocBtnText = intent.getStringExtra("ADHOC_BTN_TEXT");
        } else {
            adhocBtnText = getString(R.string.btn_adhoc_task);
        }

        if (intent.hasExtra("SHOW_TIME_LABEL")) {
            showTimeLabel = Boolean.parseBoolean(intent.getStringExtra("SHOW_TIME_LABEL"));
        }

        if (intent.hasExtra("OUT_OF_ORDER_JOB_ALLOWED")) {
            outOfOrderAllowed = Boolean.parseBoolean(intent.getStringExtra("OUT_OF_ORDER_JOB_ALLOWED"));
        }

        if(intent.hasExtra("SHOW_CANCELED_JOBS_IN_VIEW_ALL")) {
            showCancelledJobInReadOnly = Boolean.parseBoolean(intent.getStringExtra("SHOW_CANCELED_JOBS_IN_VIEW_ALL"));
        }

        if (intent.hasExtra("GO_TO_SUMMARY_IF_ALL_JOBS_FINISHED")) {
            goToSummaryIfAllJobsFinished = Boolean.parseBoolean(intent.getStringExtra("GO_TO_SUMMARY_IF_ALL_JOBS_FINISHED"));
        }

        if (intent.hasExtra("HIDE_BACK_BTN")) {
            hideBackBtn = Boolean.parseBoolean(intent.getStringExtra("HIDE_BACK_BTN"));
        }

        if (intent.hasExtra("CHANGE_TEXT_COLOR_WRT_START_DATE")) {
            changeTextColorBasedOnStartDate = Boolean.parseBoolean(intent.getStringExtra("CHANGE_TEXT_COLOR_WRT_START_DATE"));
        }

        if (intent.hasExtra("SHOW_FUTURE_JOB_ALERT")) {
            showFutureJobAlert = Boolean.parseBoolean(intent.getStringExtra("SHOW_FUTURE_JOB_ALERT"));
        }

        if (intent.hasExtra("SHOW_OUT_OF_ORDER_JOB_WARNING")) {
            showOutOfOrderWarning = Boolean.parseBoolean(intent.getStringExtra("SHOW_OUT_OF_ORDER_JOB_WARNING"));
        }

        if (intent.hasExtra("JOB_TEXT")) {
            jobText = intent.getStringExtra("JOB_TEXT");
        }

        // An explicit HELD_STATUS_TEXT wins; otherwise a "LineHaul" trip type selects the
        // line-haul held label, and any other case the overnight one.
        if(intent.hasExtra("HELD_STATUS_TEXT")) {
            heldStatusText = intent.getStringExtra("HELD_STATUS_TEXT");
        } else if(currentRunsheet != null && "LineHaul".equals(currentRunsheet.getTripType())){
            heldStatusText = getString(R.string.held_line_haul);
        } else {
            heldStatusText = getString(R.string.held_overnight);
        }

        if (intent.hasExtra("DATE_FORMAT")) {
            // The pattern is applied in the default locale; an invalid pattern string makes
            // SimpleDateFormat throw IllegalArgumentException.
            dateFormat = new SimpleDateFormat(intent.getStringExtra("DATE_FORMAT"));
        } else {
            dateFormat = new SimpleDateFormat(Utils.getDateFormat());
        }

         // The start button is considered only outside detailed-summary mode, for an existing
         // runsheet that is neither COMPLETED nor CANCELLED. The empty branch leaves
         // showStartButton as it was, false at first.
         if(mode.equals("mode_detailed_summary") || currentRunsheet == null || currentRunsheet.getStatus() == Runsheet.Status.COMPLETED || currentRunsheet.getStatus() == Runsheet.Status.CANCELLED){
            //If all jobs are finished, hide the start btn.
         } else {
            // "hide_startrun" set to "true" hides the button; any other value, or no extra, shows
            // it.
            if (getIntent().hasExtra("hide_startrun")) {
                String hideStartRunStr = getIntent().getStringExtra("hide_startrun");

                showStartButton = !Boolean.parseBoolean(hideStartRunStr);
            } else {
                showStartButton = true;
            }
        }

        // These flags are read from the activity's launch intent rather than the intent passed in,
        // so an "end.update" broadcast cannot change them.
        if (getIntent().hasExtra("SHOW_SUMMARY_BTN")) {
            showSummaryBtn = Boolean.parseBoolean(getIntent().getStringExtra("SHOW_SUMMARY_BTN"));
        }

        if (getIntent().hasExtra("SHOW_CANCEL_RUN_BTN")) {
            showCancelRunBtn = Boolean.parseBoolean(getIntent().getStringExtra("SHOW_CANCEL_RUN_BTN"));
        }

        if (getIntent().hasExtra("SHOW_HOLD_RUN_BTN")) {
            showHoldRunBtn = Boolean.parseBoolean(getIntent().getStringExtra("SHOW_HOLD_RUN_BTN"));
        }

        if (getIntent().hasExtra("SHOW_DEPOT_JOB")) {
            showDepotJob = Boolean.parseBoolean(getIntent().getStringExtra("SHOW_DEPOT_JOB"));
        }

        if (getIntent().hasExtra("SHOW_SYNC_BTN")) {
            showSyncBtn = Boolean.parseBoolean(getIntent().getStringExtra("SHOW_SYNC_BTN"));
        }

        if (getIntent().hasExtra("show.adhoc")) {
            showAdHoc = Boolean.parseBoolean(getIntent().getStringExtra("show.adhoc"));
        }

        if(intent.hasExtra("SHOW_CANCELED_JOBS_IN_VIEW_ALL")) {
            showCancelledJobInReadOnly = Boolean.parseBoolean(intent.getStringExtra("SHOW_CANCELED_JOBS_IN_VIEW_ALL"));
        }

        if (intent.hasExtra("NO_JOBS_MSG")) {

            // The message is shown only when the query below returns no jobs. The English
            // start-run sentence is swapped for its localized resource because the generated text
            // for it is not localized.
            String noJobsText = Utils.generateResourceIdFromString(this, intent.getStringExtra("NO_JOBS_MSG"));
            noJobsMsgTxt.setText(noJobsText);

            // No jobs msg is a dynamic localization message we could not localize. Manually set translations as per English.
            if (noJobsMsgTxt.getText().toString().contains("No jobs in the manifest. You can start the run and wait for the jobs.")) {
                noJobsMsgTxt.setText(getString(R.string.no_jobs_msg_start_run));
            }
        }

        if(intent.hasExtra("VIEW_ITEMS_BTN_ALIGN_LEFT")){
            viewItemsBtnAlignLeft = Boolean.parseBoolean(intent.getStringExtra("VIEW_ITEMS_BTN_ALIGN_LEFT"));
        }

        if(intent.hasExtra("VIEW_ALL_BTN_ALIGN_LEFT")){
            viewAllBtnAlignLeft = Boolean.parseBoolean(intent.getStringExtra("VIEW_ALL_BTN_ALIGN_LEFT"));
        }
        if (intent.hasExtra("USE_SEQ_FOR_JOBS_ORDER")) {
            useSeqForJobsOrder = Boolean.parseBoolean(intent.getStringExtra("USE_SEQ_FOR_JOBS_ORDER"));
        }

        Timber.i("Processing ViewRunActivity with runsheet %s in mode %s", currentRunsheet, mode);

        // click events: view all, next job, start, back
        switch (mode) {
            case "mode_readonly":
                if(!hideBackBtn) {
                    btnBack = addBottomNavBtn("left", getString(R.string.btn_txt_back), "button.style.red", true, this);
                }

                if (showStartButton) {
                    btnStart = addBottomNavBtn("right", getString(R.string.start_runsheet_btn), "button.style.green", true, this);
                }

                if(viewItemsBtnAlignLeft){
                    btnViewItems = addBottomNavBtn("left", TextUtils.isEmpty(viewItemsBtnText) ? getString(R.string.btn_view_delivery) : viewItemsBtnText , "button.style.blue", true, this);
                } else {
                    btnViewItems = addBottomNavBtn("right", TextUtils.isEmpty(viewItemsBtnText) ? getString(R.string.btn_view_delivery) : viewItemsBtnText , "button.style.blue", true, this);
                }

                break;
            case "mode_inprogress":
                if (showSummaryBtn) {
                    btnSummary = addBottomNavBtn("left", summaryBtnText, "button.style.red", true, this);
                }

                // Next Job is added before or after View All depending on isPortrait, which
                // changes the button order on the right side.
                if(!isPortrait) {
                    btnNextJob = addBottomNavBtn("right", getString(R.string.next_job), "button.style.green", true, this);
                }

                if(viewAllBtnAlignLeft){
                    btnViewAll = addBottomNavBtn("left", getString(R.string.btn_view_all), "button.style.blue", true, this);
                } else {
                    btnViewAll = addBottomNavBtn("right", getString(R.string.btn_view_all), "button.style.blue", true, this);
                }

                if(isPortrait) {
                    btnNextJob = addBottomNavBtn("right", getString(R.string.next_job), "button.style.green", true, this);
                }

                if (showCancelRunBtn) {
                    btnCancelRunSheet = addBottomNavBtn("right", getString(R.string.btn_cancel_runsheet), "button.style.green", true, this);
                }

                if (showHoldRunBtn) {
                    btnHoldRunSheet = addBottomNavBtn("right", getString(R.string.btn_hold_runsheet), "button.style.yellow", true, this);
                }
                break;
            case "mode_viewall":
                if (showSummaryBtn) {
                    btnSummary = addBottomNavBtn("left", summaryBtnText, "button.style.red", true, this);
                }

                if(!hideBackBtn) {
                    btnBack = addBottomNavBtn("left", getString(R.string.btn_txt_back), "button.style.red", true, this);
                }
                break;
            case "mode_detailed_summary":
                if(!hideBackBtn) {
                    btnBack = addBottomNavBtn("left", getString(R.string.btn_txt_back), "button.style.red", true, this);
                }
                break;
            case "mode_startrun":
                if(!hideBackBtn) {
                    btnBack = addBottomNavBtn("left", getString(R.string.btn_txt_back), "button.style.red", true, this);
                }

                if (showStartButton) {
                    btnStart = addBottomNavBtn("right", getString(R.string.start_runsheet_btn), "button.style.green", true, this);
                }

                if(viewItemsBtnAlignLeft){
                    btnViewItems = addBottomNavBtn("left", TextUtils.isEmpty(viewItemsBtnText) ? getString(R.string.btn_view_delivery) : viewItemsBtnText , "button.style.blue", true, this);
                } else {
                    btnViewItems = addBottomNavBtn("right", TextUtils.isEmpty(viewItemsBtnText) ? getString(R.string.btn_view_delivery) : viewItemsBtnText , "button.style.blue", true, this);
                }

                break;
            // The mode text is spelled "mode_finishrn", and callers must send exactly that.
            case "mode_finishrn":
                if (showSummaryBtn) {
                    btnSummary = addBottomNavBtn("left", summaryBtnText, "button.style.red", true, this);
                }
                btnFinishRun = addBottomNavBtn("right", finishRunBtnText, "button.style.green", true, this);
                break;
            case "mode_prepare":
                // Prepare mode always adds Back, whatever HIDE_BACK_BTN says.
                btnBack = addBottomNavBtn("left", getString(R.string.btn_txt_back), "button.style.red", true, this);
                btnContinue = addBottomNavBtn("right",  getString(R.string.btn_continue), "button.style.green", true, this);
                break;
            case "mode_summary":
                if (showSummaryBtn) {
                    btnSummary = addBottomNavBtn("left", summaryBtnText, "button.style.red", true, this);
                }

                if(!hideBackBtn) {
                    btnBack = addBottomNavBtn("left", getString(R.string.btn_txt_back), "button.style.red", true, this);
                }

                if (showStartButton) {
                    btnStart = addBottomNavBtn("right",  getString(R.string.start_runsheet_btn), "button.style.green", true, this);
                }
                break;
        }

        // button to allow for syncing data
        if (showSyncBtn) {
            // Added in every mode when the flag is set, after the mode's own left-side buttons.
            btnSync = addBottomNavBtn("left", getString(R.string.button_sync), "button.style.blue", true, this);
        }

        // allow for adding ad-hoc task
        if (showAdHoc) {
            btnAdHoc = addBottomNavBtn("left", adhocBtnText, "button.style.blue", true, this);
        }

        // Without a runsheet, the screen leaves with the same result as the Back button.
        if (currentRunsheet != null) {

            if (intent.hasExtra("TITLE_TEXT")) {
                // The title extra is run through Utils.generateResourceIdFromString before use.
                title = intent.getStringExtra("TITLE_TEXT");
                title = Utils.generateResourceIdFromString(this, title);
            }

            if (titleTxt != null && title != null) {
                // A title containing "View Run" becomes the localized view-run string. Any other
                // title goes to Utils.formatRun with the runsheet and region to fill in runsheet
                // values.
                if (title.contains("View Run")) {
                    title = getString(R.string.view_run);
                    titleTxt.setText(title);
                } else {
                    titleTxt.setText(Utils.formatRun(title, currentRunsheet, null, null, null, region));
                }
            } else if (titleTxt != null) {
                // For example, with runsheetText "Runsheet", no external id and runsheetId "42",
                // the title reads "Runsheet #42".
                titleTxt.setText(runsheetText + " #" +
                        (currentRunsheet.getExternalId() != null ? currentRunsheet.getExternalId() : runsheetId));
            }
            String depotTypeFilter = "";
            // Depot jobs are left out of the query unless SHOW_DEPOT_JOB is true; the filter is
            // appended to each WHERE clause below.
            if (!showDepotJob) {
                depotTypeFilter = " AND type <> 'DEPOT'";
            }

            // get jobs of appropriate status for current runsheet
            String orderBy = "";
            // An empty orderBy leaves ordering to the DAO, while USE_SEQ_FOR_JOBS_ORDER sorts by
            // seq.
            if (useSeqForJobsOrder) {
                orderBy = "seq ASC";
            }
            List<Job> jobs = null;

            // View-all lists every job except cancelled ones unless SHOW_CANCELED_JOBS_IN_VIEW_ALL
            // is set. Finish mode lists every job. Every other mode lists only open statuses
            // (CREATED, STARTED, SELECTED, ARRIVED, HELD).
            if (mode.equals("mode_viewall")) {
                if (showCancelledJobInReadOnly) {
                    jobs = jobDao.get("runsheetId = ?" + depotTypeFilter, new String[]{runsheetId}, orderBy);
                } else {
                    jobs = jobDao.get("runsheetId = ? AND status <> 'CANCELLED'" + depotTypeFilter, new String[]{runsheetId}, orderBy);
                }
            }
            else if  (mode.equals("mode_finishrn")) {
                jobs = jobDao.get("runsheetId = ?" + depotTypeFilter, new String[]{runsheetId}, orderBy);
            } else {
                jobs = jobDao.get("runsheetId = ? AND status IN ('CREATED', 'STARTED', 'SELECTED', 'ARRIVED', 'HELD')" + depotTypeFilter, new String[]{runsheetId}, orderBy);
            }

            if(jobs.size() == 0){
                noJobsMsgTxt.setVisibility(View.VISIBLE);
            }

            // With no open jobs on a runsheet already past CREATED, the "CurrentRunsheet" state is
            // pointed at this runsheet. This only updates an existing row and never inserts one.
            if (jobs.size() == 0 && (currentRunsheet.getStatus() != Runsheet.Status.CREATED)) {
                Dao<WorkflowState> stateDao = SmartJobsDao.find(WorkflowState.class);
                List<WorkflowState> states = stateDao.get("key = ?", "CurrentRunsheet");

                if (states != null && states.size() > 0) {
                    WorkflowState state = states.get(0);
                    state.setValue(runsheetId);
                    stateDao.update(state, "key = ?", "CurrentRunsheet");
                }

                // The return skips building the list, because onClick(btnSummary) has already
                // finished the activity with result 2008.
                if (btnSummary != null && goToSummaryIfAllJobsFinished) {
                    onClick(btnSummary);
                    return;
                }
            }

            // Setup recycler view
            JobListItemDecorator itemDecoration = new JobListItemDecorator(this);
            jobRecyclerView.addItemDecoration(itemDecoration);

            JobAdapter adapter = new JobAdapter(jobs);
            jobRecyclerView.setAdapter(adapter);

            // Stops at the first job whose start date is after today; jobs without a start date
            // are skipped here.
            for (Job job : jobs) {
                if (job.getStartAt() != null) {
                    if (Utils.isDateAfterToday(job.getStartAt())) {
                        containsFutureJob = true;
                        break;
                    }
                }
            }

            if (showFutureJobAlert && containsFutureJob) {
                showErrorMsg(getString(R.string.warning), getString(R.string.job_in_future_error_message));
            }
        } else {
            // The Back extras are returned with the current mode, so the caller sees the same
            // result code a Back press would give.
            Intent backIntent = new Intent();
            backIntent.putExtra("mode", mode);
            finishAsBack(backIntent);
        }
    }

    /**
     * Leaves as the Back button does. Summary, readonly and prepare modes leave Back with a
     * different code from the other modes.
     */
    private void finishAsBack(Intent intent) {
        // Summary, readonly and prepare modes return 2038; every other mode, including modes with
        // no button case, returns 2010.
        if (mode.equals("mode_summary") || mode.equals("mode_readonly") || mode.equals("mode_prepare")) {
            finishWithResult(2038, intent);
        } else {
            finishWithResult(2010, intent);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registrations in onCreate; both receivers stay active until the activity
        // is destroyed.
        unregisterReceiver(startSyncBroadcastReceiver);
        unregisterReceiver(endSyncBroadcastReceiver);
    }

    @Override
    public void onClick(View view) {
        // Only the Continue, Start, Back, Next Job and View Items branches return this intent
        // carrying the mode; the other finishes pass no extras.
        Intent intent = new Intent();
        intent.putExtra("mode", mode);

        if (view == btnSummary) {
            finishWithResult(2008);
        } else if (view == btnCancelRunSheet) {
            finishWithResult(2073);
        } else if (view == btnHoldRunSheet) {
            finishWithResult(2074);
        } else if (view == btnContinue) {
            // The runsheet id is sent as a string, the same form updateUI reads from
            // "runsheet.id".
            intent.putExtra("runsheet.id", String.valueOf(currentRunsheet.getId()));
            finishWithResult(2040, intent);
        } else if (view == btnStart) {
            intent.putExtra("runsheet.id", String.valueOf(currentRunsheet.getId()));
            finishWithResult(2009, intent);
        } else if (view == btnBack) {
            finishAsBack(intent);
        } else if (view == btnNextJob) {
            // get jobs that have not been completed
            String depotTypeFilter = "";
            // Uses the same open-status and depot rules as the in-progress list but sorts by id
            // when seq is not used, so the first open job is the lowest id.
            if (!showDepotJob) {
                depotTypeFilter = " AND type <> 'DEPOT'";
            }
            String orderBy = "id";
            if (useSeqForJobsOrder) {
                orderBy = "seq ASC";
            }
            List<Job> jobs = jobDao.get("runsheetId = ? AND status IN ('CREATED', 'STARTED', 'SELECTED', 'ARRIVED', 'HELD')" + depotTypeFilter, new String[]{String.valueOf(currentRunsheet.getId())}, orderBy);
            // With no open jobs the Summary branch runs, ending the activity with 2008.
            if (jobs.size() == 0) {
                // finished. go to summary if no next order jobs
                onClick(btnSummary);
                return;
            }

            // select next job
            Job nextJob = null;
            // A job already underway (STARTED, HELD or ARRIVED) takes priority; otherwise the
            // first open job in sort order is next. For example, jobs [id 5 CREATED, id 7 HELD]
            // pick 7, and [id 5 CREATED, id 7 CREATED] pick 5.
            for (Job job : jobs) {
                if (job.getStatus().equals(Job.Status.STARTED) || job.getStatus().equals(Job.Status.HELD)
                        || job.getStatus().equals(Job.Status.ARRIVED)) {
                    nextJob = job;
                    break;
                }
            }
            if (nextJob == null) {
                // is in order
                nextJob = jobs.get(0);
            }

            // When a tapped row differs from the computed next job, the tapped job is returned as
            // "job.id" and "OUT_OF_ORDER_JOB", with the computed one as "NEXT_ORDER_JOB". For
            // example, if the next job is 5 and job 9 was tapped, the result is job.id 9 and
            // NEXT_ORDER_JOB 5.
            if (outOfOrderAllowed && outOfOrderJobSelected && nextJob.getId() != outOfOrderJobId) {
                final Intent finalIntent = new Intent();
                finalIntent.putExtra("job.id", String.valueOf(outOfOrderJobId));
                finalIntent.putExtra("OUT_OF_ORDER_JOB", String.valueOf(outOfOrderJobId));
                finalIntent.putExtra("NEXT_ORDER_JOB", String.valueOf(nextJob.getId()));

                // The result is sent only if the user confirms; the null cancel action leaves the
                // screen open with the selection kept.
                if(showOutOfOrderWarning) {
                    showConfirmationDialog(getString(R.string.not_next_job_confirm),
                            () -> finishWithResult(2011, finalIntent), null);
                } else {
                    finishWithResult(2011, finalIntent);
                }
                return;
            }

            intent.putExtra("job.id", String.valueOf(nextJob.getId()));
            finishWithResult(2011, intent);
        } else if (view == btnViewItems) {
            intent.putExtra("runsheet.id", String.valueOf(currentRunsheet.getId()));
            // Passes on the launch intent's "hide_startrun" value so the next screen can apply the
            // same start-button rule.
            intent.putExtra("hide_startrun", getIntent().getStringExtra("hide_startrun"));
            finishWithResult(2068, intent);
        } else if (view == btnViewAll) {
            finishWithResult(2012);
        } else if (view == btnFinishRun) {
            finishWithResult(2064);
        } else if (view == btnSync) {
            // Asks the workflow receiver to update this runsheet without finishing. The
            // "start.update" and "end.update" receivers drive the progress dialog and the rebuild
            // if those broadcasts arrive.
            Intent syncIntent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
            syncIntent.putExtra("receive.action", "update.run");
            syncIntent.putExtra("runsheet.id", String.valueOf(currentRunsheet.getId()));
            sendBroadcast(syncIntent);
        } else if (view == btnAdHoc) {
            finishWithResult(2060);
        }
    }

    /**
     * Colors are read once when the adapter is created; rows are numbered by position and tinted
     * by start date and status.
     */
    private class JobAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private List<Job> jobs;
        /**
         * The row view last tapped, deselected when another row is tapped so that only one row
         * shows as selected.
         */
        private View previousSelection;

        int BLUE_COLOR = getResources().getColor(R.color.blue);
        int GREEN_COLOR = getResources().getColor(R.color.green);
        int RED_COLOR = getResources().getColor(R.color.red);
        int ORANGE_COLOR = getResources().getColor(R.color.orange);
        int DARK_ORANGE = Color.rgb(255,140,0);

        public JobAdapter(List<Job> jobs){
            this.jobs = jobs;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // getItemViewType returns the row layout resource id itself, so viewType can be
            // inflated directly.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);

            final JobViewHolder holder = new JobViewHolder(v);
            // Row taps are handled only in in-progress mode; in other modes rows have no click
            // listener.
            if (mode.equals("mode_inprogress")) {
                v.setOnClickListener(view -> {
                    view.setSelected(true);
                    if (previousSelection != null) {
                        if (view != previousSelection) {
                            previousSelection.setSelected(false);
                        }
                    }
                    previousSelection = view;

                    if (outOfOrderAllowed) {
                        Job job = (Job) view.getTag();
                        // Tapping a job already underway (STARTED or ARRIVED) clears the
                        // out-of-order choice and labels the button "next". Any other status
                        // records that job and labels the button "select", which onClick then
                        // treats as out of order.
                        if(job.getStatus() == Job.Status.STARTED || job.getStatus() == Job.Status.ARRIVED){
                            btnNextJob.setText(getString(R.string.next, jobText));
                            outOfOrderJobId = -1;
                            outOfOrderJobSelected = false;
                        } else {
                            btnNextJob.setText(getString(R.string.select, jobText));
                            outOfOrderJobId = job.getId();
                            outOfOrderJobSelected = true;
                        }
                    }

                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            ((JobViewHolder) viewHolder).bindData(jobs.get(i));
        }

        @Override
        public int getItemCount() {
            return jobs.size();
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.view_run_list_item;
        }


        private class JobViewHolder extends RecyclerView.ViewHolder {

            private TextView index;
            private TextView summary;
            private TextView jobType;
            private TextView status;
            private TextView time;
            private ImageView statusIcon;
            private ImageView notesImg;
            private LinearLayout statusContainer;

            private JobViewHolder(@NonNull View itemView) {
                super(itemView);

                index = itemView.findViewById(R.id.item_number);
                summary = itemView.findViewById(R.id.lbl_summary);
                jobType = itemView.findViewById(R.id.lbl_job_type);
                status = itemView.findViewById(R.id.status_lbl);
                statusIcon = itemView.findViewById(R.id.status_icon);
                time = itemView.findViewById(R.id.lbl_time);
                notesImg = itemView.findViewById(R.id.notes_icon);
                statusContainer = itemView.findViewById(R.id.status_container);
            }

            /**
             * Matches the type's text by substring and returns the localized name in upper case;
             * any other type gives an empty label.
             */
            private String getJobType(Job job) {
                String type = "";
                if (job.getType().toString() != null) {
                    if (job.getType().toString().contains("DELIVERY")) {
                        type = getString(R.string.delivery).toUpperCase();
                    } else if (job.getType().toString().contains("PICKUP")) {
                        type = getString(R.string.pickup).toUpperCase();
                    } else if (job.getType().toString().contains("DEPOT")) {
                        type = getString(R.string.depot).toUpperCase();
                    } else if (job.getType().toString().contains("WAYPOINT")) {
                        type = getString(R.string.waypoint).toUpperCase();
                    }
                }
                return  type;
            }

            private void bindData(Job job){
                // Called from onBindViewHolder for each position as rows scroll into view; the job
                // is stored as the row tag so the click listener can read it.
                Timber.i("Layout job "+ job.getId()+" type "+ job.getType().toString());

                itemView.setTag(job);
                // Positions start at 0, so the first row shows 1.
                index.setText(String.valueOf(getAdapterPosition() + 1));

                jobType.setText(getJobType(job));

                if (changeTextColorBasedOnStartDate) {
                    // A job without a start date, or one starting after today, is shown in dark
                    // orange on its number, summary, status and time.
                    if (job.getStartAt() == null || Utils.isDateAfterToday(job.getStartAt())) {
                        index.setTextColor(DARK_ORANGE);
                        summary.setTextColor(DARK_ORANGE);
                        status.setTextColor(DARK_ORANGE);
                        time.setTextColor(DARK_ORANGE);
                    }
                }

                boolean isAdHoc = false;

                // jobs of another type or without a proper id are ad hoc jobs
                if(!(job.getType().equals(Job.Type.DELIVERY) || job.getType().equals(Job.Type.PICKUP) || job.getType().equals(Job.Type.DEPOT) || job.getType().equals(Job.Type.WAYPOINT))
                        || job.getId() <= 0) {
                    isAdHoc = true;
                }

                if (isAdHoc) {
                    // Ad hoc rows show the raw type name, actual start and end times formatted for
                    // the region (empty when missing), and the ad hoc title as their type.
                    summary.setText(job.getType().toString());
                    String fromTime = "";
                    String toTime = "";
                    if(job.getActualStartAt() != null){
                        fromTime = Utils.formatDate(job.getActualStartAt(), region);
                    }
                    if(job.getActualEndAt() != null){
                        toTime = Utils.formatDate(job.getActualEndAt(), region);
                    }

                    time.setText(getString(R.string.started_ended, fromTime, toTime));
                    jobType.setText(getString(R.string.adhoc_title).toUpperCase());

                } else {
                    String summaryTxt = formatSummary(job).toString();
                    // Literal "Arrive" and "Depart" in the formatted summary are replaced with
                    // their localized strings.
                    summaryTxt = summaryTxt.replace("Arrive", getString(R.string.arrive)).replace("Depart", getString(R.string.depart));
                    summary.setText(summaryTxt);

                    String jobTime = "";
                    if(job.getStartAt() != null){
                        jobTime = Utils.formatDate(job.getStartAt(), region);
                    }
                    time.setText(jobTime);
                }

                // Set suitable icon for status
                Timber.i("Current job & status: " + job.getId() + ", status " + job.getStatus());
                // STARTED and ARRIVED share the in-progress label and icon. CANCELLED also turns
                // the status text red. HELD shows the held text without an icon. Any other status
                // hides the status area.
                if (job.getStatus() == Job.Status.STARTED || job.getStatus() == Job.Status.ARRIVED) {
                    status.setText(R.string.in_progress_2);
                    statusContainer.setVisibility(View.VISIBLE);
                    statusIcon.setBackgroundResource(R.drawable.icon_in_progress);
                } else if (job.getStatus() == Job.Status.COMPLETED) {
                    status.setText(R.string.complete);
                    statusContainer.setVisibility(View.VISIBLE);
                    statusIcon.setBackgroundResource(R.drawable.icons_ok);
                } else if (job.getStatus() == Job.Status.CANCELLED) {
                    status.setText(R.string.cancelled);
                    statusContainer.setVisibility(View.VISIBLE);
                    status.setTextColor(RED_COLOR);
                    statusIcon.setBackgroundResource(R.drawable.cancelled);
                } else if (job.getStatus() == Job.Status.HELD) {
                    status.setText(heldStatusText);
                    statusContainer.setVisibility(View.VISIBLE);
                    statusIcon.setVisibility(View.GONE);
                } else {
                    statusContainer.setVisibility(View.GONE);
                }

                // show notes icon if exists
                if (showNotesIcon) {
                    // A note made only of whitespace counts as no note. When showNotesIcon is
                    // false, the icon's visibility is left as the layout sets it.
                    if (job.getNotes() != null && job.getNotes().trim().length() > 0) {
                        notesImg.setVisibility(View.VISIBLE);
                    } else {
                        notesImg.setVisibility(View.GONE);
                    }
                }

                // hide time if job already started, always show it for ad hoc jobs
                if ((showTimeLabel && job.getActualStartAt() == null) || isAdHoc) {
                    // With showTimeLabel false, only ad hoc rows show a time.
                    time.setVisibility(View.VISIBLE);
                } else {
                    time.setVisibility(View.GONE);
                }
            }

            private CharSequence formatSummary(Job job) {
                // Fills the shared template with the job's values, using the screen's date format
                // and region.
                return Utils.formatFullJob(jobDisplayTemplate, job, dateFormat, region);
            }
        }
    }
}
