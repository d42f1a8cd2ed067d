/*
 * Shows the end-of-run screen for the runsheet recorded in the "CurrentRunsheet" workflow state.
 * The screen has a CHEP pallet tally and a checklist. The checklist holds delivery items that
 * carry an unloaded variance code, plus completed pickup jobs. onCreate must resolve the runsheet
 * id before it loads jobs. makeUI then fills two containers and registers each row in
 * packsForScan. Barcode scans, manual entry and pickup checkbox taps all go through itemScanned,
 * which keeps currentScannedItems in step with the checkboxes. Next step puts the depot ids, the
 * on-board count and the encoded scanned and unscanned item lists into the result intent.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.VarianceCode;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.scanning.ScannerActivity;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import timber.log.Timber;

public class PostRunActivity extends ScannerActivity implements View.OnClickListener {
    private static final String LOG_TAG = "ViewJobActivity";

    private Dao<Item> itemDao;
    private Dao<JobItem> jiDao;
    private Dao<Job> jobDao;

    private LinearLayout nonDeliveredItemsContainer;
    private LinearLayout completedPickupsContainer;
    /**
     * Maps a scan key to its row. Delivery rows are keyed by the Item's itemId string and hold the
     * whole row layout. Pickup rows are keyed by job id and hold only the CheckBox. itemScanned
     * depends on this difference when it casts the stored view.
     */
    private HashMap<String, View> packsForScan = new HashMap<>();
    private EditText chepOnBoard;

    /**
     * Maps an Item's itemId string to its database id, so that the result lists can report
     * database ids for delivery rows matched by code.
     */
    private HashMap<String, Integer> itemIdMap = new HashMap<>();
    /**
     * Filled by displayChepSummary from the first DEPOT job and its first JobItem. Both stay empty
     * strings when that lookup fails, and they are still sent on Next step.
     */
    String depotJobId = "";
    String depotJobItemId = "";

    private List<Job> allJobs = null;
    // scanned = scan + manual input already done
    private ArrayList<String> currentScannedItems = new ArrayList<>();
    /**
     * Keys of delivery rows. Together with pickupJobsToBeScanned, this list decides which entries
     * go to the scanned list and which to the not-scanned list.
     */
    private ArrayList<String> jobItemsToBeScanned = new ArrayList<>();
    private ArrayList<String> pickupJobsToBeScanned = new ArrayList<>();
    private TextView chepSummaryTxt;
    /**
     * These CHEP tallies accumulate with +=, so they are correct only because displayChepSummary
     * is called once, from makeUI.
     */
    int originalQuantity = 0;
    int totalPickedUp = 0;
    int totalLeft = 0;
    int totalOnBoard = 0;
    /**
     * Stays null when no workflow state has the key CurrentRunsheet.
     */
    String runsheetId = null;
    /**
     * Switches the checkbox background drawable for every row built by addItemForScanning.
     */
    private boolean useBlankUnCheckedIcon = false;

    // views
    private Button btnBack;
    private Button btnNextStep;
    private Button btnPackWontScan;
    private Button btnPlusChep;
    private Button btnMinusChep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_run);
        ((TextView) findViewById(R.id.sign_header_2)).setText(R.string.signature_header_2);

        nonDeliveredItemsContainer = (LinearLayout) findViewById(R.id.non_delivered_items_container);
        completedPickupsContainer = (LinearLayout) findViewById(R.id.completed_pickups_container);
        chepSummaryTxt = (TextView) findViewById(R.id.chep_summary_txt);
        chepOnBoard = (EditText) findViewById(R.id.chepInputPicked);

        btnNextStep = addBottomNavBtn("right", getString(R.string.btn_next_step), "button.style.green", true, this);
        btnBack = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this);
        btnPackWontScan = addBottomNavBtn("left", getString(R.string.pack_wont_scan), "button.style.blue", true, this);

        btnPlusChep = (Button) findViewById(R.id.btnPlusPicked);
        btnMinusChep = (Button) findViewById(R.id.btnMinusPicked);

        btnBack.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);
        btnPackWontScan.setOnClickListener(this);
        btnMinusChep.setOnClickListener(this);
        btnPlusChep.setOnClickListener(this);

        itemDao = SmartJobsDao.find(Item.class);
        jiDao = SmartJobsDao.find(JobItem.class);
        jobDao = SmartJobsDao.find(Job.class);

        // When several CurrentRunsheet states exist, the loop keeps the value of the last one.
        Dao<WorkflowState> stateDao = SmartJobsDao.find(WorkflowState.class);
        if (stateDao != null) {
            List<WorkflowState> states = stateDao.get();
            for (WorkflowState state : states) {
                if (state.getKey().equals("CurrentRunsheet")) {
                    runsheetId = state.getValue();
                }
            }
        }
        // This query depends on runsheetId from the loop above, and it loads only jobs with a
        // positive id.
        allJobs = jobDao.get("id > 0 AND runsheetId = ?", runsheetId);

        // The extra is read as a String and parsed, so only the text "true" (in any letter case)
        // enables it; any other text leaves it false.
        if (getIntent().hasExtra("use.blank.unchecked.icon")) {
            useBlankUnCheckedIcon = Boolean.parseBoolean(getIntent().getStringExtra("use.blank.unchecked.icon"));
        }

        makeUI();
    }

    /**
     * Builds the tally first. It then walks the runsheet's jobs in query order and adds a row for
     * each delivery item with a variance and for each completed pickup job.
     */
    private void makeUI() {
        displayChepSummary();
        for (Job j : allJobs) {
            if (j.getType() == Job.Type.DELIVERY) {
                // A non-empty unloadedVarianceCode marks the item as not delivered, so only those
                // items need to be checked back in.
                List<JobItem> items = jiDao.get("unloadedVarianceCode <> '' AND id > 0 AND jobId = ?", String.valueOf(j.getId()));
                for (JobItem item : items) {
                    addItemForScanning(j, item, false);
                }
            } else if (j.getType() == Job.Type.PICKUP && j.getStatus() == Job.Status.COMPLETED) {
                // For completed pickups one row is listed per job, and the job is checked off as a
                // whole.
                List<JobItem> items = jiDao.get("jobId = ?", String.valueOf(j.getId()));
                for (JobItem item : items) {
                    addItemForScanning(j, item, true);
                    break;
                }
            }
        }
    }

    /**
     * Builds one checklist row. Pickup rows get a tappable checkbox keyed by job id. Delivery rows
     * get a disabled checkbox keyed by the Item's itemId and labelled with the variance
     * description.
     */
    private void addItemForScanning(final Job job, final JobItem item, final boolean isPickupJob) {
        Item i = itemDao.findById(String.valueOf(item.getItemId()));
        // Runs for pickup rows too, so the map can hold entries that the result lists never read.
        itemIdMap.put(i.getItemId(), i.getId());
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.job_item_list_item, null, false);

        TextView itemLbl = (TextView) layout.findViewById(R.id.job_item_lbl);
        LinearLayout ll = (LinearLayout) layout.findViewById(R.id.checkbox_item_container);
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.job_item_checkbox);
        if(useBlankUnCheckedIcon) {
            checkBox.setBackgroundResource(R.drawable.checkbox_selector_2);
        }
        checkBox.setVisibility(View.VISIBLE);

        if (isPickupJob) {
            itemLbl.setText(getString(R.string.item_pickup_job, job.getExternalId()));
            // Toggling the box calls itemScanned with the job id, and itemScanned reads the box's
            // new state to update currentScannedItems.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> itemScanned(String.valueOf(job.getId())));

            // Lets a tap anywhere in the row container toggle the checkbox.
            ll.setOnClickListener(v -> checkBox.performClick());

            String jobId = String.valueOf(job.getId());
            completedPickupsContainer.addView(layout);
            pickupJobsToBeScanned.add(jobId);
            packsForScan.put(jobId, checkBox);

        } else {
            // Disabled so that a delivery row can only be ticked through itemScanned, by a barcode
            // scan or by manual entry.
            checkBox.setEnabled(false);

            String id = String.valueOf(i.getItemId());

            // Stays empty when the JSON lookup throws, and the label is still shown.
            String desc = "";
            try {
                desc = VarianceCode.getConfigCodeDesc(
                        new String[]{
                                "variance.pickup.cancellation",
                                "variance.pickup",
                                "variance.delivery.cancellation",
                                "variance.delivery"
                        },
                        item.getUnloadedVarianceCode(),
                        (SJApplication) getApplication()
                );
            } catch (JSONException e) {
                Timber.i(LOG_TAG + "Error getting variance code desc for: " + item.getUnloadedVarianceCode());
                e.printStackTrace();
            }

            itemLbl.setText(getString(R.string.item_label,
                    i.getItemId(),
                    job.getExternalId(),
                    desc)
            );

            nonDeliveredItemsContainer.addView(layout);

            jobItemsToBeScanned.add(id);
            // Keyed by itemId, so a scanned or typed code must equal this string to tick the row.
            packsForScan.put(id, layout);
        }
    }

    /**
     * Finds the first DEPOT job and its first JobItem, whose loadedQuantity is the starting count.
     * It then sums CHEP quantities over the job items of every other job on the runsheet.
     */
    private void displayChepSummary() {
        List<Job> depotJobs = jobDao.get("type = ? AND runsheetId = ?", "DEPOT", runsheetId);
        if (depotJobs != null && depotJobs.size() > 0) {
            depotJobId = String.valueOf(depotJobs.get(0).getId());
            //find jobitemid of depot job
            List<JobItem> jobItems = jiDao.get("jobId = ?", depotJobId);
            if (jobItems != null && jobItems.size() > 0) {
                depotJobItemId = String.valueOf(jobItems.get(0).getId());
                originalQuantity = jobItems.get(0).getLoadedQuantity();
            } else {
                Toast.makeText(this, "Failed to locate DEPOT job's JobItem!", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Failed to locate DEPOT job!", Toast.LENGTH_LONG).show();
        }


        // This local list shadows the field and includes every non-depot job, whatever its status.
        List<Job> allJobs = jobDao.get("type <> ? AND runsheetId = ?", "DEPOT", runsheetId);
        // Builds a comma-separated id list for the IN clause; for example, jobs 4, 7 and 9 give
        // "4,7,9".
        String allJobIds = "";

        if (depotJobs != null && allJobs.size() > 0) {
            for (Job j : allJobs) {
                if (!allJobIds.equals("")) {
                    allJobIds += ",";
                }
                allJobIds += j.getId();
            }
        }

        List<JobItem> allJobItems = jiDao.get("jobId IN (" + allJobIds + ")");
        for (JobItem ji : allJobItems) {
            Item item = itemDao.findById(String.valueOf(ji.getItemId()));
            // Only items of type CHEP count. A JobItem's loadedQuantity adds to the picked-up
            // total, and its unloadedQuantity adds to the amount left with customers.
            if (item.getType().equals("CHEP")) {
                totalPickedUp += ji.getLoadedQuantity();
                totalLeft += ji.getUnloadedQuantity();
            }
        }

        // For example, starting with 20, picking up 5 and leaving 8 gives 20 + 5 - 8 = 17.
        totalOnBoard = originalQuantity + totalPickedUp - totalLeft;

        String quantityTxt = "Number commenced with:  " + originalQuantity;
        String picked = "Total picked up:  " + totalPickedUp;
        String left = "Total left with customers:  " + totalLeft;
        String complete = "Total on board:  " + totalOnBoard;

        String cheps = quantityTxt + "\n" + picked + "\n" + left + "\n" + complete;
        chepSummaryTxt.setText(cheps);
        // Seeds the editable field. The driver can adjust it with the plus and minus buttons, and
        // its text is sent on Next step.
        chepOnBoard.setText(String.valueOf(totalOnBoard));
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v == btnNextStep) {
            final Intent intent = new Intent();
            intent.putExtra("job.id", depotJobId);
            intent.putExtra("jobitem.id", depotJobItemId);
            // Sends the field text as it stands, including any manual edit.
            intent.putExtra("chep.pallets.unloaded", chepOnBoard.getText().toString());
            intent.putExtra("depot.items.scanned", getScannedItems());
            intent.putExtra("items.not.scanned", getNonScannedItems());

            // Compares the total number of rows with the number of ticked entries. Any unticked
            // row prompts a confirmation, and confirming finishes with the same intent.
            if (packsForScan.size() != currentScannedItems.size()) {
                showConfirmationDialog(getString(R.string.not_all_scanned_confirm_message), () -> finishWithResult(2065, intent)
                        , null);
            } else {
                finishWithResult(2065, intent);
            }
        } else if (v == btnBack) {
            // Back finishes with result 2066 and puts no extras in the result.
            finishWithResult(2066);

        } else if (v == btnPackWontScan) {
            showManualItemInputDialog();
        } else if (v == btnMinusChep) {
            int chepPicked = currentChepCount();
            // Stops the count at zero. Both buttons treat an empty field as zero.
            if (chepPicked != 0) {
                chepOnBoard.setText(String.valueOf(chepPicked - 1));
            }
        } else if (v == btnPlusChep) {
            int chepPicked = currentChepCount();
            chepOnBoard.setText(String.valueOf(chepPicked + 1));
        }
    }

    /**
     * Empty or whitespace-only text reads as zero.
     */
    private int currentChepCount() {
        String text = chepOnBoard.getText().toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    /**
     * Delivery rows are reported through itemIdMap. A ticked pickup job expands to the itemId of
     * every one of its JobItems, not only the first one shown.
     */
    private String getScannedItems() {
        final ArrayList<String> items = new ArrayList<>();

        for (String job : jobItemsToBeScanned) {
            if (currentScannedItems.contains(job)) {
                items.add(String.valueOf(itemIdMap.get(job)));
            }
        }

        for (String pj : pickupJobsToBeScanned) {
            if (currentScannedItems.contains(pj)) {
                List<JobItem> jobItems = jiDao.get("jobId = ?", pj);
                for (JobItem i : jobItems) {
                    items.add(String.valueOf(i.getItemId()));
                }
            }
        }

        Timber.i(LOG_TAG + "Scanned JobItems: " + items);

        // Encoded into a single string so that the list fits in a String intent extra.
        return Utils.encodeStringArray(items);
    }

    /**
     * Mirrors getScannedItems with the checks negated, so each listed row goes into exactly one of
     * the two result lists.
     */
    private String getNonScannedItems() {
        final ArrayList<String> items = new ArrayList<>();

        for (String job : jobItemsToBeScanned) {
            if (!currentScannedItems.contains(job)) {
                items.add(String.valueOf(itemIdMap.get(job)));
            }
        }

        for (String pj : pickupJobsToBeScanned) {
            if (!currentScannedItems.contains(pj)) {
                List<JobItem> jobItems = jiDao.get("jobId = ?", pj);
                for (JobItem i : jobItems) {
                    items.add(String.valueOf(i.getItemId()));
                }
            }
        }

        Timber.i(LOG_TAG + "Non-Scanned JobItems: " + items);

        return Utils.encodeStringArray(items);
    }

    /**
     * The typed text goes through itemScanned exactly like a scanned barcode, so it must match a
     * delivery itemId or a pickup job id.
     */
    private void showManualItemInputDialog() {
        View view = getLayoutInflater().inflate(R.layout.barcode_manual_input_dialog, null);

        CustomInputText barcodeInputTxt = (CustomInputText) view.findViewById(R.id.barcodeInputTxt);

        TNDialogKt.showCustomViewDialog(this, getString(R.string.manual_barcode_title), view,
                getString(R.string.ok), getString(R.string.cancel), () -> {
                    CommonUtils.hideKeyboard(this, barcodeInputTxt);
                    // Blank or whitespace-only input shows an error. Other input is passed on
                    // untrimmed.
                    if (barcodeInputTxt.getText() != null && barcodeInputTxt.getText().trim().length() > 0) {
                        itemScanned(barcodeInputTxt.getText());
                    } else {
                        showErrorDialog();
                    }
                }
        );

    }

    private void showErrorDialog() {
        TNDialogKt.showMsgDialog(this, getString(R.string.error), getString(R.string.manual_barcode_blank_error_msg), getString(R.string.ok));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the row map when the activity is destroyed.
        packsForScan = null;
    }


    /**
     * Looks the key up in packsForScan. Unknown keys only produce a warning and change no state.
     */
    private void itemScanned(String jobId) {
        View itemContainer = packsForScan.get(jobId);

        if (itemContainer != null) {
            // Non-delivered job item (not a pickup job)
            if (!pickupJobsToBeScanned.contains(jobId)) {
                LinearLayout ll = (LinearLayout) itemContainer;
                CheckBox checkBox = (CheckBox) ll.findViewById(R.id.job_item_checkbox);

                // unchecked items move to top, checked ones to the bottom
                boolean moveToTop;

                if (checkBox.isChecked()) {
                    moveToTop = true;
                    checkBox.setChecked(false);
                    currentScannedItems.remove(jobId);
                } else {
                    moveToTop = false;
                    checkBox.setChecked(true);
                    currentScannedItems.add(jobId);
                }

                // Removing the row and adding it again moves it. Ticked rows go to the end of
                // their container and unticked rows go to index 0.
                LinearLayout parent = (LinearLayout) ll.getParent();
                parent.removeView(ll);

                if (moveToTop) {
                    parent.addView(ll, 0);
                } else {
                    parent.addView(ll);
                }
            } else {
                // For pickup rows the checkbox has already changed, so this branch only brings the
                // list into line with the box's state.
                if (((CheckBox) itemContainer).isChecked()) {
                    currentScannedItems.add(jobId);
                } else {
                    currentScannedItems.remove(jobId);
                }
            }

        } else {
            showErrorMsg("Warning", "The item " + jobId + " is not part of non delivered items!");
        }
    }

    @Override
    protected void onBarcodeScanned(String barcode) {
        super.onBarcodeScanned(barcode);
        itemScanned(barcode);
    }
}
