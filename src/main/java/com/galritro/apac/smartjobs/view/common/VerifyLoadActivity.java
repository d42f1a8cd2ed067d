/*
 * Shows the jobs of one runsheet with their items so the user can confirm the load, cancel jobs,
 * change item quantities or untick items, and return the outcome to the caller. onCreate reads its
 * options from intent extras, loads the runsheet, jobs, items and variance codes through the DAOs,
 * and flattens them into one shared list of UIElement objects: each job followed by its items,
 * with spacer rows between jobs. JobAdapter renders that list and its view holders write user
 * choices back into the elements. On verify, validateAllReasonsSelected rebuilds the result lists
 * from the elements and verifyLoad encodes them into the result intent.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.helpers.InputFilterMinMax;
import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.DropDownItem;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.model.VarianceCode;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;
import com.galritro.apac.smartjobs.view.common.components.JobListItemDecorator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * Verify Load Activity
 * <p>
 * Intent properties and their descriptions
 * <p>
 * 1 - check.mode (boolean)
 * 2 - show.restrained.msg (boolean)
 * 3 - restrained.msg (String)
 * 4 - NO_JOBS_MSG (String)
 * 5 - show.job.numbers (boolean)
 * 6 - variance.codes.key (String)
 * 7 - filter.by.type
 * 8 - runsheet.id
 * 9 - cancellation.codes.key
 * <p>
 * 1 - check.mode (boolean) - This property sets the check mode of the activity
 */
