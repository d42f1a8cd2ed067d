/*
 * Shows one job on a single screen: a summary, notes, an optional extra-details panel, a list of
 * its items, optional pallet inputs, and a configurable row of bottom buttons. Nearly all
 * behaviour is set by string intent extras read in onCreate. The job, its items, workflow states
 * and attributes are then loaded through the DAOs before createUI and createButtons build the
 * views. Item quantities change in memory through checkboxes, plus and minus buttons, typed
 * values, barcode scans or manual barcode entry. They are written to the database in onPause or on
 * a button press, or sent back as JSON. Each button finishes the activity with its result code and
 * an intent that carries the job id, the extra data, and item and pallet data, while
 * proof-of-delivery settings restyle the buttons and can block the finish button.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.helpers.InputFilterMinMax;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.common.ui.CustomViewContainer;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.model.JobAttribute;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.LuaButton;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.scanning.ScannerActivity;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SJSettingsProvider;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;
import com.galritro.apac.smartjobs.view.common.components.JobListItemDecorator;
import com.galritro.apac.smartjobs.workflow.WorkflowConstants.ViewJobQuantityField;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Extends ScannerActivity so that scanned barcodes arrive through onBarcodeScanned. It is also its
 * own click listener for the notes, job details and extra details containers and for the held
 * continue button, all handled in onClick.
 */
public class ViewJobActivity extends ScannerActivity implements View.OnClickListener {

    private CustomViewContainer jobItemsContainer;
    private LinearLayout infoContainer;
    private LinearLayout palletContainer;
    private TextView extraDataContainerTxt;
    private TextView infoTxt;
    private TextView jobDetailsTxt;
    private TextView notesTxt;
    private CustomViewContainer jobDetailsContainer;
    private CustomViewContainer notesContainer;
    private JobItemAdapter jobItemAdapter;

    /**
     * Loaded by getAllJobData from the job.id extra. Nearly every method reads its type or status,
     * so it must be set before createUI, createButtons and the adapter run.
     */
    private Job selectedJob;
    private Runsheet currentRunsheet;
    private SimpleDateFormat dateFormat = null;
    /**
     * The items shown in the list and read by the adapter. Their quantities are edited in place
     * and written back to the database in onPause or when a button is pressed.
     */
    private List<JobItem> jobItems = new ArrayList<>();
    /**
     * Items whose Item type equals ignoreItemType. They never appear in the list, but
     * getJobItemsJSONString still includes them in the job.items JSON.
     */
    private List<JobItem> ignoreJobItems = new ArrayList<>();
    /**
     * Child index inside palletContainer of each pallet row, in PALLET_TYPES order, so the rows
     * can be found again when their inputs are read. It stays empty unless createPalletsUI ran.
     */
    private List<Integer> palletRowIndex = new ArrayList<>();
    /**
     * Raw JSON array of button definitions from the VIEW_JOB_BUTTONS extra. An empty string means
     * no buttons are built at the end of onCreate.
     */
    private String btnsJSONstr = "";
    private int maxButtonsPerRow = 2;
    /**
     * Single pallet counts taken from the CurrentPalletsPicked and CurrentPalletsLeft workflow
     * states. They prefill the pallet rows only when palletListDataJSON is null.
     */
    private String palletsPickedUp = null;
    private String palletsDelivered = null;
    /**
     * Per-type pallet counts keyed by the upper-case pallet name, each holding pickedUp and
     * delivered strings. Parsed from the PalletListData workflow state and used by
     * createPalletRow.
     */
    private JSONObject palletListDataJSON;
    private String extraData1 = null;
    private String extraData2 = null;
    private String ignoreItemType = null;
    private String runsheetText = "";
    private String jobText = "Job";
    private String title = "";
    /**
     * Default summary template handed to Utils.formatFullJob. The DISPLAY_TEMPLATE extra replaces
     * it.
     */
    private String jobDisplayTemplate = "<b>{{job.customerName}}</b>" +
            "<br>Order# {{job.customerOrderNumber}} - {{#address.suburb}}{{address.suburb}}{{/address.suburb}}{{^address.suburb}}{{location.name}}{{/address.suburb}}";
    private String region;
    private String itemTemplate = "";
    private String extraDataContainerTitle = "Additional Info";
    private String tankNumber;

    /**
     * Which JobItem field plays each quantity role. The get and set helpers below switch on these,
     * so intent extras can map a role to a count or to a weight.
     */
    private ViewJobQuantityField originalQty = ViewJobQuantityField.jobItemOriginalQty;
    private ViewJobQuantityField loadedQty = ViewJobQuantityField.jobItemLoadedQty;
    private ViewJobQuantityField unloadedQty = ViewJobQuantityField.jobItemUnloadedQty;

    /**
     * When true, a button press writes the items to the database instead of sending them in
     * job.items. intendedStatusForUpdate can restrict that write to one job status.
     */
    private boolean shouldUpdateJobItems = false;
    private String intendedStatusForUpdate = "";
    private boolean isScanSupported = false;
    private boolean isMoveItemToBottomSupported = true;
    /**
     * Becomes true only when DECIMAL_PLACES_FOR_QTY is passed. It then selects the decimal
     * template formatter, Double parsing of typed quantities and the decimal minus step.
     */
    private boolean useDecimalForQty = false;
    private int decimalPlaces = 2;
    /**
     * -1 means no ITEM_DETAILS_MODE extra was given, and then createUI is never called.
     */
    private int mode = -1;
    private boolean allowIncreasingQtyOverLoadedQty = true;
    /**
     * Proof-of-delivery state, filled in onCreate for STARTED jobs and refreshed by the settings
     * observers. createButtons, updateButtonStyle and isPODValid all read it.
     */
    private boolean isPODSignRequired = false;
    private boolean driverSigned = false;
    private boolean signatureCaptured = false;
    private int minPODPhotos = 0;
    private int capturedPODPhotos = 0;
    private boolean isPODPhotoMandatoryWhenDriverSigned = true;
    private boolean shouldShowHeldUI = false;
    private boolean isChepPalletOnly = false;
    private boolean useBlankUnCheckedIcon = false;
    private SJSettingsProvider sjSettingsProvider;
    /**
     * Every button built by createButtons together with its result code, kept so updateButtonStyle
     * can restyle them when a setting changes.
     */
    private List<LuaButton> luaButtons = new ArrayList<>();