public class VerifyLoadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * btnBack stays null when the SHOW_CANCEL_BTN extra turns the back button off; onClick
     * compares the clicked view against both fields by reference.
     */
    private Button btnVerifyLoad, btnBack;
    private RecyclerView jobsRecyclerView;
    private JobAdapter jobAdapter;
    /**
     * Replaced in onCreate by the DAO query result, ordered by seq descending, so the list order
     * decides both the row order and the job numbers shown.
     */
    private List<Job> jobs = new ArrayList<>();
    /**
     * Flat display model shared by reference with JobAdapter, the reason popup and validation; the
     * order job, its items, then an optional spacer is what validateAllReasonsSelected relies on
     * to see a job's cancellation before its items.
     */
    private LinkedList<UIElement> uiElements = new LinkedList<>();

    //SPECIAL TEMPLATES
    private String itemTemplate = null;
    /**
     * jobTemplate formats the summary of each job row, jobPopupTemplate formats the job header in
     * the reason popup, and filterJobsByType holds the raw comma-separated type list from the
     * filter.by.type extra.
     */
    private String jobTemplate = null;
    private String jobPopupTemplate = null;
    private String filterJobsByType = null;

    //STATE VARIABLES
    private Runsheet currentRunsheet;

    //DAO
    private Dao<Job> jobDao;
    private Dao<JobItem> jobItemDao;
    private Dao<Runsheet> runsheetDao;
    private Dao<Item> itemDao;

    private TextView noJobsMsgTxt;
    private TextView header;
    /**
     * Built once in onCreate from Utils.getDateFormat and passed with region to every
     * Utils.formatFullJob call.
     */
    private SimpleDateFormat dateFormat = null;
    private String region;
    private String loadRestrainedMsg = null;
    private boolean showLoadRestrainedMsg = true;
    private boolean showJobNumbers = false;
    private boolean disableQuantityOnUnSelect = false;
    private boolean showBackButton = true;
    /**
     * When either key is null the codes are looked up per job from the Job object; when set, the
     * same keyed list is used for every job.
     */
    private String varianceCodesKey = null;
    private String cancellationCodesKey = null;
    /**
     * Labels substituted into the header, confirmation and cancel-reason strings; overridden by
     * the RUNSHEET_TEXT and JOB_TEXT extras.
     */
    private String runsheetText = "Runsheet";
    private String jobText = "Job";

    // ITEM CHANGES ARRAYLIST
    private ArrayList<String> cancelledJobs = new ArrayList<>();
    /**
     * Cleared and refilled on every validateAllReasonsSelected call; this list is index-aligned
     * with cancelledJobs, and itemsChanged, itemsChangedQty and itemsChangedReason are
     * index-aligned with each other, so the caller must pair entries by position.
     */
    private ArrayList<String> cancelledJobsReason = new ArrayList<>();
    private ArrayList<String> itemsChanged = new ArrayList<>();
    private ArrayList<String> itemsChangedQty = new ArrayList<>();
    private ArrayList<String> itemsChangedReason = new ArrayList<>();
    /**
     * Job item ids that kept their quantity, stayed ticked and do not belong to a cancelled job.
     */
    private ArrayList<String> itemsNotChanged = new ArrayList<>();

    /**
     * When true, JobViewHolder hides the verify checkbox, so no job can be toggled to cancelled.
     */
    private boolean disableJobCancel = false;

    //MODE
    private boolean itemsCheckModeEnabled = false;
    /**
     * Seeds isChecked of every ItemUIElement at construction; in check mode an unticked item
     * counts as changed and needs a reason, and when this default is false bindData also forces
     * the checkbox off on each bind.
     */
    private boolean isItemCheckedByDefault = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.verify_load);

        // Get the intent in case it contains the runsheet id
        Intent intent = getIntent();
        // Region is passed to Utils.formatFullJob together with dateFormat when job text is built.
        region = TNUserManager.Companion.getRegion(this, true);

        // Always set a title first
        header = findViewById(R.id.title_lbl);
        noJobsMsgTxt = findViewById(R.id.no_jobs_msg_txt);

        jobsRecyclerView = findViewById(R.id.jobs_recycler_view);

        // Set common properties
        dateFormat = new SimpleDateFormat(Utils.getDateFormat());

        //ADD BUTTONS
        if (getIntent().hasExtra("SHOW_CANCEL_BTN")) {
            showBackButton = Boolean.parseBoolean(getIntent().getStringExtra("SHOW_CANCEL_BTN"));
        }

        if (showBackButton) {
            // Passing this as listener routes the button's clicks to onClick.
            btnBack = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this);
        }

        btnVerifyLoad = addBottomNavBtn("right", getString(R.string.btn_verify_load), "button.style.green", true, this);

        // Get dependencies
        runsheetDao = SmartJobsDao.find(Runsheet.class);
        jobDao = SmartJobsDao.find(Job.class);
        jobItemDao = SmartJobsDao.find(JobItem.class);
        itemDao = SmartJobsDao.find(Item.class);

        // Fetch templates
        itemTemplate = intent.getStringExtra("ITEM_DETAILS_TEMPLATE");
        jobTemplate = intent.getStringExtra("DISPLAY_TEMPLATE");
        // DISPLAY_TEMPLATE is required here, since calling replace on a null template throws;
        // every occurrence of the token cust_order is swapped for what
        // Utils.generateResourceIdFromString returns for it.
        jobTemplate = jobTemplate.replace("cust_order", Utils.generateResourceIdFromString(this, "cust_order"));
        jobPopupTemplate = intent.getStringExtra("DISPLAY_TEMPLATE_POPUP_JOB");
        // Without a popup template the popup header shows only the customer name.
        if (jobPopupTemplate == null) {
            jobPopupTemplate = "{{job.customerName}}";
        }

        // Need to restore the state from the scanned lists from a failed load start or out of the runsheet
        String runsheetId = null;
        String scannedItems = intent.getStringExtra("scanned_items");

        runsheetId = intent.getStringExtra("runsheet.id");

        // No runsheet passed, fall back to the current runsheet
        if (runsheetId == null) {
            // Fallback lookup of the WorkflowState row keyed CurrentRunsheet; only the first match
            // is used, and with no rows the id stays null.
            List<WorkflowState> workflows = SmartJobsDao.find(WorkflowState.class).get("key = ?", "CurrentRunsheet");

            if (workflows != null && workflows.size() > 0) {
                WorkflowState workflow = workflows.get(0);
                runsheetId = workflow.getValue();
            }
        }

        //DISPLAY LABELS CONFIG
        if (intent.hasExtra("JOB_TEXT")) {
            jobText = intent.getStringExtra("JOB_TEXT");
        }

        if (intent.hasExtra("RUNSHEET_TEXT")) {
            runsheetText = intent.getStringExtra("RUNSHEET_TEXT");
        }

        // Set No Jobs Message
        if (intent.hasExtra("NO_JOBS_MSG")) {
            // The extra's text goes through Utils.generateResourceIdFromString before display; the
            // view itself is only made visible later when no jobs are found.
            noJobsMsgTxt.setText(Utils.generateResourceIdFromString(this, intent.getStringExtra("NO_JOBS_MSG")));
        }

        // Are we on a restrained load?
        if (intent.hasExtra("restrained.msg")) {
            loadRestrainedMsg = intent.getStringExtra("restrained.msg");
            // The resolved text replaces the default restraint message shown by
            // confirmLoadAndContinue.
            loadRestrainedMsg = Utils.generateResourceIdFromString(this, loadRestrainedMsg);
        }

        // Is the items check mode enabled?
        if (intent.hasExtra("check.mode")) {
            // Boolean.parseBoolean yields true only for the string true in any letter case, so any
            // other value, including an extra stored as a non-String type, leaves the flag false.
            itemsCheckModeEnabled = Boolean.parseBoolean(intent.getStringExtra("check.mode"));
        }

        // Sets whether to check the item quantity by default
        if (intent.hasExtra("item_checked_by_default")) {
            isItemCheckedByDefault = Boolean.parseBoolean(intent.getStringExtra("item_checked_by_default"));
        }

        // Do we need to show the restrained msg? (may be disabled by config)
        if (intent.hasExtra("show.restrained.msg")) {
            showLoadRestrainedMsg = Boolean.parseBoolean(intent.getStringExtra("show.restrained.msg"));
        }

        // Do we need to show the job numbers?
        // Only valid if disable.job.cancel is set to true
        if (intent.hasExtra("show.job.numbers")) {
            showJobNumbers = Boolean.parseBoolean(intent.getStringExtra("show.job.numbers"));
        }

        // Do we need to disable quantity adjustment on item unselect?
        if (intent.hasExtra("show.job.numbers")) {
            disableQuantityOnUnSelect = Boolean.parseBoolean(intent.getStringExtra("show.job.numbers"));
        }

        // Sets if job cancellation is disabled
        if (intent.hasExtra("disable.job.cancel")) {
            disableJobCancel = Boolean.parseBoolean(intent.getStringExtra("disable.job.cancel"));
        }

        // Sets if continue button is hidden
        if (intent.hasExtra("hide.continue")) {
            if (Boolean.parseBoolean(intent.getStringExtra("hide.continue"))) {
                // With the verify button hidden, back is the only button that finishes the
                // activity.
                btnVerifyLoad.setVisibility(View.GONE);
            }
        }

        // Passed variance codes list?
        if (intent.hasExtra("variance.codes.key")) {
            varianceCodesKey = intent.getStringExtra("variance.codes.key");
        }

        // Passed cancellation codes list?
        if (intent.hasExtra("cancellation.codes.key")) {
            cancellationCodesKey = intent.getStringExtra("cancellation.codes.key");
        }

        // Passed filter?
        if (intent.hasExtra("filter.by.type")) {
            filterJobsByType = intent.getStringExtra("filter.by.type");
        }

        // Do we have a runsheet to start the load with?
        if (runsheetId != null) {
            // currentRunsheet stays null when no id was passed and no CurrentRunsheet state
            // exists, which sends onCreate to the back branch at the end.
            currentRunsheet = runsheetDao.findById(runsheetId);
        }

        Timber.i("Processing VerifyLoadActivity with runsheet %s", currentRunsheet);

        // Failed to start receiving runsheet or other app? Restore scanned items
        restoreScannedItems(scannedItems);

        if (currentRunsheet != null) {

            // Fetch Shipment ID
            List<RunsheetAttribute> runsheetAttributes = SmartJobsDao.find(RunsheetAttribute.class).get("key = ? and runsheetId = ?", "shipmentId", runsheetId);
            String shipmentId = null;

            if (runsheetAttributes != null && runsheetAttributes.size() > 0) {
                shipmentId = runsheetAttributes.get(0).getValue();
            }

            if (shipmentId == null) {
                shipmentId = currentRunsheet.getExternalId();
            }

            if (header != null) {
                header.setText(getString(R.string.verify_load_for, runsheetText, (shipmentId != null ? shipmentId : runsheetId)));
            }

            setTitle(getString(R.string.verify_load_for, runsheetText, (shipmentId != null ? shipmentId : runsheetId)));

            if (filterJobsByType != null) {
                // Each type becomes a bound parameter after the runsheet id, e.g. filter
                // 'DELIVERY', 'PICKUP' gives placeholders "?, ?" and args [runsheetId, DELIVERY,
                // PICKUP].
                List<String> types = parseTypeFilter(filterJobsByType);
                StringBuilder placeholders = new StringBuilder();
                String[] args = new String[types.size() + 1];
                args[0] = runsheetId;

                for (int i = 0; i < types.size(); i++) {
                    if (i > 0) {
                        placeholders.append(", ");
                    }
                    placeholders.append("?");
                    args[i + 1] = types.get(i);
                }

                // Cancelled jobs and DEPOT jobs are excluded even if the filter names DEPOT.
                jobs = jobDao.get("runsheetId = ? AND type IN (" + placeholders + ") AND status <> 'CANCELLED' AND type <> 'DEPOT'",
                        args, "seq DESC");
            } else {
                // Without a filter only DELIVERY and PICKUP jobs are listed.
                jobs = jobDao.get("runsheetId = ? AND type IN ('DELIVERY', 'PICKUP') AND status <> 'CANCELLED' AND type <> 'DEPOT'",
                        new String[]{runsheetId}, "seq DESC");
            }

            // The message is only revealed; the empty adapter is still attached below.
            if (jobs.size() == 0) {
                // Show the no jobs message
                noJobsMsgTxt.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < jobs.size(); i++) {
                Job job = jobs.get(i);
                // jobIndex counts from the end because jobs are in descending seq order: with
                // three jobs the rows get indices 2, 1, 0 and, when numbers are shown, display 3,
                // 2, 1.
                JobUIElement uiElement = new JobUIElement(job, jobs.size() - i - 1);
                uiElements.add(uiElement);
                // Items are loaded per job with the job id passed as a string argument.
                List<JobItem> jobItems = jobItemDao.get("jobId = ?", String.valueOf(job.getId()));
                List<VarianceCode> varianceCodes;
                // These codes feed the item-level reason dropdown; the job-level cancel codes are
                // built separately in the JobUIElement constructor.
                if (varianceCodesKey == null) {
                    varianceCodes = Utils.getVarianceCodes(getApplicationContext(), job, false, false, false);
                } else {
                    varianceCodes = Utils.getVarianceCodes(getApplicationContext(), varianceCodesKey);
                }

                ArrayList<DropDownItem> dropDownItems = new ArrayList<>();
                // The leading entry with id -1 is the no-selection choice; the spinner handlers
                // map -1 back to a null reason code.
                dropDownItems.add(new DropDownItem(getString(R.string.please_select_one), -1));

                for (VarianceCode varianceCode : varianceCodes) {
                    dropDownItems.add(new DropDownItem(varianceCode.getDescription(), varianceCode.getId().intValue()));
                }

                for (JobItem jobItem : jobItems) {
                    Item item = itemDao.findById(String.valueOf(jobItem.getItemId()));
                    // All items of one job share the same dropDownItems list and variance code
                    // list built above.
                    ItemUIElement itemUIElement = new ItemUIElement(jobItem.getJobId(), jobItem, item, dropDownItems, varianceCodes);

                    uiElements.add(itemUIElement);
                }

                // With more than one job a spacer row follows every job's items, including the
                // last job; a single job gets no spacer.
                if (jobs.size() > 1 && i < jobs.size()) {
                    UIElement emptyElement = new UIElement();
                    emptyElement.setType(UIElement.EMPTY_ITEM);
                    uiElements.add(emptyElement);
                }
            }

            JobListItemDecorator decorator = new JobListItemDecorator(VerifyLoadActivity.this);
            jobsRecyclerView.addItemDecoration(decorator);
            // The adapter receives the same uiElements list object, so changes made through either
            // reference are seen by both.
            jobAdapter = new JobAdapter(uiElements);
            jobsRecyclerView.setAdapter(jobAdapter);
        } else {
            // No runsheet could be resolved, so this behaves like a back press and finishes with
            // result 2076 and an empty intent.
            onClick(btnBack);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnVerifyLoad) {
            // Process jobs and items selected for cancellation or not
            if (validateAllReasonsSelected()) {
                verifyLoad();
            } else {
                if (itemsCheckModeEnabled) {
                    // In check mode missing reasons are gathered through the popup dialog instead
                    // of a plain error message.
                    showReasonDialog();
                } else {
                    showErrorMsg(getString(R.string.reason_required), getString(R.string.reason_required_message));
                }
            }
        } else if (view == btnBack) {
            // 2076 is the result code used for leaving without verifying; the intent carries no
            // extras.
            finishWithResult(2076, new Intent());
        }
    }

    private void verifyLoad() {
        // Need to process the list to determine what to do
        // 1. If job has been ticked off, ignore
        // 2. If job has been not ticked off and reason is not selected, show msg and prevent
        // 3. If item has been ticked off, ignore
        // 4. If item has not been not ticked off and reason is not selected, show msg and prevent

        // At this point, all checks have been made successfully, we can now process it
        final Intent intent = new Intent();
        // Each list is encoded separately with Utils.encodeStringArray under its own key, keeping
        // the index alignment built during validation.
        intent.putExtra("jobs.cancelled", Utils.encodeStringArray(cancelledJobs));
        intent.putExtra("jobs.cancelled.reason", Utils.encodeStringArray(cancelledJobsReason));
        intent.putExtra("items.qty.changed", Utils.encodeStringArray(itemsChanged));
        intent.putExtra("items.qty.changed.qty", Utils.encodeStringArray(itemsChangedQty));
        intent.putExtra("items.qty.changed.reason", Utils.encodeStringArray(itemsChangedReason));
        intent.putExtra("items.qty.not.changed", Utils.encodeStringArray(itemsNotChanged));

        // Confirmation is asked only when some job is cancelled or some item is in itemsChanged,
        // which in check mode includes unticked items; otherwise the flow goes straight on.
        if (cancelledJobs.size() > 0 || itemsChanged.size() > 0) {
            // Pop up confirmation before finishing
            showConfirmationDialog(getString(R.string.item_quantity_change_confirm, jobText), new Runnable() {
                @Override
                public void run() {
                    confirmLoadAndContinue(intent);
                }
            }, null);
        } else {
            confirmLoadAndContinue(intent);
        }
    }

    private void showReasonDialog() {
        LayoutInflater inflater = getLayoutInflater();
        // Each job contributes one section, and getPopupReasonLayout adds only that job's unticked
        // or quantity-changed items, so jobs with no such items show just their header.
        View dialogView = inflater.inflate(R.layout.popup_reason_layout, null);
        LinearLayout llDialogView = dialogView.findViewById(R.id.main_layout);

        for (UIElement uiElement : uiElements) {
            if (uiElement.type == UIElement.TYPE_JOB) {
                JobUIElement jobUIElement = (JobUIElement) uiElement;
                llDialogView.addView(jobUIElement.getPopupReasonLayout(inflater));
            }
        }

        TNDialogKt.showCustomViewDialog(
                VerifyLoadActivity.this,
                getString(R.string.select_reason),
                dialogView,
                getString(R.string.btn_continue),
                getString(R.string.back_btn),
                () -> {
                    if (validateAllReasonsSelected()) {
                        verifyLoad();
                    } else {
                        showErrorMsg(getString(R.string.reason_required),
                                getString(R.string.reason_required_message));
                    }
                },
                () -> {
                    // Going back clears only job reason codes; reason codes picked for items in
                    // the popup remain set.
                    for (UIElement uiElement : uiElements) {
                        if (uiElement.type == UIElement.TYPE_JOB) {
                            JobUIElement jobUIElement = (JobUIElement) uiElement;
                            jobUIElement.selectedReasonCode = null;
                        }
                    }
                },
                null,
                -1
        );
    }

    /**
     * Returns false at the first job or item missing a reason, leaving the lists partly filled;
     * callers use the lists only after a true result.
     */
    private boolean validateAllReasonsSelected() {
        // Initialise arrays
        cancelledJobs.clear();
        cancelledJobsReason.clear();
        itemsChanged.clear();
        itemsChangedQty.clear();
        itemsChangedReason.clear();
        itemsNotChanged.clear();

        // Walks the adapter's list in display order, so a job is processed, and added to
        // cancelledJobs, before its own items are examined.
        for (UIElement uiElement : jobAdapter.getUiElements()) {
            if (uiElement.getType() == UIElement.TYPE_JOB) {

                JobUIElement jobUIElement = (JobUIElement) uiElement;

                if (jobUIElement.cancelled) {
                    if (jobUIElement.selectedReasonCode == null) {
                        // Job is cancelled but no reason selected
                        return false;
                    }

                    // Job is cancelled and a reason is selected so we add job to cancelled jobs list
                    cancelledJobs.add(String.valueOf(jobUIElement.job.getId()));
                    cancelledJobsReason.add(jobUIElement.selectedReasonCode);
                }
            } else if (uiElement.getType() == UIElement.TYPE_JOB_ITEM) {
                ItemUIElement itemUIElement = (ItemUIElement) uiElement;

                // Example: original quantity 5 typed as 3 sets qtyChanged, so a reason is needed
                // and the entry adds the item id, "3" and the code; an unticked item in check mode
                // has qtyChanged reset by onItemUnchecked and reports its newQty, which is 0 if
                // never edited.
                if (itemUIElement.qtyChanged || (itemsCheckModeEnabled && !itemUIElement.isChecked)) {
                    // Quantity for item has been adjusted or in check mode and the item is unselected and reason is not selected
                    if (itemUIElement.selectedReasonCode == null) {
                        return false;
                    } else {
                        // Quantity for item has been adjusted and reason is selected
                        itemsChanged.add(String.valueOf(itemUIElement.jobItem.getId()));
                        itemsChangedQty.add(String.valueOf(itemUIElement.newQty));
                        itemsChangedReason.add(itemUIElement.selectedReasonCode);
                    }
                } else {
                    boolean addToNotChangedList = true;

                    // Compared as strings because cancelledJobs stores job ids as strings.
                    for (String cancelledJobId : cancelledJobs) {
                        if (cancelledJobId.equals(String.valueOf(itemUIElement.jobId))) {
                            // Item is part of cancelled job
                            addToNotChangedList = false;
                        }
                    }

                    if (addToNotChangedList) {
                        // Quantity for item has not been adjusted at all and not part of a cancelled job
                        itemsNotChanged.add((String.valueOf(itemUIElement.jobItem.getId())));
                    }
                }
            }
        }

        return true;
    }

    private void confirmLoadAndContinue(final Intent intent) {
        // Show the user the restraints before we continue to make it clear
        if (showLoadRestrainedMsg) {
            // Override message if necessary
            String title = getString(R.string.load_restraint);
            // A message resolved from the restrained.msg extra takes precedence over the default
            // text.
            String msg = (loadRestrainedMsg == null ? getString(R.string.load_restraint_message) : loadRestrainedMsg);

            // The activity finishes with 2077 only when the message's action runs, not when it is
            // shown.
            showMsg(title, msg, new Runnable() {
                @Override
                public void run() {
                    finishWithResult(2077, intent);
                }
            }, false, 0);
        } else {
            finishWithResult(2077, intent);
        }
    }

    private void restoreScannedItems(String scannedItems) {
        // Scanned items are not restored
    }

    /**
     * Splits on commas, trims each part and strips one leading and one trailing single quote, e.g.
     * "'DELIVERY', PICKUP" gives [DELIVERY, PICKUP]; empty parts stay as empty strings, so "A,,B"
     * gives [A, , B].
     */
    private static List<String> parseTypeFilter(String filter) {
        List<String> types = new ArrayList<>();

        for (String part : filter.split(",")) {
            String type = part.trim();
            if (type.startsWith("'")) {
                type = type.substring(1);
            }
            if (type.endsWith("'")) {
                type = type.substring(0, type.length() - 1);
            }
            types.add(type);
        }

        return types;
    }

    /**
     * Row state for one job: cancelled is toggled by the row checkbox and selectedReasonCode holds
     * the code of the chosen cancellation reason, or null when none is chosen.
     */
    class JobUIElement extends UIElement {
        public List<JobItem> jobItems;
        public Job job;
        public boolean cancelled;
        public ArrayList<Item> items;
        private List<VarianceCode> jobVarianceCodes;

        private String selectedReasonCode;
        private ArrayList<DropDownItem> jobDropDownItems = new ArrayList<>();

        /**
         * As an inner class it reads cancellationCodesKey from the activity, so the key must be
         * parsed before jobs are built, as onCreate does; each job gets its own dropdown list
         * headed by the -1 entry.
         */
        private JobUIElement(Job job, int jobIndex) {
            super();

            setType(UIElement.TYPE_JOB);
            setJobIndex(jobIndex);

            this.job = job;

            if (cancellationCodesKey == null) {
                jobVarianceCodes = Utils.getVarianceCodes(getApplicationContext(), job, false, true, false);
            } else {
                jobVarianceCodes = Utils.getVarianceCodes(getApplicationContext(), cancellationCodesKey);
            }

            jobDropDownItems.add(new DropDownItem(getString(R.string.please_select_one), -1));

            for (VarianceCode varianceCode : jobVarianceCodes) {
                jobDropDownItems.add(new DropDownItem(varianceCode.getDescription(), varianceCode.getId().intValue()));
            }
        }

        /**
         * Builds a fresh view on every call, with the job header formatted from jobPopupTemplate
         * and one reason row per affected item.
         */
        public View getPopupReasonLayout(LayoutInflater inflater) {
            View parentPopupV = inflater.inflate(R.layout.popup_reason_job_layout, null);

            LinearLayout llItemsContainer = parentPopupV.findViewById(R.id.items_container);

            TextView tvJobInfo = parentPopupV.findViewById(R.id.jobInfo);
            tvJobInfo.setText(Utils.formatFullJob(jobPopupTemplate, job, dateFormat, region));

            for (UIElement uiElement : uiElements) {
                if (uiElement.type == UIElement.TYPE_JOB_ITEM) {
                    ItemUIElement itemUIElement = (ItemUIElement) uiElement;

                    // An item qualifies when it belongs to this job and is either unticked or has
                    // a quantity different from the original.
                    if (itemUIElement.jobId == job.getId() && (!itemUIElement.isChecked || itemUIElement.qtyChanged)) {
                        LinearLayout llPopupItem = itemUIElement.getPopupReasonView(inflater);
                        llItemsContainer.addView(llPopupItem);
                    }
                }
            }

            return parentPopupV;
        }
    }

    /**
     * Row state for one job item: the entered quantity, whether it differs from the original, the
     * tick state in check mode, the chosen reason code, and disabled, which mirrors the parent
     * job's cancelled flag.
     */
    private class ItemUIElement extends UIElement {
        boolean qtyChanged;
        int newQty;
        boolean isChecked = isItemCheckedByDefault;

        Item item;
        JobItem jobItem;
        ArrayList<DropDownItem> jobItemDropDownItems;
        List<VarianceCode> jobItemVarianceCodes;
        boolean disabled = false;

        /**
         * Formatted once at construction and reused on every bind, so later changes to the item
         * are not reflected in the label.
         */
        CharSequence itemLabel;
        int jobId;

        String selectedReasonCode;

        private ItemUIElement(int jobId, JobItem jobItem, Item item, ArrayList<DropDownItem> jobItemDropDownItems, List<VarianceCode> jobItemVarianceCodes) {
            super();

            setType(UIElement.TYPE_JOB_ITEM);
            this.jobId = jobId;
            this.item = item;
            this.jobItem = jobItem;
            // The label is built from a fresh itemDao lookup rather than the item argument.
            itemLabel = Utils.formatItem(itemTemplate, jobItem, itemDao.findById(String.valueOf(jobItem.getItemId())));
            this.jobItemDropDownItems = jobItemDropDownItems;
            this.jobItemVarianceCodes = jobItemVarianceCodes;
        }

        /**
         * Builds a popup row for this item whose spinner writes to the same selectedReasonCode as
         * the list row.
         */
        public LinearLayout getPopupReasonView(LayoutInflater inflater) {
            LinearLayout itemUIV = (LinearLayout) inflater.inflate(R.layout.popup_reason_item_layout, null);
            TextView tvItemInfo = itemUIV.findViewById(R.id.itemInfo);
            TextView tvChangeInfo = itemUIV.findViewById(R.id.changeInfo);
            CustomInputDropDown itemChangeSpinner = itemUIV.findViewById(R.id.item_change_spinner);

            Item item = itemDao.findById(String.valueOf(jobItem.getItemId()));
            tvItemInfo.setText(Utils.formatItem(itemTemplate, jobItem, item));

            // Unticked items are described as removals; otherwise the text shows newQty minus the
            // Item's quantity, e.g. newQty 3 with quantity 5 shows -2.
            if (!isChecked) {
                tvChangeInfo.setText(R.string.change_remove);
            } else {
                tvChangeInfo.setText(getString(R.string.change_qty, newQty - this.item.getQuantity()));
            }

            itemChangeSpinner.setDropDownItems(jobItemDropDownItems);

            // A real selection is mapped back from its dropdown id to the variance code's code
            // string; the -1 entry clears the reason.
            itemChangeSpinner.setOnItemSelectedEvent(() -> {
                if (itemChangeSpinner.getSelectedItemId() != -1) {
                    for (VarianceCode varianceCode : jobItemVarianceCodes) {
                        if (varianceCode.getId() == itemChangeSpinner.getSelectedDropDownItem().getItemId()) {
                            selectedReasonCode = varianceCode.getCode();
                            break;
                        }
                    }
                } else {
                    selectedReasonCode = null;
                }
            });

            return itemUIV;
        }
    }

    /*
     * ****************************************************************************
     * ****************************************************************************
     * BASE UI ELEMENT
     * ****************************************************************************
     * ****************************************************************************
     **/

    class UIElement {
        /**
         * These constants double as RecyclerView view types through getItemViewType.
         */
        static final int TYPE_JOB = 1;
        static final int TYPE_JOB_ITEM = 2;
        static final int EMPTY_ITEM = 3;
        private int type;
        /**
         * Only set for job elements, from the reversed index computed in onCreate.
         */
        private int jobIndex;

        public int getJobIndex() {
            return jobIndex;
        }

        public void setJobIndex(int jobIndex) {
            this.jobIndex = jobIndex;
        }

        public int getType() {
            return type;
        }

        public void setType(int t) {
            type = t;
        }
    }

    /*
     * ****************************************************************************
     * ****************************************************************************
     * JOB ADAPTER
     * ****************************************************************************
     * ****************************************************************************
     **/

    private class JobAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<UIElement> uiElements;

        private JobAdapter(List<UIElement> uiElements) {
            this.uiElements = uiElements;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than job or item, such as EMPTY_ITEM, falls through to a plain spacer
            // View wrapped in a JobViewHolder; its view lookups find nothing, and onBindViewHolder
            // has no case for that type, so bindData is never called on it.
            if (viewType == UIElement.TYPE_JOB) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.verify_load_job_item, parent, false);

                return new JobViewHolder(view);
            } else if (viewType == UIElement.TYPE_JOB_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.verify_load_job_item_list_item, parent, false);

                return new JobItemViewHolder(view);
            }

            View view = new View(VerifyLoadActivity.this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.scroll_view_margin_top)));
            view.setBackgroundColor(ContextCompat.getColor(VerifyLoadActivity.this, R.color.baseBackground));

            return new JobViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Casts are safe only because onCreateViewHolder paired each view type with its holder
            // class.
            switch (getItemViewType(position)) {
                case UIElement.TYPE_JOB:
                    JobViewHolder jvh = (JobViewHolder) holder;
                    JobUIElement jobUIElement = (JobUIElement) uiElements.get(position);

                    jvh.bindData(jobUIElement);
                    break;
                case UIElement.TYPE_JOB_ITEM:
                    JobItemViewHolder jivh = (JobItemViewHolder) holder;
                    ItemUIElement itemUIElement = (ItemUIElement) uiElements.get(position);

                    jivh.bindData(itemUIElement);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return uiElements.size();
        }

        @Override
        public int getItemViewType(int position) {
            return uiElements.get(position).getType();
        }

        private List<UIElement> getUiElements() {
            return uiElements;
        }

        private class JobViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout jobContainer;
            private TextView sumTxt;
            private CheckBox verifyCheckBox;
            private TextView numberTxt;
            private CustomInputDropDown jobCancelReasonSpinner;

            private JobViewHolder(View itemView) {
                super(itemView);

                jobContainer = itemView.findViewById(R.id.job_container);
                sumTxt = itemView.findViewById(R.id.runsheet_summary_lbl);
                verifyCheckBox = itemView.findViewById(R.id.verify_check);
                numberTxt = itemView.findViewById(R.id.job_number);
                jobCancelReasonSpinner = itemView.findViewById(R.id.reason_spinner);
            }

            /**
             * Every piece of row state is reset on each bind because holders are recycled between
             * different jobs.
             */
            private void bindData(final JobUIElement jobUIElement) {
                jobCancelReasonSpinner.setTitle(getString(R.string.cancel_reason_title, jobText));
                sumTxt.setText(Utils.formatFullJob(jobTemplate, jobUIElement.job, dateFormat, region));

                // A cancelled job shows an orange background, the reason spinner and an unticked
                // box; a kept job is transparent with the box ticked.
                if (jobUIElement.cancelled) {
                    jobContainer.setBackgroundResource(R.color.orange);

                    jobCancelReasonSpinner.setVisibility(View.VISIBLE);
                    jobCancelReasonSpinner.setDropDownItems(jobUIElement.jobDropDownItems);
                    verifyCheckBox.setChecked(false);
                } else {
                    jobContainer.setBackgroundResource(android.R.color.transparent);

                    jobCancelReasonSpinner.setVisibility(View.GONE);

                    verifyCheckBox.setChecked(true);
                }

                // Ticked means the job is kept: a click flips cancelled and copies it into
                // disabled on every item of the job, then refreshes the whole list so those item
                // rows redraw.
                verifyCheckBox.setOnClickListener(view -> {
                    jobUIElement.cancelled = !jobUIElement.cancelled;

                    for (UIElement uiElement : uiElements) {
                        if (uiElement.getType() == UIElement.TYPE_JOB_ITEM) {
                            ItemUIElement itemUIElement = (ItemUIElement) uiElement;

                            if (itemUIElement.jobId == jobUIElement.job.getId()) {
                                itemUIElement.disabled = jobUIElement.cancelled;
                            }
                        }

                        notifyDataSetChanged();
                    }
                });

                if (disableJobCancel) {
                    if (showJobNumbers) {
                        verifyCheckBox.setVisibility(View.GONE);
                        numberTxt.setVisibility(View.VISIBLE);
                        // Shows the reversed index plus one, e.g. index 0 displays as 1.
                        numberTxt.setText(String.valueOf(jobUIElement.getJobIndex() + 1));
                    } else {
                        verifyCheckBox.setVisibility(View.GONE);
                    }
                }

                // Maps the selected dropdown id back to the matching variance code; the -1 entry
                // clears the stored reason.
                jobCancelReasonSpinner.setOnItemSelectedEvent(() -> {
                    if (jobCancelReasonSpinner.getSelectedItemId() != -1) {
                        for (VarianceCode varianceCode : jobUIElement.jobVarianceCodes) {
                            if (varianceCode.getId() == jobCancelReasonSpinner.getSelectedDropDownItem().getItemId()) {
                                jobUIElement.selectedReasonCode = varianceCode.getCode();
                                break;
                            }
                        }
                    } else {
                        jobUIElement.selectedReasonCode = null;
                    }
                });

                // Restores the previous selection after recycling by matching the stored code
                // string against this job's codes.
                for (VarianceCode varianceCode : jobUIElement.jobVarianceCodes) {
                    if (varianceCode.getCode().equals(jobUIElement.selectedReasonCode)) {
                        jobCancelReasonSpinner.setSelectedId(varianceCode.getId().intValue());
                        break;
                    }
                }
            }
        }

        private class JobItemViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout jobContainer;
            private TextView itemDetails;
            private CheckBox itemCheck;
            private EditText qtyTxt;
            private Button qtyPlusBtn;
            private Button qtyMinusBtn;
            private CustomInputDropDown itemChangeSpinner;
            private LinearLayout qtyInputContainer;
            private TextWatcher textWatcher;

            private JobItemViewHolder(View itemView) {
                super(itemView);

                jobContainer = itemView.findViewById(R.id.job_item_container);
                itemDetails = itemView.findViewById(R.id.job_item_lbl);
                itemCheck = itemView.findViewById(R.id.job_item_checkbox);
                qtyInputContainer = itemView.findViewById(R.id.qty_input_container);
                qtyTxt = itemView.findViewById(R.id.input_qty);
                qtyPlusBtn = itemView.findViewById(R.id.btn_plus_qty);
                qtyMinusBtn = itemView.findViewById(R.id.btn_minus_qty);
                itemChangeSpinner = itemView.findViewById(R.id.item_change_spinner);

                // Setup quantity input filter
                qtyTxt.setFilters(new InputFilter[]{new InputFilterMinMax(0, Integer.MAX_VALUE)});
            }

            private void onItemChecked(ItemUIElement itemUIElement) {
                qtyPlusBtn.setVisibility(View.VISIBLE);
                qtyMinusBtn.setVisibility(View.VISIBLE);

                itemUIElement.isChecked = true;

                // The quantity field is re-enabled only under this flag, matching onItemUnchecked,
                // which disables it only under the same flag.
                if (disableQuantityOnUnSelect) {
                    qtyTxt.setEnabled(true);
                }
            }

            /**
             * Clearing qtyChanged makes validation treat the item as a removal rather than a
             * quantity change; newQty keeps its last value.
             */
            private void onItemUnchecked(ItemUIElement itemUIElement) {
                qtyPlusBtn.setVisibility(View.INVISIBLE);
                qtyMinusBtn.setVisibility(View.INVISIBLE);

                itemUIElement.qtyChanged = false;
                itemUIElement.isChecked = false;

                if (disableQuantityOnUnSelect) {
                    qtyTxt.setEnabled(false);
                }
            }

            private void bindData(final ItemUIElement itemUIElement) {
                // The old watcher is detached so the setText calls below neither count as user
                // edits nor update the element previously bound to this holder.
                if (textWatcher != null) {
                    qtyTxt.removeTextChangedListener(textWatcher);
                }

                final JobItem jobItem = itemUIElement.jobItem;

                // Items of a cancelled job hide their quantity input and reason spinner.
                if (itemUIElement.disabled) {
                    jobContainer.setBackgroundResource(R.color.orange);

                    qtyInputContainer.setVisibility(View.GONE);
                    itemChangeSpinner.setVisibility(View.GONE);
                } else {
                    jobContainer.setBackgroundResource(android.R.color.transparent);

                    qtyInputContainer.setVisibility(View.VISIBLE);

                    if (itemUIElement.qtyChanged) {
                        itemChangeSpinner.setHideKeyboardOnSelected(true);
                        itemChangeSpinner.setVisibility(View.VISIBLE);
                    } else {
                        itemChangeSpinner.setVisibility(View.GONE);
                    }
                }

                // Plus and minus start hidden in check mode and are shown again by onItemChecked
                // for ticked items.
                if (itemsCheckModeEnabled) {
                    itemCheck.setVisibility(View.VISIBLE);
                    qtyPlusBtn.setVisibility(View.INVISIBLE);
                    qtyMinusBtn.setVisibility(View.INVISIBLE);

                    // The listener is removed before setChecked so that restoring state does not
                    // fire a listener bound to another element.
                    itemCheck.setOnCheckedChangeListener(null);
                    itemCheck.setChecked(itemUIElement.isChecked);

                    if (itemUIElement.isChecked) {
                        onItemChecked(itemUIElement);
                    } else {
                        onItemUnchecked(itemUIElement);
                    }

                    itemCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            onItemChecked(itemUIElement);
                        } else {
                            onItemUnchecked(itemUIElement);
                        }
                    });
                } else {
                    if (!itemUIElement.disabled) {
                        if (itemUIElement.qtyChanged) {
                            jobContainer.setBackgroundResource(R.color.orange);

                            itemChangeSpinner.setVisibility(View.VISIBLE);
                            itemChangeSpinner.setHideKeyboardOnSelected(true);
                            itemChangeSpinner.setDropDownItems(itemUIElement.jobItemDropDownItems);
                        } else {
                            jobContainer.setBackgroundResource(android.R.color.transparent);

                            itemChangeSpinner.setVisibility(View.GONE);
                        }
                    }
                }

                itemDetails.setText(itemUIElement.itemLabel);

                // Display priority: the edited quantity if changed, else the loaded quantity if
                // above 0, else the original; e.g. original 5, loaded 4 shows 4 while qtyChanged
                // stays false until the user edits.
                if (itemUIElement.qtyChanged) {
                    qtyTxt.setText(String.valueOf(itemUIElement.newQty));
                } else {
                    if (jobItem.getLoadedQuantity() > 0) {
                        // In check mode the listener set above is live, so this call, and the one
                        // below, also run onItemChecked or onItemUnchecked when the state actually
                        // changes.
                        itemCheck.setChecked(true);
                        qtyTxt.setText(String.valueOf(jobItem.getLoadedQuantity()));
                    } else {
                        qtyTxt.setText(String.valueOf(jobItem.getOriginalQuantity()));
                    }
                }

                // Sets whether to check the item quantity by default
                if (!isItemCheckedByDefault) {
                    itemCheck.setChecked(false);
                }

                qtyPlusBtn.setOnClickListener(view -> performQtyChange(true, itemUIElement));
                qtyMinusBtn.setOnClickListener(view -> performQtyChange(false, itemUIElement));

                itemChangeSpinner.setOnItemSelectedEvent(() -> {
                    if (itemChangeSpinner.getSelectedItemId() != -1) {
                        for (VarianceCode varianceCode : itemUIElement.jobItemVarianceCodes) {
                            if (varianceCode.getId() == itemChangeSpinner.getSelectedDropDownItem().getItemId()) {
                                itemUIElement.selectedReasonCode = varianceCode.getCode();
                                break;
                            }
                        }
                    } else {
                        itemUIElement.selectedReasonCode = null;
                    }
                });

                // Restores the previously chosen reason on the spinner by matching the stored
                // code.
                for (VarianceCode varianceCode : itemUIElement.jobItemVarianceCodes) {
                    if (varianceCode.getCode() == itemUIElement.selectedReasonCode) {
                        itemChangeSpinner.setSelectedId(varianceCode.getId().intValue());
                        break;
                    }
                }

                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // An empty field counts as quantity 0.
                        int newQty = 0;

                        if (s.toString().length() > 0) {
                            newQty = Integer.valueOf(s.toString());
                        }

                        itemUIElement.newQty = newQty;
                        // Compared with the original quantity, e.g. original 5 typed back as 5
                        // clears qtyChanged and hides the spinner.
                        itemUIElement.qtyChanged = newQty != jobItem.getOriginalQuantity();

                        // In check mode neither background nor spinner change here; reasons are
                        // collected through the popup instead.
                        if (!itemsCheckModeEnabled) {
                            if (itemUIElement.qtyChanged) {
                                jobContainer.setBackgroundResource(R.color.orange);

                                itemChangeSpinner.setVisibility(View.VISIBLE);
                                // The keyboard is kept open while the user is still typing.
                                itemChangeSpinner.setHideKeyboardOnSelected(false);
                                itemChangeSpinner.setDropDownItems(itemUIElement.jobItemDropDownItems);
                            } else {
                                jobContainer.setBackgroundResource(android.R.color.transparent);

                                itemChangeSpinner.setVisibility(View.GONE);
                            }
                        }
                    }
                };

                // Attached only after the initial setText calls so the watcher sees user edits
                // only.
                qtyTxt.addTextChangedListener(textWatcher);
            }

            /**
             * Reads the field, steps by one, and clamps at 0 going down; the upper check avoids
             * overflow at Integer.MAX_VALUE, e.g. an empty field gives 1 on plus and stays 0 on
             * minus.
             */
            private void performQtyChange(boolean increase, ItemUIElement itemUIElement) {
                int currentQty = 0;

                // If this is not empty then update
                if (this.qtyTxt.getText().toString().length() > 0) {
                    currentQty = Integer.valueOf(this.qtyTxt.getText().toString());
                }

                // Logic on jobItem to increase or decrease quantity
                if (increase) {
                    if (currentQty < Integer.MAX_VALUE) {
                        currentQty = currentQty + 1;
                    }
                } else {
                    if (currentQty > 0) {
                        currentQty = currentQty - 1;
                    }
                }

                // Set UI element new quantity
                itemUIElement.newQty = currentQty;
                itemUIElement.qtyChanged = itemUIElement.newQty != itemUIElement.jobItem.getOriginalQuantity();

                if (itemUIElement.newQty >= 0) {
                    // setText also fires the attached watcher, which recomputes the same newQty
                    // and qtyChanged; the cursor is then moved to the end of the text.
                    this.qtyTxt.setText(String.valueOf(itemUIElement.newQty));
                    this.qtyTxt.setSelection(this.qtyTxt.length());

                    if (!itemsCheckModeEnabled) {
                        if (itemUIElement.qtyChanged) {
                            jobContainer.setBackgroundResource(R.color.orange);

                            itemChangeSpinner.setVisibility(View.VISIBLE);
                            itemChangeSpinner.setHideKeyboardOnSelected(true);
                            itemChangeSpinner.setDropDownItems(itemUIElement.jobItemDropDownItems);
                        } else {
                            jobContainer.setBackgroundResource(android.R.color.transparent);

                            itemChangeSpinner.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