    /**
     * Receives the close.activity broadcast registered in onCreate. A non-empty result.code extra
     * is parsed as an int, the current job id is added to the received intent, and the activity
     * finishes with both.
     */
    private BroadcastReceiver workflowActionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String resultCode = intent.getStringExtra("result.code");
            if (resultCode != null && resultCode.length() > 0) {
                try {
                    intent.putExtra("job.id", String.valueOf(selectedJob.getId()));
                    // A non-numeric result.code throws NumberFormatException here; the catch only
                    // logs it, so the activity stays open.
                    finishWithResult(Integer.parseInt(resultCode), intent);
                } catch (Exception ex) {
                    Timber.d("Error performing activity action from workflow: %s", ex.getMessage());
                }
            } else {
                Timber.d("Error: result.code from LUA is empty, cannot perform action!");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the item and pallet
        // rows contain text inputs.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.view_job);
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        // onDestroy unregisters it, which keeps the two calls paired over the lifecycle.
        ContextCompat.registerReceiver(this, workflowActionReceiver, new IntentFilter("close.activity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        sjSettingsProvider = new SJSettingsProvider(this);

        //get all the flags passed by lua
        Timber.i("Retrieving lua intent flags");
        // SimpleDateFormat is built from a pattern string. The DATE_FORMAT extra overrides the
        // pattern from Utils.getDateFormat and is used only for the job summary.
        if (getIntent().hasExtra("DATE_FORMAT")) {
            dateFormat = new SimpleDateFormat(getIntent().getStringExtra("DATE_FORMAT"));
        } else {
            dateFormat = new SimpleDateFormat(Utils.getDateFormat());
        }

        region = TNUserManager.Companion.getRegion(this, true);

        // Each flag extra is read as a string and parsed. Boolean.parseBoolean gives true only for
        // "true" in any letter case; any other text gives false.
        if (getIntent().hasExtra("is_scan_supported")) {
            isScanSupported = Boolean.parseBoolean(getIntent().getStringExtra("is_scan_supported"));
        }
        if (getIntent().hasExtra("is_move_item_to_bottom_supported")) {
            isMoveItemToBottomSupported = Boolean.parseBoolean(getIntent().getStringExtra("is_move_item_to_bottom_supported"));
        }
        // The cust order label is swapped for the result of Utils.generateResourceIdFromString. If
        // the template contains "Cust Order", only the exact "Cust Order #" text is replaced;
        // otherwise the plain cust_order token is.
        if (getIntent().hasExtra("DISPLAY_TEMPLATE")) {
            jobDisplayTemplate = getIntent().getStringExtra("DISPLAY_TEMPLATE");
            if (jobDisplayTemplate != null) {
                if (jobDisplayTemplate.contains("Cust Order")) {
                    jobDisplayTemplate = jobDisplayTemplate.replace("Cust Order #", Utils.generateResourceIdFromString(this, "cust_order"));
                } else {
                    jobDisplayTemplate = jobDisplayTemplate.replace("cust_order", Utils.generateResourceIdFromString(this, "cust_order"));
                }
            }
        }
        if (getIntent().hasExtra("JOB_TEXT")) {
            jobText = getIntent().getStringExtra("JOB_TEXT");
        }
        if (getIntent().hasExtra("RUNSHEET_TEXT")) {
            runsheetText = getIntent().getStringExtra("RUNSHEET_TEXT");
        }
        if (getIntent().hasExtra("TITLE_TEXT")) {
            // The title goes through Utils.generateResourceIdFromString and is trimmed. If it then
            // contains one of the known upper-case job titles it becomes the matching string
            // resource; any other title is shown as it is.
            title = getIntent().getStringExtra("TITLE_TEXT");
            title = Utils.generateResourceIdFromString(this, title).trim();
            if (title != null) {
                if (title.contains("PICKUP JOB")) {
                    title = getString(R.string.pickup_job);
                } else if (title.contains("VIEW RUN")) {
                    title = getString(R.string.view_run);
                } else if (title.contains("DELIVERY JOB")) {
                    title = getString(R.string.delivery_job);
                } else if (title.contains("REST BREAK JOB")) {
                    title = getString(R.string.rest_break_job);
                } else if (title.contains("DEPOT JOB")) {
                    title = getString(R.string.depot_job);
                } else if (title.contains("OTHER JOB")) {
                    title = getString(R.string.other_job);
                } else if (title.contains("ADHOC JOB")) {
                    title = getString(R.string.adhoc_job);
                }
            }
        }
        // With no IGNORE_ITEMS_OF_TYPE extra the value stays null, and getAllJobData then puts
        // every item in the shown list.
        if (getIntent().hasExtra("IGNORE_ITEMS_OF_TYPE")) {
            ignoreItemType = getIntent().getStringExtra("IGNORE_ITEMS_OF_TYPE");
        }
        if (getIntent().hasExtra("ALLOW_QTY_TO_GO_OVER_LOADED_QTY")) {
            allowIncreasingQtyOverLoadedQty = Boolean.parseBoolean(getIntent().getStringExtra("ALLOW_QTY_TO_GO_OVER_LOADED_QTY"));
        }
        // Enum valueOf needs the exact constant name; any other text throws
        // IllegalArgumentException.
        if (getIntent().hasExtra("ORIGINAL_QTY_FIELD")) {
            originalQty = ViewJobQuantityField.valueOf(getIntent().getStringExtra("ORIGINAL_QTY_FIELD"));
        }
        if (getIntent().hasExtra("LOADED_QTY_FIELD")) {
            loadedQty = ViewJobQuantityField.valueOf(getIntent().getStringExtra("LOADED_QTY_FIELD"));
        }
        if (getIntent().hasExtra("UNLOADED_QTY_FIELD")) {
            unloadedQty = ViewJobQuantityField.valueOf(getIntent().getStringExtra("UNLOADED_QTY_FIELD"));
        }
        if (getIntent().hasExtra("DECIMAL_PLACES_FOR_QTY")) {
            // Passing any number of decimal places also switches decimal quantities on. For
            // example, "3" gives three decimals in getDecimalQtyIfRequired and in the minus step.
            decimalPlaces = Integer.parseInt(getIntent().getStringExtra("DECIMAL_PLACES_FOR_QTY"));
            useDecimalForQty = true;
        }

        if (getIntent().hasExtra("should.update.job.items")) {
            shouldUpdateJobItems = Boolean.parseBoolean(getIntent().getStringExtra("should.update.job.items"));
        }
        // Compared with the job status ignoring case in the button handler. The empty default lets
        // the write happen for any status.
        if (getIntent().hasExtra("intended.status.for.update")) {
            intendedStatusForUpdate = getIntent().getStringExtra("intended.status.for.update");
        }
        if (getIntent().hasExtra("VIEW_JOB_BUTTONS")) {
            this.btnsJSONstr = getIntent().getStringExtra("VIEW_JOB_BUTTONS");
        }
        if (getIntent().hasExtra("VIEW_JOB_MAX_BUTTONS_PER_ROW")) {
            // Passed to addBottomNavBtn for each button; the default is 2.
            this.maxButtonsPerRow = Integer.parseInt(getIntent().getStringExtra("VIEW_JOB_MAX_BUTTONS_PER_ROW"));
        }
        if (getIntent().hasExtra("ITEM_DETAILS_MODE")) {
            // Display modes used below: mode 1 adds no item divider; modes 2 to 5 show checkboxes;
            // mode 3 adds quantity inputs; modes 4 and 5 add pallet inputs; mode 5 locks the
            // checkboxes; mode 6 shows temperature and quantity buttons.
            this.mode = Integer.valueOf(getIntent().getStringExtra("ITEM_DETAILS_MODE"));
        }
        if (getIntent().hasExtra("ITEM_DETAILS_TEMPLATE")) {
            itemTemplate = getIntent().getStringExtra("ITEM_DETAILS_TEMPLATE");
        }
        if (getIntent().hasExtra("EXTRA_JOB_DATA_TITLE")) {
            // Read before EXTRA_JOB_DATA because extraJobInfo sets this title on its container.
            extraDataContainerTitle = getIntent().getStringExtra("EXTRA_JOB_DATA_TITLE");
        }
        if (getIntent().hasExtra("EXTRA_JOB_DATA")) {
            extraJobInfo(getIntent().getStringExtra("EXTRA_JOB_DATA"));
        } else {
            if (findViewById(R.id.sub_margin_view) != null) {
                findViewById(R.id.sub_margin_view).setVisibility(View.GONE);
            }
        }
        if (getIntent().hasExtra("pod.photo.mandatory.when.driver.signed")) {
            isPODPhotoMandatoryWhenDriverSigned = Boolean.parseBoolean(getIntent().getStringExtra("pod.photo.mandatory.when.driver.signed"));
        }
        if (getIntent().hasExtra("should.show.held.ui")) {
            shouldShowHeldUI = Boolean.parseBoolean(getIntent().getStringExtra("should.show.held.ui"));
        }
        if (getIntent().hasExtra("is.chep.pallet.only")) {
            isChepPalletOnly = Boolean.parseBoolean(getIntent().getStringExtra("is.chep.pallet.only"));
        }
        if (getIntent().hasExtra("use.blank.unchecked.icon")) {
            useBlankUnCheckedIcon = Boolean.parseBoolean(getIntent().getStringExtra("use.blank.unchecked.icon"));
        }

        // Also used as the query argument for attachment counts below.
        String jobId = getIntent().getStringExtra("job.id");

        //retrieve data from objects
        getAllJobData(jobId);

        // Runs after getAllJobData because it reads selectedJob and jobItems. It also assigns
        // jobItemsContainer, infoContainer and infoTxt, which the lines below use.
        if (mode != -1) {
            createUI(mode, itemTemplate);
        } else {
            Timber.e("No display mode received from lua intent");
        }

        // When true, the whole item list, including its checkboxes and quantity buttons, stops
        // reacting to touches.
        if (getIntent().hasExtra("sign.captured.lock.items")) {
            boolean isLockMenusItem = Boolean.parseBoolean(getIntent().getStringExtra("sign.captured.lock.items"));
            if (isLockMenusItem) {
                disableTouchEvents(jobItemsContainer);
            }
        }

        // A STARTED job loads the proof-of-delivery state that decides button styles and whether
        // the finish button may proceed.
        if (selectedJob.getStatus() == Job.Status.STARTED) {

            //Signature and Photo

            Dao<JobAttachment> attachmentDao = SmartJobsDao.find(JobAttachment.class);
            // capturedPODPhotos is the number of PHOTO attachments. A signature counts as captured
            // when at least one POD attachment exists.
            capturedPODPhotos = attachmentDao.count("jobId = ? AND type='PHOTO'", jobId);
            signatureCaptured = (attachmentDao.count("jobId = ? AND type='POD'", jobId) > 0);

            if (signatureCaptured) {
                // Only the first POD attachment is checked; its notes must equal "DRIVER" exactly
                // for driverSigned to be set.
                List<JobAttachment> attachments = attachmentDao.get("jobId = ? AND type = 'POD'", String.valueOf(selectedJob.getId()));
                if (attachments.size() > 0) {
                    if (attachments.get(0).getNotes().equals("DRIVER")) {
                        driverSigned = true;
                    }
                }
            }

            // Delivery and pickup jobs read different setting keys. Other job types keep the
            // defaults false and 0, so they carry no signature or photo requirement.
            if (selectedJob.getType() == Job.Type.DELIVERY) {
                isPODSignRequired = sjSettingsProvider.getBoolean("sign.required", "SMARTJOBS");
                minPODPhotos = sjSettingsProvider.getInt("pod.photo.min", "SMARTJOBS");
            } else if (selectedJob.getType() == Job.Type.PICKUP) {
                isPODSignRequired = sjSettingsProvider.getBoolean("sign.required.pickup", "SMARTJOBS");
                minPODPhotos = sjSettingsProvider.getInt("pod.photo.min.pickup", "SMARTJOBS");
            }

            //if the driver signed and the 'photo taking is mandatory when driver signed' setting is set then we need to enforce it
            if (isPODPhotoMandatoryWhenDriverSigned && driverSigned) {
                // For example, a photo minimum of 0 with a driver signature becomes 1, while a
                // setting of 3 stays 3.
                if (minPODPhotos <= 0) minPODPhotos = 1;
            }

            // Registers observers that update the flags and restyle the buttons when these
            // settings change.
            observeSignatureAndPhotoConfigs();
        } else if (selectedJob.getStatus() == Job.Status.HELD && shouldShowHeldUI) {
            // Shows the held-job panel; its continue button finishes with 2024 through onClick.
            infoContainer.setVisibility(View.VISIBLE);
            findViewById(R.id.held_continue_button).setOnClickListener(this);

            // Falls back to the CurrentRunsheet workflow state when no runsheet.id extra was
            // passed.
            String runsheetId = getIntent().getStringExtra("runsheet.id");
            if (runsheetId == null) {
                List<WorkflowState> states = SmartJobsDao.find(WorkflowState.class).get("key = ?", "CurrentRunsheet");
                if (states != null && states.size() > 0) {
                    runsheetId = states.get(0).getValue();
                }
            }
            if (runsheetId != null) {
                Dao<Runsheet> runsheetDAO = SmartJobsDao.find(Runsheet.class);
                currentRunsheet = runsheetDAO.findById(runsheetId);

                // Putting the constant first means a null trip type simply skips the line-haul
                // message.
                if ("LineHaul".equals(currentRunsheet.getTripType())) {
                    infoTxt.setText(getString(R.string.held_job_line_haul_message, selectedJob.getExternalId()));
                }
            }

        }

        // Buttons are built last because createButtons reads the proof-of-delivery fields set just
        // above to choose their styles.
        if (!btnsJSONstr.isEmpty()) {
            manualTranslationHack(btnsJSONstr);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on every resume, so any RUNSHEET_TEXT extra is always replaced by
        // the string resource.
        runsheetText = getString(R.string.runsheet);
    }

    @Override
    protected void onPause() {
        // Runs on every pause, including when the activity finishes, so the shown items'
        // quantities are saved even without a button press. Ignored items are not written.
        Dao<JobItem> itemDAO = SmartJobsDao.find(JobItem.class);
        //update jobItems quantity on the database
        for (JobItem jobItem : jobItems) {
            itemDAO.update(jobItem, "id = ?", String.valueOf(jobItem.getId()));
        }

        // Each pallet row writes the same two workflow keys, so with several rows the last row's
        // values remain. Blank inputs are saved as "0".
        if (isChepPalletOnly) {
            for (Integer aRow : palletRowIndex) {
                LinearLayout palletRow = (LinearLayout) palletContainer.getChildAt(aRow);
                EditText qtyPicked = palletRow.findViewById(R.id.input_qty_picked);
                EditText qtyDeliv = palletRow.findViewById(R.id.input_qty_deliv);

                String input_qty_picked_text = qtyPicked.getText().toString().isEmpty() ? "0" : qtyPicked.getText().toString();
                String input_qty_deliv_text = qtyDeliv.getText().toString().isEmpty() ? "0" : qtyDeliv.getText().toString();

                Dao<WorkflowState> workflowStateDAO = SmartJobsDao.find(WorkflowState.class);
                WorkflowState wfs = new WorkflowState();
                wfs.setKey("CurrentPalletsPicked");
                wfs.setValue(input_qty_picked_text);
                workflowStateDAO.update(wfs, "key = ?", "CurrentPalletsPicked");
                WorkflowState wfs2 = new WorkflowState();
                wfs2.setKey("CurrentPalletsLeft");
                wfs2.setValue(input_qty_deliv_text);
                workflowStateDAO.update(wfs2, "key = ?", "CurrentPalletsLeft");
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(workflowActionReceiver);
    }

    @Override
    public void onClick(View view) {
        // The job details and notes containers only get this listener when their text was cut off,
        // so these dialogs show the full text.
        switch (view.getId()) {
            case R.id.notes_container:
                showMsg(getString(R.string.special_notes), notesTxt.getText().toString(), null, false, 0);
                break;
            case R.id.job_details_container:
                showMsg(getString(R.string.job_details), jobDetailsTxt.getText().toString(), null, false, 0);
                break;
            case R.id.extra_details_container:
                showMsg(extraDataContainerTitle, extraDataContainerTxt.getText().toString(), null, false, 0);
                break;
            case R.id.held_continue_button:
                finishWithResult(2024, null);
                break;
        }
    }

    /**
     * Binds the views, fills the title, summary, notes and item list, and adds layout listeners
     * that show expand icons for truncated text. Pallet rows are added for modes 4 and 5.
     */
    private void createUI(int displayMode, String itemTemplate) {
        Timber.i("Creating UI with mode: %s, itemtemplate: %s", displayMode, itemTemplate);
        TextView titleTxt = findViewById(R.id.title_txt);
        jobItemsContainer = findViewById(R.id.job_items_container);
        jobDetailsContainer = findViewById(R.id.job_details_container);
        infoContainer = findViewById(R.id.info_container);
        jobDetailsTxt = findViewById(R.id.job_details);
        notesContainer = findViewById(R.id.notes_container);
        TextView noJobItemsTxt = findViewById(R.id.no_job_items_txt);
        infoTxt = findViewById(R.id.info_message);
        RecyclerView jobItemRecyclerView = jobItemsContainer.findViewById(R.id.job_item_recycler_view);
        titleTxt.setText(this.title);
        notesTxt = findViewById(R.id.notes);
        jobDetailsTxt.setText(formatSummary(selectedJob).toString().trim());
        // The item list heading reads pickup items for PICKUP jobs and delivery items for every
        // other type.
        jobItemsContainer.setContainerTitleText(getString(selectedJob.getType().equals(Job.Type.PICKUP) ? R.string.pickup_items : R.string.delivery_items));
        // With empty notes the notes container keeps its layout visibility and only the spacer
        // view is hidden.
        if (!getJobNotes().isEmpty()) {
            notesContainer.setVisibility(View.VISIBLE);
            notesTxt.setText(getJobNotes());
        } else {
            if (findViewById(R.id.sub_margin_view) != null) {
                findViewById(R.id.sub_margin_view).setVisibility(View.GONE);
            }
        }

        // Mode 1 lists items without the JobListItemDecorator spacing.
        if (displayMode != 1) {
            jobItemRecyclerView.addItemDecoration(new JobListItemDecorator(this));
        }

        // The adapter is created only when items exist. Otherwise jobItemAdapter stays null, which
        // is why sortJobItems and itemScanned check it before notifying.
        if (jobItems.size() > 0) {
            jobItemAdapter = new JobItemAdapter();
            jobItemRecyclerView.setAdapter(jobItemAdapter);
        } else {
            noJobItemsTxt.setVisibility(View.VISIBLE);
        }

        ViewTreeObserver viewTreeObserver = jobDetailsTxt.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Lets the text fill as many whole lines as its laid-out height allows. For
                // example, a height of 130 with a line height of 24 gives 5 lines, because integer
                // division drops the partial line.
                int numberOfLines = jobDetailsTxt.getHeight() / jobDetailsTxt.getLineHeight();
                jobDetailsTxt.setMaxLines(numberOfLines);
                // Posted so the ellipsis check runs after the new line limit has been applied in a
                // later layout pass.
                jobDetailsTxt.post(() -> {
                    if (Utils.isEllipsized(jobDetailsTxt)) {
                        findViewById(R.id.job_details_expand_icon).setVisibility(View.VISIBLE);
                        jobDetailsContainer.setOnClickListener(ViewJobActivity.this);
                    }
                });
                // The listener removes itself, so the sizing runs only once, after the first
                // layout.
                jobDetailsTxt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        viewTreeObserver = notesTxt.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Same sizing as the job details: whole lines only, then the expand icon and click
                // listener only when the notes were cut off.
                int numberOfLines = notesTxt.getHeight() / notesTxt.getLineHeight();
                notesTxt.setMaxLines(numberOfLines);
                notesTxt.post(() -> {
                    if (Utils.isEllipsized(notesTxt)) {
                        findViewById(R.id.notes_expand_icon).setVisibility(View.VISIBLE);
                        notesContainer.setOnClickListener(ViewJobActivity.this);
                    }
                });
                notesTxt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        if (isPalletEnabled()) {
            createPalletsUI();
        }

    }

    /**
     * Inflates a wrapper layout, keeps its inner container in the palletContainer field, and adds
     * one input row per entry of the PALLET_TYPES JSON array.
     */
    private void createPalletsUI() {
        // This local shadows the field: the local is the titled outer container, and the field
        // becomes the inner list that holds the rows.
        CustomViewContainer palletContainer = findViewById(R.id.extra_items_container);
        if (getIntent().hasExtra("PALLET_HEADER"))
            palletContainer.setContainerTitleText(getIntent().getStringExtra("PALLET_HEADER")); //Extra items
        else
            palletContainer.setContainerTitleText(getString(R.string.pallets)); //Extra items

        LinearLayout palletContainerContent =
                (LinearLayout) getLayoutInflater().inflate(
                        R.layout.pallet_input_layout, null);
        this.palletContainer = palletContainerContent.findViewById(R.id.pallet_input_container);
        palletContainer.addView(this.palletContainer);

        List<String> palletsList = new ArrayList<>();
        // Malformed JSON is only logged; the list stays empty and the container is still shown
        // with no rows.
        try {
            JSONArray pallets = new JSONArray(getIntent().getStringExtra("PALLET_TYPES"));
            for (int i = 0; i < pallets.length(); i++) {
                palletsList.add(pallets.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (String palletType : palletsList) {
            int rowNumber = createPalletRow(palletType, this.palletContainer);
            // Row indexes are recorded so onPause and the button handler can find each row's
            // inputs later.
            palletRowIndex.add(rowNumber);
        }
        palletContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Builds one pallet row with picked and delivered inputs, prefills them, wires the plus and
     * minus buttons, and returns the row's index in the container.
     */
    private int createPalletRow(String palletName, LinearLayout container) {
        LinearLayout base =
                (LinearLayout) getLayoutInflater().inflate(R.layout.pallet_input_item, container, false);
        TextView pallet_lbl = base.findViewById(R.id.pallet_lbl);
        EditText input_qty_picked = base.findViewById(R.id.input_qty_picked);
        EditText input_qty_del = base.findViewById(R.id.input_qty_deliv);
        Button btn_minus_qty_picked = base.findViewById(R.id.btn_minus_qty_picked);
        Button btn_plus_qty_picked = base.findViewById(R.id.btn_plus_qty_picked);
        Button btn_minus_qty_del = base.findViewById(R.id.btn_minus_qty_deliv);
        Button btn_plus_qty_del = base.findViewById(R.id.btn_plus_qty_deliv);
        // The upper-case name is both the label and the key looked up in palletListDataJSON.
        // Because the label is read back for PALLET_DATA, the keys keep the same form on output.
        pallet_lbl.setText(palletName.toUpperCase());
        // PalletListData takes precedence over the single counts. A type missing from it stays
        // blank, and the single counts are used only when both are non-null.
        if (palletListDataJSON != null) {
            if (palletListDataJSON.has(palletName.toUpperCase())) {
                try {
                    input_qty_picked.setText(palletListDataJSON.getJSONObject(palletName.toUpperCase()).getString("pickedUp"));
                    input_qty_del.setText(palletListDataJSON.getJSONObject(palletName.toUpperCase()).getString("delivered"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (this.palletsPickedUp != null && this.palletsDelivered != null) {
                input_qty_picked.setText(this.palletsPickedUp);
                input_qty_del.setText(this.palletsDelivered);
            }
        }

        // Both inputs get an InputFilterMinMax with bounds 0 and Integer.MAX_VALUE.
        input_qty_picked.setFilters(new InputFilter[]{new InputFilterMinMax(0, Integer.MAX_VALUE)});
        input_qty_del.setFilters(new InputFilter[]{new InputFilterMinMax(0, Integer.MAX_VALUE)});

        // Blank text counts as 0. The increment stops at Integer.MAX_VALUE because one more would
        // wrap to a negative number.
        btn_plus_qty_picked.setOnClickListener(view -> {
            String input_qty_text = input_qty_picked.getText().toString().isEmpty() ? "0" : input_qty_picked.getText().toString();
            int newValue = Integer.valueOf(input_qty_text);
            if (newValue != Integer.MAX_VALUE) newValue++;

            input_qty_picked.setText(String.valueOf(newValue));
            // Moves the cursor to the end after the text is replaced.
            input_qty_picked.setSelection(input_qty_picked.length());
        });

        // The decrement stops at 0, so pressing minus on 0 or on blank text changes nothing.
        btn_minus_qty_picked.setOnClickListener(view -> {
            String input_qty_text = input_qty_picked.getText().toString().isEmpty() ? "0" : input_qty_picked.getText().toString();
            int newValue = Integer.valueOf(input_qty_text);
            if (newValue != 0) {
                newValue--;
                input_qty_picked.setText(String.valueOf(newValue));
                input_qty_picked.setSelection(input_qty_picked.length());
            }
        });

        btn_plus_qty_del.setOnClickListener(view -> {
            String input_qty_text = input_qty_del.getText().toString().isEmpty() ? "0" : input_qty_del.getText().toString();
            int newValue = Integer.valueOf(input_qty_text);
            if (newValue != Integer.MAX_VALUE) newValue++;

            input_qty_del.setText(String.valueOf(newValue));
            input_qty_del.setSelection(input_qty_del.length());
        });

        btn_minus_qty_del.setOnClickListener(view -> {
            String input_qty_text = input_qty_del.getText().toString().isEmpty() ? "0" : input_qty_del.getText().toString();
            int newValue = Integer.valueOf(input_qty_text);
            if (newValue != 0) {
                newValue--;
                input_qty_del.setText(String.valueOf(newValue));
                input_qty_del.setSelection(input_qty_del.length());
            }
        });

        container.addView(base);

        // The row was just appended, so its index equals the previous child count; the third row
        // added returns 2.
        LinearLayout parent = (LinearLayout) base.getParent(); //this will be the container
        return parent.indexOfChild(base);
    }

    /**
     * Replaces button labels with resource names so they can be translated.
     */
    private void manualTranslationHack(String json) {
        // Replacements work on the whole JSON text, keys and styles included, and replace every
        // occurrence of each label.
        if (json != null) {
            if (json.contains("Back")) {
                json = json.replace("Back", "back_btn");
            }
            if (json.contains("Notes")) {
                json = json.replace("Notes", "notes_btn");
            }
            if (json.contains("Signature")) {
                json = json.replace("Signature", "signature_btn");
            }
            if (json.contains("Arrive")) {
                json = json.replace("Arrive", "arrive_btn");
            }
            if (json.contains("Take Photo")) {
                json = json.replace("Take Photo", "take_photo_btn");
            }
            if (json.contains("Navigate To")) {
                json = json.replace("Navigate To", "navigate_to_btn");
            }
            if (json.contains("Finish Job")) {
                json = json.replace("Finish Job", "finish_job_btn");
            }
            // The longer label is checked first because the bare "Start" replacement would
            // otherwise turn it into "start_btn Unloading". Only one of the two replacements ever
            // runs.
            if (json.contains("Start Unloading")) {
                json = json.replace("Start Unloading", "start_unloading_btn");
            } else if (json.contains("Start")) {
                json = json.replace("Start", "start_btn");
            }
            if (json.contains("Home")) {
                json = json.replace("Home", "home");
            }
        }
        // The rewritten labels are resolved later through Utils.generateResourceIdFromString in
        // createButtons.
        createButtons(json);
    }

    /**
     * Each array element must be an object with resultCode as a numeric string, plus style,
     * alignment, label and visible. A missing key throws JSONException, which ends the loop but
     * keeps the buttons already added.
     */
    private void createButtons(String json) {

        try {
            JSONArray buttons = new JSONArray(json);
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.getJSONObject(i);
                int resultCode = Integer.parseInt(button.getString("resultCode"));
                String style = button.getString("style");

                // Conditionally change style if Signature and Photo capture are required
                if (selectedJob.getStatus() == Job.Status.STARTED) {
                    // For STARTED jobs, three result codes get a computed style that replaces the
                    // JSON style. Example with a signature required, none captured and a photo
                    // minimum of 1: 2047 is green, while 2023 and 2050 are blue. After signing,
                    // 2050 turns green; after the photo, 2023 turns green.
                    switch (resultCode) {
                        // Highlighted once all POD requirements are met
                        case 2023:
                            if ((!isPODSignRequired || signatureCaptured) && capturedPODPhotos >= minPODPhotos) {
                                style = "button.style.green";
                            } else {
                                style = "button.style.blue";
                            }
                            break;
                        // Signature
                        case 2047:
                            if (isPODSignRequired && !signatureCaptured) {
                                style = "button.style.green";
                            } else {
                                style = "button.style.blue";
                            }
                            break;
                        // Take photo
                        case 2050:
                            if ((!isPODSignRequired || signatureCaptured) && capturedPODPhotos < minPODPhotos) {
                                style = "button.style.green";
                            } else {
                                style = "button.style.blue";
                            }
                            break;
                    }
                }

                // The label from the JSON passes through Utils.generateResourceIdFromString before
                // display, and maxButtonsPerRow is passed with each button.
                Button btn = addBottomNavBtn(button.getString("alignment"),
                        Utils.generateResourceIdFromString(this, button.getString("label")),
                        style, button.getBoolean("visible"), null, maxButtonsPerRow);

                // Stores the button with its result code and chosen style so updateButtonStyle can
                // restyle it later.
                luaButtons.add(new LuaButton(resultCode, btn, style));

                // On a click, 2023 is blocked while the proof-of-delivery checks fail, and 2104
                // opens manual barcode entry without finishing. Every other code saves or packs
                // the item and pallet data, then finishes with its own code, or shows the POD
                // choice for 2093.
                btn.setOnClickListener(v -> {
                    if (resultCode == 2023 && !isPODValid()) {
                        return;
                    }

                    if (resultCode == 2104) {
                        showManualItemInputDialog();
                        return;
                    }

                    // With the flag set, items are saved here and job.items is left out of the
                    // intent. With a status given, the save happens only when it matches the job
                    // status ignoring case; for example, "started" matches STARTED.
                    if (shouldUpdateJobItems) {
                        if (intendedStatusForUpdate.isEmpty() || selectedJob.getStatus().toString().equalsIgnoreCase(intendedStatusForUpdate)) {
                            Dao<JobItem> itemDAO = SmartJobsDao.find(JobItem.class);
                            //update jobItems quantity on the database upon activity finish
                            for (JobItem jobItem : jobItems) {
                                itemDAO.update(jobItem, "id = ?", String.valueOf(jobItem.getId()));
                            }
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("job.id", String.valueOf(selectedJob.getId()));
                    intent.putExtra("EXTRA_DATA_1", extraData1);
                    intent.putExtra("EXTRA_DATA_2", extraData2);
                    if (!shouldUpdateJobItems) {
                        // Without the database write, the caller receives every item, shown and
                        // ignored, as JSON. The value is null when there are none.
                        intent.putExtra("job.items", getJobItemsJSONString());
                    }
                    if (isPalletEnabled()) {
                        // Only the first pallet row is read, because of the break. Its delivered
                        // input is reported as both chep.pallets.left and chep.pallets.unloaded.
                        if (isChepPalletOnly) {
                            for (Integer aRow : palletRowIndex) {
                                LinearLayout palletRow = (LinearLayout) palletContainer.getChildAt(aRow);
                                EditText qtyPicked = palletRow.findViewById(R.id.input_qty_picked);
                                EditText qtyDeliv = palletRow.findViewById(R.id.input_qty_deliv);
                                String input_qty_picked_text = qtyPicked.getText().toString().isEmpty() ? "0" : qtyPicked.getText().toString();
                                String input_qty_deliv_text = qtyDeliv.getText().toString().isEmpty() ? "0" : qtyDeliv.getText().toString();
                                intent.putExtra("chep.pallets.picked", input_qty_picked_text);
                                intent.putExtra("chep.pallets.left", input_qty_deliv_text);
                                intent.putExtra("chep.pallets.unloaded", input_qty_deliv_text);
                                break;
                            }
                        } else {
                            // Builds one entry per row keyed by the row label, for example
                            // {"A":{"pickedUp":"3","delivered":"0"}}. This is the same shape
                            // createPalletRow reads from palletListDataJSON. Blank inputs become
                            // "0".
                            JSONObject palletData = new JSONObject();
                            for (Integer aRow : palletRowIndex) {
                                LinearLayout palletRow = (LinearLayout) palletContainer.getChildAt(aRow);
                                TextView pallet_type = palletRow.findViewById(R.id.pallet_lbl);
                                EditText qtyPicked = palletRow.findViewById(R.id.input_qty_picked);
                                EditText qtyDeliv = palletRow.findViewById(R.id.input_qty_deliv);

                                String pallet_type_text = pallet_type.getText().toString();
                                String input_qty_picked_text = qtyPicked.getText().toString().isEmpty() ? "0" : qtyPicked.getText().toString();
                                String input_qty_deliv_text = qtyDeliv.getText().toString().isEmpty() ? "0" : qtyDeliv.getText().toString();

                                try {
                                    JSONObject pallets = new JSONObject();
                                    pallets.put("pickedUp", input_qty_picked_text);
                                    pallets.put("delivered", input_qty_deliv_text);
                                    palletData.put(pallet_type_text, pallets);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            intent.putExtra("PALLET_DATA", palletData.toString());
                        }
                    }

                    // 2093 does not finish immediately; the dialog lets the driver choose
                    // signature or photo.
                    if (resultCode == 2093) {
                        showPODSelectionDialog(intent);
                    } else {
                        finishWithResult(resultCode, intent);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // display modes 4 and 5 show the pallet inputs
    private boolean isPalletEnabled() {
        return (mode == 4 || mode == 5);
    }

    /**
     * Repeats the style rules from createButtons, so a change to one needs the same change in the
     * other. Any other result code gets its stored style applied again.
     */
    private void updateButtonStyle() {
        for (LuaButton button : luaButtons) {
            String style = button.getStyle();
            int resultCode = button.getResultCode();
            switch (resultCode) {
                // Highlighted once all POD requirements are met
                case 2023:
                    if ((!isPODSignRequired || signatureCaptured) && capturedPODPhotos >= minPODPhotos) {
                        style = "button.style.green";
                    } else {
                        style = "button.style.blue";
                    }
                    break;
                // Signature
                case 2047:
                    if (isPODSignRequired && !signatureCaptured) {
                        style = "button.style.green";
                    } else {
                        style = "button.style.blue";
                    }
                    break;
                // Take photo
                case 2050:
                    if ((!isPODSignRequired || signatureCaptured) && capturedPODPhotos < minPODPhotos) {
                        style = "button.style.green";
                    } else {
                        style = "button.style.blue";
                    }
                    break;
            }

            setBottomNavBtnStyle(button.getButton(), style);
        }
    }

    /**
     * A count field takes an Integer. A weight field takes a Double, and an Integer is widened
     * first, so 5 is stored as 5.0. Any other field kind leaves the item unchanged.
     */
    private void setUnloadedQty(JobItem jobItem, Object o) {
        switch (unloadedQty) {
            case jobItemUnloadedQty:
                jobItem.setUnloadedQuantity((Integer) o);
                break;
            case jobItemUnloadedWeight:
                jobItem.setUnloadedWeight((Double) (o instanceof Integer ? Double.valueOf(((Integer) o).doubleValue()) : o));
                break;
        }
    }

    /**
     * Integers such as 0 are widened for the loaded weight. Any other listed field kind leaves the
     * item unchanged.
     */
    private void setLoadedQty(JobItem jobItem, Object o) {
        switch (loadedQty) {
            case jobItemLoadedQty:
            // Mapping the loaded role to the original quantity still writes the loaded quantity,
            // so the original value is never changed.
            case jobItemOriginalQty:
                jobItem.setLoadedQuantity((Integer) o);
                break;
            case jobItemLoadedWeight:
                jobItem.setLoadedWeight((Double) (o instanceof Integer ? Double.valueOf(((Integer) o).doubleValue()) : o));
                break;
        }
    }

    /**
     * Returns a boxed Integer or Double depending on the configured field, and null for a field
     * kind not listed. itemWeight reads the attached Item, so setItem must already have run.
     */
    private Object getOriginalQty(JobItem jobItem) {
        Object obj = null;
        switch (originalQty) {
            case jobItemOriginalQty:
                obj = jobItem.getOriginalQuantity();
                break;
            case jobItemLoadedQty:
                obj = jobItem.getLoadedQuantity();
                break;
            case jobItemLoadedWeight:
                obj = jobItem.getLoadedWeight();
                break;
            case itemWeight:
                obj = jobItem.getItem().getWeight();
                break;
            case jobItemUnloadedQty:
                obj = jobItem.getUnloadedQuantity();
                break;
            case jobItemUnloadedWeight:
                obj = jobItem.getUnloadedWeight();
                break;
        }
        return obj;
    }

    /**
     * The same field lookup as getOriginalQty, driven by the loaded-quantity role.
     */
    private Object getLoadedQty(JobItem jobItem) {
        Object obj = null;
        switch (loadedQty) {
            case jobItemOriginalQty:
                obj = jobItem.getOriginalQuantity();
                break;
            case jobItemLoadedQty:
                obj = jobItem.getLoadedQuantity();
                break;
            case jobItemLoadedWeight:
                obj = jobItem.getLoadedWeight();
                break;
            case itemWeight:
                obj = jobItem.getItem().getWeight();
                break;
            case jobItemUnloadedQty:
                obj = jobItem.getUnloadedQuantity();
                break;
            case jobItemUnloadedWeight:
                obj = jobItem.getUnloadedWeight();
                break;
        }
        return obj;
    }

    /**
     * The same field lookup, driven by the unloaded-quantity role.
     */
    private Object getUnLoadedQty(JobItem jobItem) {
        Object obj = null;
        switch (unloadedQty) {
            case jobItemOriginalQty:
                obj = jobItem.getOriginalQuantity();
                break;
            case jobItemLoadedQty:
                obj = jobItem.getLoadedQuantity();
                break;
            case jobItemLoadedWeight:
                obj = jobItem.getLoadedWeight();
                break;
            case itemWeight:
                obj = jobItem.getItem().getWeight();
                break;
            case jobItemUnloadedQty:
                obj = jobItem.getUnloadedQuantity();
                break;
            case jobItemUnloadedWeight:
                obj = jobItem.getUnloadedWeight();
                break;
        }
        return obj;
    }

    /**
     * Loads the job and its items, splits them into shown and ignored lists, sorts the shown ones,
     * and reads the workflow states and attributes that later steps use.
     */
    private void getAllJobData(String jobId) {

        Dao<JobItem> jobItemDao = SmartJobsDao.find(JobItem.class);
        Dao<Item> itemDao = SmartJobsDao.find(Item.class);

        // The item query runs before the null check, but the split, the sort and the job lookup
        // happen only for a non-null id.
        List<JobItem> dbJobItems = jobItemDao.get("jobId = ?", jobId);
        if (jobId != null) {
            Dao<Job> jobDAO = SmartJobsDao.find(Job.class);
            selectedJob = jobDAO.findById(jobId);
            for (JobItem jobItem : dbJobItems) {
                Item item = itemDao.findById(String.valueOf(jobItem.getItemId()));
                // The comparison is against ignoreItemType, so with no extra nothing matches and
                // every item is shown.
                if (item.getType().equals(ignoreItemType)) {
                    ignoreJobItems.add(jobItem);
                } else {
                    jobItems.add(jobItem);
                }
                // The Item is attached to every job item, ignored ones included. The sort, the
                // templates and the JSON ordering all read it.
                jobItem.setItem(item);
            }
            sortJobItems();
        }

        Dao<WorkflowState> workflowStateDAO = SmartJobsDao.find(WorkflowState.class);
        // For each workflow key only the first matching row is used, and a missing key leaves the
        // field unchanged.
        List<WorkflowState> states = workflowStateDAO.get("key = ?", "ExtraData1");
        if (states != null && states.size() > 0) {
            extraData1 = states.get(0).getValue();
        }

        states = workflowStateDAO.get("key = ?", "ExtraData2");
        if (states != null && states.size() > 0) {
            extraData2 = states.get(0).getValue();
        }

        states = workflowStateDAO.get("key = ?", "CurrentPalletsLeft");
        if (states != null && states.size() > 0) {
            this.palletsDelivered = states.get(0).getValue();
        }

        states = workflowStateDAO.get("key = ?", "CurrentPalletsPicked");
        if (states != null && states.size() > 0) {
            this.palletsPickedUp = states.get(0).getValue();
        }

        states = workflowStateDAO.get("key = ?", "PalletListData");
        if (states != null && states.size() > 0) {
            try {
                // A null or empty value leaves palletListDataJSON null, so createPalletRow falls
                // back to the single pallet counts.
                if (states.get(0).getValue() != null && !states.get(0).getValue().isEmpty())
                    this.palletListDataJSON = new JSONObject(states.get(0).getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Dao<JobAttribute> jobAttributeDAO = SmartJobsDao.find(JobAttribute.class);
        // Only the first attribute whose key is TankNumber is kept. Its value is passed to every
        // item template.
        List<JobAttribute> attributes = jobAttributeDAO.get("jobId = ?", String.valueOf(selectedJob.getId()));
        if (attributes != null && attributes.size() > 0) {
            for (JobAttribute a : attributes) {
                if (a.getKey() != null && a.getKey().equals("TankNumber")) {
                    tankNumber = a.getValue();
                    break;
                }
            }
        }
    }

    /**
     * Puts items without a quantity first and items with one last, ordering each group by item id
     * ignoring case.
     */
    private void sortJobItems() {
        if (selectedJob == null) return;

        Collections.sort(jobItems, (jobItem1, jobItem2) -> {
            Object result = null;
            // An item without an item id compares equal to everything, so its place depends on the
            // stability of Collections.sort.
            if (jobItem1.getItem().getItemId() == null || jobItem2.getItem().getItemId() == null)
                return 0;
            if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                result = getLoadedQty(jobItem1);
            } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                result = getUnLoadedQty(jobItem1);
            }
            boolean a = false;
            if (result instanceof Integer) {
                a = (Integer) result != 0;
            } else if (result instanceof Double) {
                a = (Double) result != 0.0;
            }
            Object result2 = null;
            if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                result2 = getLoadedQty(jobItem2);
            } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                result2 = getUnLoadedQty(jobItem2);
            }
            boolean b = false;
            if (result2 instanceof Integer) {
                b = (Integer) result2 != 0;
            } else if (result2 instanceof Double) {
                b = (Double) result2 != 0;
            }
            // Boolean.compare(false, true) is -1, so unpicked items come first. Within a group,
            // "ab1" sorts before "AB2" because case is ignored.
            int c = Boolean.compare(a, b);
            if (c != 0) return c;
            return jobItem1.getItem().getItemId().compareToIgnoreCase(jobItem2.getItem().getItemId());
        });

        // When called from getAllJobData the adapter does not exist yet, so nothing is notified.
        if (jobItemAdapter != null) {
            jobItemAdapter.notifyDataSetChanged();
        }
    }

    private CharSequence formatSummary(Job job) {
        // All formatting is left to Utils.formatFullJob with the configured template, date format
        // and region.
        return Utils.formatFullJob(this.jobDisplayTemplate, job, this.dateFormat, region);
    }

    /**
     * Returns false and shows a message when the signature or photo requirement is unmet. Example:
     * minimum 2 with 1 photo gives the at-least photo message with the number 2.
     */
    private boolean isPODValid() {
        String errorMsgTitle = "";
        String errorMsg = "";

        if (isPODSignRequired) {
            if (!signatureCaptured) {
                errorMsgTitle = getString(R.string.no_signature_title);
                errorMsg = getString(R.string.no_signature_message);
            } else if (driverSigned) {
                if (capturedPODPhotos < minPODPhotos) {
                    errorMsgTitle = getString(R.string.no_photo_title);
                    errorMsg = getString(R.string.no_photo_message);
                }
            }
        }

        // Runs last, so a photo shortfall replaces any earlier signature or photo message. It
        // applies even when no signature is required.
        if (minPODPhotos > 0 && capturedPODPhotos < minPODPhotos) {
            errorMsgTitle = getString(R.string.no_photo_title);
            errorMsg = getString(R.string.at_least_1_photo_error_message, minPODPhotos);
        }

        // Any message blocks the press; an empty message means every check passed.
        if (!errorMsg.isEmpty()) {
            showMsg(errorMsgTitle, errorMsg, null, false, 0);
            return false;
        }

        return true;
    }

    private String getJobNotes() {
        // Instructions, when present, are placed before the notes with a blank line between them.
        // For example, instructions "Gate 4" and notes "Fragile" become "Gate 4", an empty line,
        // then "Fragile".
        String notes = selectedJob.getNotes();

        if (selectedJob.getInstructions() != null && selectedJob.getInstructions().length() > 0) {
            notes = selectedJob.getInstructions() + "\n\n" + notes;
        }

        return notes;
    }

    /**
     * An Integer is shown as it is, a Double through the decimal format with decimalPlaces digits,
     * and anything else, null included, as an empty string.
     */
    private String getDecimalQtyIfRequired(Object object) {
        String qtyToBeDisplayed = "";
        if (object instanceof Integer)
            qtyToBeDisplayed = String.valueOf(object);
        else if (object instanceof Double)
            qtyToBeDisplayed = Utils.getDecimalFormat(decimalPlaces).format(object);

        return qtyToBeDisplayed;
    }

    /**
     * Returns null when there are no items at all or when Jackson fails to serialise them. Items
     * without an item id compare equal in this ordering.
     */
    private String getJobItemsJSONString() {
        try {
            // The shown items and the ignored ones, sorted only by item id. The adapter's list
            // stays as it is, so a second press sends the same items again.
            List<JobItem> allJobItems = new ArrayList<>(jobItems);
            allJobItems.addAll(ignoreJobItems);
            Collections.sort(allJobItems, (o1, o2) -> {
                if (o1.getItem().getItemId() == null || o2.getItem().getItemId() == null)
                    return 0;

                return o1.getItem().getItemId().compareToIgnoreCase(o2.getItem().getItemId());
            });
            ObjectMapper mapper = new ObjectMapper();
            if (allJobItems.size() > 0) {
                return mapper.writeValueAsString(allJobItems);
            }
        } catch (JsonProcessingException e) {
            Timber.e("Error creating job items json string: %s ", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Recursively gives every view in the tree a touch listener that consumes all events.
     */
    public void disableTouchEvents(View elem) {
        elem.setOnTouchListener((v, event) -> true);
        if (elem instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) elem;
            for (int i = 0; i < vg.getChildCount(); i++)
                disableTouchEvents(vg.getChildAt(i));
        }
        // A RecyclerView also gets an item touch listener that intercepts every event, so its
        // rows, including those bound later, get no touches.
        if (elem instanceof RecyclerView) {
            ((RecyclerView) elem).addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    return true;
                }
            });
        }
    }

    /**
     * Shows the HTML extra in the extra details container under extraDataContainerTitle. Its click
     * handler in onClick shows the same text in a dialog.
     */
    public void extraJobInfo(String htmlData) {
        CustomViewContainer extraDataContainer = findViewById(R.id.extra_details_container);
        extraDataContainerTxt = findViewById(R.id.extra_data_txt);
        extraDataContainerTxt.setText(Html.fromHtml(htmlData));
        extraDataContainer.setContainerTitleText(extraDataContainerTitle);
        extraDataContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Observes the two settings that match the job type, with this activity as owner. Each
     * non-null value updates its flag and restyles the buttons; a value that fails to parse is
     * only logged.
     */
    private void observeSignatureAndPhotoConfigs() {

        if (selectedJob.getType() == Job.Type.DELIVERY) {
            sjSettingsProvider.observeConfig("sign.required", "SMARTJOBS")
                    .observe(this, config -> {
                        try {
                            if (config.getValue() != null) {
                                isPODSignRequired = Boolean.parseBoolean(config.getValue());
                                updateButtonStyle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

            sjSettingsProvider.observeConfig("pod.photo.min", "SMARTJOBS").observe(this, config -> {
                try {
                    if (config.getValue() != null) {
                        minPODPhotos = Integer.parseInt(config.getValue());
                        updateButtonStyle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else if (selectedJob.getType() == Job.Type.PICKUP) {
            sjSettingsProvider.observeConfig("sign.required.pickup", "SMARTJOBS")
                    .observe(this, config -> {
                        try {
                            if (config.getValue() != null) {
                                isPODSignRequired = Boolean.parseBoolean(config.getValue());
                                updateButtonStyle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

            sjSettingsProvider.observeConfig("pod.photo.min.pickup", "SMARTJOBS").observe(this, config -> {
                try {
                    if (config.getValue() != null) {
                        minPODPhotos = Integer.parseInt(config.getValue());
                        updateButtonStyle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    protected void onBarcodeScanned(@NonNull String str) {
        // Scans always report unknown barcodes through the warning message.
        itemScanned(str, true);
    }

    /**
     * Finds the first shown item whose item id or database id, as text, equals the barcode. It
     * toggles that item's quantity, then moves the item in the list. Nothing happens unless
     * scanning was enabled by intent extra.
     */
    private void itemScanned(String barcode, boolean showWrongItemIfNotFound) {
        if (!isScanSupported) return;

        JobItem jiFound = null;
        for (JobItem jobItem : jobItems) {
            if (String.valueOf(jobItem.getItem().getItemId()).equals(barcode) ||
                    String.valueOf(jobItem.getItem().getId()).equals(barcode)) {

                if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                    // Pickup toggle: a loaded quantity of 0 becomes the original quantity,
                    // anything else becomes 0.
                    setLoadedQty(jobItem, (jobItem.getLoadedQuantity() == 0) ? getOriginalQty(jobItem) : 0);
                } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                    // Delivery toggle: an item with an unloaded quantity is reset to 0. Otherwise
                    // it gets the loaded quantity, or the original quantity when the loaded one is
                    // 0.
                    Object objectToBeSet = ((int) getLoadedQty(jobItem) == 0) ? getOriginalQty(jobItem) : getLoadedQty(jobItem);
                    setUnloadedQty(jobItem, (jobItem.getUnloadedQuantity() != 0) ? 0 : objectToBeSet);
                } else {
                    // For other job types a match is skipped and the search goes on.
                    continue;
                }
                jiFound = jobItem;
                break;
            }
        }

        if (jiFound != null) {
            Object qty = 0;
            if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                qty = getLoadedQty(jiFound);
            } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                qty = getUnLoadedQty(jiFound);
            }
            boolean hasQty = false;
            if (qty instanceof Integer) {
                hasQty = (Integer) qty != 0;
            } else if (qty instanceof Double) {
                hasQty = (Double) qty != 0.0;
            }
            // items with a quantity go to the bottom, the rest to the top
            jobItems.remove(jiFound);
            if (hasQty) {
                jobItems.add(jiFound);
            } else {
                jobItems.add(0, jiFound);
            }
            if (jobItemAdapter != null) {
                jobItemAdapter.notifyDataSetChanged();
            }
        } else if (showWrongItemIfNotFound) {
            // Also reached for a matching item on a job that is neither pickup nor delivery.
            showErrorMsg("Warning", "The item " + barcode + " is not part of this Job!");
        }
    }

    /* Show manual input of barcodes dialog*/
    private void showManualItemInputDialog() {
        // The OK action hides the keyboard, then passes the typed text to itemScanned. Blank or
        // whitespace-only input shows an error dialog instead.
        View barcodeInputView = getLayoutInflater().inflate(R.layout.barcode_manual_input_dialog, null);

        CustomInputText barcodeInputTxt = barcodeInputView.findViewById(R.id.barcodeInputTxt);

        TNDialogKt.showCustomViewDialog(
                this,
                getString(R.string.manual_barcode_title),
                barcodeInputView,
                getString(R.string.ok),
                getString(R.string.cancel),
                () -> {
                    CommonUtils.hideKeyboard(this, barcodeInputTxt);
                    if (barcodeInputTxt.getText() != null && barcodeInputTxt.getText().trim().length() > 0) {
                        itemScanned(barcodeInputTxt.getText(), true);
                    } else {
                        showErrorDialog();
                    }
                }
        );
    }

    private void showPODSelectionDialog(Intent intent) {
        // The signature choice finishes with 2047 and the prepared intent; the photo choice
        // finishes with 2050 through the overload without an intent. Cancel and dismiss do
        // nothing, so the screen stays open.
        TNDialogKt.showChoiceDialog(this,
                getString(R.string.pod),
                new String[]{getString(R.string.btn_signature), getString(R.string.btn_photo)},
                new Runnable[]{
                        () -> finishWithResult(2047, intent),
                        () -> finishWithResult(2050)
                },
                getString(R.string.cancel),
                () -> {
                },
                () -> {
                },
                -1,
                getString(R.string.pod_message),
                true);
    }

    private void showErrorDialog() {
        TNDialogKt.showMsgDialog(this, getString(R.string.error), getString(R.string.manual_barcode_blank_error_msg), getString(R.string.ok));
    }

    /**
     * Binds jobItems directly, so any change to that list must be followed by a notify call.
     */
    private class JobItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type is the layout resource id returned by getItemViewType, so it can be
            // inflated directly.
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new JobItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((JobItemViewHolder) holder).bindData(jobItems.get(position));
        }

        @Override
        public int getItemCount() {
            return jobItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.job_item_list_item;
        }

        /**
         * Holds one row's views. It also acts as click listener for the mode 6 temperature and
         * quantity buttons.
         */
        private class JobItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView itemDetailsTextView;
            private final LinearLayout checkboxItemContainer;
            private final CheckBox itemsCheckBox;
            private final LinearLayout qtyInputContainer;
            private final EditText qtyEditText;
            private final Button qtyPlusBtn;
            private final Button qtyMinusBtn;
            private final LinearLayout tempQuantityContainer;
            private final Button tempBtn;
            private final Button quantityBtn;
            private final ImageView arrowIcon;
            private final TextView itemSubDetailsTextView;
            /**
             * The watcher currently attached to qtyEditText, kept so it can be removed when the
             * holder is rebound to another item.
             */
            private TextWatcher textWatcher;

            private JobItemViewHolder(View itemView) {
                super(itemView);
                itemDetailsTextView = itemView.findViewById(R.id.job_item_lbl);
                checkboxItemContainer = itemView.findViewById(R.id.checkbox_item_container);
                itemsCheckBox = itemView.findViewById(R.id.job_item_checkbox);
                qtyInputContainer = itemView.findViewById(R.id.qty_input_container);
                qtyEditText = itemView.findViewById(R.id.input_qty);
                qtyPlusBtn = itemView.findViewById(R.id.btn_plus_qty);
                qtyMinusBtn = itemView.findViewById(R.id.btn_minus_qty);
                tempQuantityContainer = itemView.findViewById(R.id.temp_quantity_container);
                tempBtn = itemView.findViewById(R.id.btn_temp);
                quantityBtn = itemView.findViewById(R.id.btn_quantity);
                arrowIcon = itemView.findViewById(R.id.icon_arrow);
                itemSubDetailsTextView = itemView.findViewById(R.id.job_item_sub_lbl);
                // Swaps the checkbox background when the use.blank.unchecked.icon flag was set.
                if (useBlankUnCheckedIcon) {
                    itemsCheckBox.setBackgroundResource(R.drawable.checkbox_selector_2);
                }
            }

            /**
             * Fills one row for a job item: translated type and description, formatted labels,
             * then the checkbox, quantity or mode 6 controls.
             */
            private void bindData(JobItem jobItem) {
                Item item = jobItem.getItem();
                boolean hasQuantity = false;
                boolean hasTemp = false;
                // Holders are reused for other items, so the old watcher must come off before new
                // text is set. Otherwise that text would be written into the previous item.
                if (textWatcher != null) {
                    qtyEditText.removeTextChangedListener(textWatcher);
                }

                // The four flags are only passed to the item formatter. Jobs that are neither
                // pickup nor delivery get all of them false.
                if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                    hasQuantity = jobItem.getLoadedQuantity() > 0;
                    hasTemp = jobItem.getLoadedTemperature() > 0;
                } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                    hasQuantity = jobItem.getUnloadedQuantity() > 0;
                    hasTemp = jobItem.getUnloadedTemperature() > 0;
                }

                boolean hasQuantityAndTemp = hasQuantity && hasTemp;
                boolean hasQuantityOrTemp = hasQuantity || hasTemp;

                // getIdentifier returns 0 when no string resource has that name. A found type is
                // replaced by its translation on the shared Item, so later binds look up the
                // translated text.
                int itemRESid = getResources().getIdentifier(jobItem.getItem().getType(), "string", getPackageName());
                int descriptionRESid = getResources().getIdentifier(item.getDescription(), "string", getPackageName());

                if (itemRESid != 0) {
                    item.setType(getResources().getString(itemRESid));
                }
                // With no matching resource, only descriptions containing the listed phrases are
                // swapped for fixed strings, with the longer phrases checked first.
                if (descriptionRESid == 0) {
                    if (item.getDescription().contains("job item description")) {
                        item.setDescription(getString(R.string.job_item_description));
                    } else if (item.getDescription().contains("job items description")) {
                        item.setDescription(getString(R.string.job_items_description));
                    } else if (item.getDescription().contains("description")) {
                        item.setDescription(getString(R.string.description));
                    }
                } else {
                    if (descriptionRESid > 1)
                        try {
                            item.setDescription(getResources().getString(descriptionRESid));
                        } catch (Exception e) {
                            //keep the original description
                        }

                }

                // A tilde splits the template into a main label and a collapsible sub label behind
                // the arrow icon. Only the first two parts are used, and the decimal formatter is
                // not used here.
                if (itemTemplate.contains("~")) {
                    String[] templateList = itemTemplate.split("~");
                    itemDetailsTextView.setText(Utils.formatItem(templateList[0], jobItem, item, tankNumber, hasQuantityAndTemp, hasQuantityOrTemp, hasQuantity, hasTemp).toString());
                    itemSubDetailsTextView.setText(Utils.formatItem(templateList[1], jobItem, item, tankNumber, hasQuantityAndTemp, hasQuantityOrTemp, hasQuantity, hasTemp).toString());
                    arrowIcon.setVisibility(View.VISIBLE);
                    arrowIcon.setOnClickListener($ -> toggleExpandCollapse());
                    itemDetailsTextView.setOnClickListener($ -> toggleExpandCollapse());
                } else {
                    itemDetailsTextView.setText(useDecimalForQty ?
                            Utils.formatItemWithDecimal(itemTemplate, jobItem, item, decimalPlaces, tankNumber, hasQuantityAndTemp, hasQuantityOrTemp, hasQuantity, hasTemp).toString() :
                            Utils.formatItem(itemTemplate, jobItem, item, tankNumber, hasQuantityAndTemp, hasQuantityOrTemp, hasQuantity, hasTemp).toString());
                }

                // Checkbox modes: the box is checked when the role quantity for the job type is
                // non-zero, and the quantity controls follow that state.
                if (mode == 2 ||
                        mode == 3 ||
                        mode == 4 ||
                        mode == 5) {
                    tempQuantityContainer.setVisibility(View.GONE);
                    Object qty = null;
                    if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                        qty = getLoadedQty(jobItem);
                    } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                        qty = getUnLoadedQty(jobItem);
                    }
                    boolean hasQty = false;
                    if (qty instanceof Integer) {
                        hasQty = (Integer) qty != 0;
                    } else if (qty instanceof Double) {
                        hasQty = (Double) qty != 0.0;
                    }
                    itemsCheckBox.setChecked(hasQty);
                    itemsCheckBox.setVisibility(View.VISIBLE);

                    // Mode 5 always locks the box. Mode 2 locks it when there is nothing to pick
                    // or unload, so the item can never be checked.
                    if ((isQuantityEmpty(jobItem) && mode == 2) || mode == 5) {
                        itemsCheckBox.setEnabled(false);
                        checkboxItemContainer.setOnClickListener(null); //remove listener for the container
                        itemsCheckBox.setOnClickListener(null); //remove listener for the checkbox
                    } else {
                        itemsCheckBox.setEnabled(true);
                        //when the container is pressed, click the checkbox so that listener on the checkbox will be processed
                        checkboxItemContainer.setOnClickListener(view -> itemsCheckBox.performClick());

                        //add listener to checkbox
                        itemsCheckBox.setOnClickListener(view -> {

                            // performClick has already toggled the box, so isChecked here is the
                            // new state.
                            if (itemsCheckBox.isChecked()) {
                                if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                                    setLoadedQty(jobItem, (jobItem.getLoadedQuantity() == 0) ? getOriginalQty(jobItem) : 0);
                                } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                                    // Checking a delivery item copies its loaded quantity into the
                                    // unloaded field.
                                    setUnloadedQty(jobItem, getLoadedQty(jobItem));
                                }

                                // In mode 3 the input is enabled and shows the new quantity, or
                                // the original quantity when the new one is zero.
                                if (mode == 3) {
                                    Object newQty = null;
                                    if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                                        newQty = getLoadedQty(jobItem);
                                    } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                                        newQty = getUnLoadedQty(jobItem);
                                    }

                                    boolean hasNewQty = false;
                                    if (newQty instanceof Integer) {
                                        hasNewQty = (Integer) newQty != 0;
                                    } else if (newQty instanceof Double) {
                                        hasNewQty = (Double) newQty != 0.0;
                                    }

                                    qtyPlusBtn.setEnabled(true);
                                    qtyMinusBtn.setEnabled(true);
                                    qtyEditText.setEnabled(true);

                                    if (hasNewQty) {
                                        qtyEditText.setText(getDecimalQtyIfRequired(newQty));
                                    } else {
                                        qtyEditText.setText(getDecimalQtyIfRequired(getOriginalQty(jobItem)));
                                    }

                                }
                            } else {
                                uncheckItem(jobItem);
                            }
                        });
                    }
                    // Disables the controls of unchecked items and greys out their text and label.
                    qtyPlusBtn.setEnabled(hasQty);
                    qtyMinusBtn.setEnabled(hasQty);
                    qtyEditText.setEnabled(hasQty);
                    qtyEditText.setTextColor(hasQty ? getResources().getColor(R.color.white) : getResources().getColor(R.color.gray));
                    itemDetailsTextView.setTextColor(hasQty ? getResources().getColor(R.color.white) : getResources().getColor(R.color.gray));

                    if (mode == 3) {
                        qtyInputContainer.setVisibility(View.VISIBLE);

                        // Unchecked rows show the value that checking would set; checked rows show
                        // the current value.
                        if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                            if (!hasQty) {
                                qtyEditText.setText(getDecimalQtyIfRequired(getLoadedQty(jobItem)));
                            } else {
                                qtyEditText.setText(getDecimalQtyIfRequired(getUnLoadedQty(jobItem)));
                            }

                        } else {
                            if (!hasQty) {
                                qtyEditText.setText(getDecimalQtyIfRequired(getOriginalQty(jobItem)));
                            } else {
                                qtyEditText.setText(getDecimalQtyIfRequired(getLoadedQty(jobItem)));
                            }
                        }

                        // An item with nothing loaded can never be checked when the quantity may
                        // not go above the loaded quantity.
                        if ((jobItem.getLoadedQuantity() == 0 && !allowIncreasingQtyOverLoadedQty)) {
                            itemsCheckBox.setEnabled(false);
                            checkboxItemContainer.setOnClickListener(null); //remove listener for the container
                            itemsCheckBox.setOnClickListener(null); //remove listener for the checkbox
                        }

                        //QTY INPUT MODE
                        textWatcher = new TextWatcher() {
                            // Holds the text from just before each edit, so it can be restored
                            // when the new text cannot be parsed.
                            String beforeChanged = "0"; //default to default value

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                beforeChanged = s.toString();
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                try {
                                    String newValue = s.toString();
                                    if (newValue.length() == 0)  //if the input is blank, set text to 0
                                        newValue = String.valueOf(0);

                                    // Values are stored only while the box is checked. This is why
                                    // uncheckItem and the minus button clear the box before they
                                    // set text.
                                    if (itemsCheckBox.isChecked()) {
                                        if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                                            if (useDecimalForQty) {
                                                setLoadedQty(jobItem, Double.valueOf(newValue));
                                            } else {
                                                setLoadedQty(jobItem, Integer.valueOf(newValue));
                                            }
                                        } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                                            if (useDecimalForQty) {
                                                setUnloadedQty(jobItem, Double.valueOf(newValue));
                                            } else {
                                                setUnloadedQty(jobItem, Integer.valueOf(newValue));
                                            }
                                        }

                                        // A value that differs from the original quantity's text
                                        // turns yellow. For example, original 10 typed as 8 turns
                                        // yellow, and typing 10 again turns white.
                                        if (!newValue.equals(getOriginalQty(jobItem).toString())) {
                                            itemDetailsTextView.setTextColor(getResources().getColor(R.color.warning_yellow));
                                            qtyEditText.setTextColor(getResources().getColor(R.color.warning_yellow));
                                        } else {
                                            itemDetailsTextView.setTextColor(getResources().getColor(R.color.white));
                                            qtyEditText.setTextColor(getResources().getColor(R.color.white));
                                        }
                                    }
                                } catch (Exception e) {
                                    Timber.d("Error Converting QTY: Restoring previous text! %s ", e.getMessage());
                                    // setText runs this watcher again with the earlier text, which
                                    // parses and is stored again.
                                    qtyEditText.setText(beforeChanged); //if exception occurs, set to previous text
                                }
                            }
                        };


                        // Added after the initial text was set, so filling the input does not
                        // write to the item.
                        qtyEditText.addTextChangedListener(textWatcher);

                        if (!qtyEditText.getText().toString().equals(getOriginalQty(jobItem).toString())) {
                            itemDetailsTextView.setTextColor(getResources().getColor(R.color.warning_yellow));
                            qtyEditText.setTextColor(getResources().getColor(R.color.warning_yellow));
                        }

                        // A dot after the first character selects the decimal step through
                        // Utils.getIntFromDecimal and Utils.getDecimalString; blank text becomes
                        // "1".
                        qtyPlusBtn.setOnClickListener(view -> {
                            String newValue = qtyEditText.getText().toString();

                            if (newValue.indexOf(".") > 0) {
                                int value = Utils.getIntFromDecimal(newValue, decimalPlaces);
                                // When going over the loaded quantity is not allowed, the value
                                // only rises while below it. For example, loaded 5 stops the count
                                // at 5.
                                if (allowIncreasingQtyOverLoadedQty || value < jobItem.getLoadedQuantity()) {
                                    qtyEditText.setText(Utils.getDecimalString(++value, decimalPlaces));
                                }
                            } else if (newValue.length() > 0) {
                                int qtyValue = Integer.parseInt(newValue);
                                if (allowIncreasingQtyOverLoadedQty || qtyValue < jobItem.getLoadedQuantity()) {
                                    qtyEditText.setText(String.valueOf(++qtyValue));
                                }
                            } else {
                                qtyEditText.setText("1");
                            }
                        });

                        // Decrements to no lower than 0. Reaching 0 clears the box first, then
                        // zeroes the item through uncheckItem.
                        qtyMinusBtn.setOnClickListener(v -> {
                            String newValue = qtyEditText.getText().toString();
                            if (useDecimalForQty) {
                                int value = Utils.getIntFromDecimal(newValue, decimalPlaces);
                                if (value != 0) {
                                    value--;
                                    qtyEditText.setText(Utils.getDecimalString(value, decimalPlaces));
                                }

                                if (value == 0) {
                                    itemsCheckBox.setChecked(false);
                                    uncheckItem(jobItem);
                                }
                            } else if (newValue.length() > 0) {
                                int qtyValue = Integer.valueOf(newValue);
                                if (qtyValue != 0) {
                                    qtyValue--;
                                    qtyEditText.setText(String.valueOf(qtyValue));
                                }

                                if (qtyValue == 0) {
                                    itemsCheckBox.setChecked(false);
                                    uncheckItem(jobItem);
                                }
                            } else if (newValue.length() == 0) {
                                // Blank text also clears the box and writes "0", which the watcher
                                // ignores because the box is already cleared.
                                itemsCheckBox.setChecked(false);
                                qtyEditText.setText("0");
                                uncheckItem(jobItem);
                            }

                        });
                    }
                } else if (mode == 6) {
                    // Mode 6 hides the checkbox and quantity input and shows only the temperature
                    // and quantity buttons.
                    tempQuantityContainer.setVisibility(View.VISIBLE);
                    qtyInputContainer.setVisibility(View.GONE);
                    checkboxItemContainer.setVisibility(View.VISIBLE);

                    itemsCheckBox.setVisibility(View.GONE);
                    // The tags carry the job item id that onClick returns as jobitem.id.
                    tempBtn.setTag(jobItem.getId());
                    quantityBtn.setTag(jobItem.getId());
                    tempBtn.setOnClickListener(this);
                    quantityBtn.setOnClickListener(this);
                }
            }

            /**
             * Checks whether there is anything to take: the original quantity for pickup, the
             * loaded quantity for delivery. Other job types are never empty.
             */
            private boolean isQuantityEmpty(JobItem jobItem) {
                Object qty = null;
                if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                    qty = getOriginalQty(jobItem);
                } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                    qty = getLoadedQty(jobItem);
                }
                boolean isEmpty = false;
                if (qty instanceof Integer) {
                    isEmpty = (Integer) qty == 0;
                } else if (qty instanceof Double) {
                    isEmpty = (Double) qty == 0;
                }
                return isEmpty;
            }

            /**
             * Zeroes the role quantity and disables the row's controls. In mode 3 the input first
             * shows the loaded quantity, and since the box is already cleared the watcher stores
             * nothing.
             */
            private void uncheckItem(JobItem jobItem) {
                if (selectedJob.getType().equals(Job.Type.PICKUP)) {
                    if (mode == 3) {
                        qtyEditText.setText(getDecimalQtyIfRequired(getLoadedQty(jobItem)));
                    }
                    setLoadedQty(jobItem, 0);
                } else if (selectedJob.getType().equals(Job.Type.DELIVERY)) {
                    if (mode == 3) {
                        qtyEditText.setText(getDecimalQtyIfRequired(getLoadedQty(jobItem)));
                    }
                    setUnloadedQty(jobItem, 0);
                }
                qtyPlusBtn.setEnabled(false);
                qtyMinusBtn.setEnabled(false);
                qtyEditText.setEnabled(false);
                qtyEditText.setTextColor(getResources().getColor(R.color.gray));
                itemDetailsTextView.setTextColor(getResources().getColor(R.color.gray));
            }

            /**
             * Finishes with 2025 for the temperature button or 2026 for the quantity button,
             * passing the tagged job item id.
             */
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                String tag = view.getTag().toString();
                switch (view.getId()) {
                    case R.id.btn_temp:
                        intent.putExtra("jobitem.id", tag);
                        finishWithResult(2025, intent);
                        break;
                    case R.id.btn_quantity:
                        intent.putExtra("jobitem.id", tag);
                        finishWithResult(2026, intent);
                        break;
                }
            }

            /**
             * Shows or hides the sub label and flips the arrow to match.
             */
            private void toggleExpandCollapse() {
                if (itemSubDetailsTextView.getVisibility() == View.GONE) {
                    itemSubDetailsTextView.setVisibility(View.VISIBLE);
                    arrowIcon.setImageResource(R.drawable.ic_arrow_up);
                } else {
                    itemSubDetailsTextView.setVisibility(View.GONE);
                    arrowIcon.setImageResource(R.drawable.ic_arrow_down);
                }
            }
        }
    }
}
