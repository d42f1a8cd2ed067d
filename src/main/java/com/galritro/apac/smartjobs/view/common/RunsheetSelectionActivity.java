/*
 * Shows the driver's runsheets, or an ID entry box, and returns the chosen runsheet to the calling
 * screen through finishWithResult, using a result code per button and a "runsheet.id" extra.
 * onCreate turns string intent extras into the flag fields and adds only the bottom buttons those
 * flags ask for. It then fills runsheets, either from a JSON array extra, with the nested
 * location, user and vehicle kept in in-memory maps, or from the DAO. The adapter's row clicks,
 * the drop-down listener and bindData all write selectedRun, which onClick reads. Display code
 * looks up location, user and vehicle in the maps first and falls back to the DAOs.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.model.User;
import com.galritro.apac.smartjobs.model.Vehicle;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * onClick matches buttons by identity, so a button field left null because its flag was off never
 * matches a click.
 */
public class RunsheetSelectionActivity extends BaseActivity
        implements View.OnClickListener {
    private Button btnContinue;
    private Button btnViewRun;
    private Button btnSelectOther;
    /**
     * Filled once in onCreate, from the intent JSON or the DB. Index 0 counts as the top runsheet
     * for auto-select, the hide_startrun rule and the enable rule on Continue. It stays null if
     * neither source supplies a list.
     */
    private List<Runsheet> runsheets;
    /**
     * Null means nothing is chosen yet. Set by a row click, by the drop-down listener, or by
     * bindData when the list has exactly one row.
     */
    private Runsheet selectedRun;
    private Button btnBack;
    private Button btnSync;
    private Button btnSummary;
    private CustomInputText runsheetCodeTxt;

    private Dao<User> userDao;
    private Dao<Vehicle> vehicleDao;
    private Dao<Location> locDao;
    /**
     * These maps are filled only from the intent JSON and are keyed by entity id. After a DB load
     * they stay empty, so bindData and formatLocation fall back to DAO lookups, while the
     * drop-down text passes null for these entities to Utils.formatRun.
     */
    private Map<Integer, Location> locationMap = new HashMap<>();
    private HashMap<Integer, User> userMap = new HashMap<>();
    private HashMap<Integer, Vehicle> vehicleMap = new HashMap<>();
    /**
     * Maps a runsheet id to a comma-joined list of distinct delivery suburbs. Filled only on the
     * JSON path and only when showDeliveryDetail is set.
     */
    private Map<Integer, String> suburbsDisplayMap = new HashMap<>();

    // flag intended for flow to auto select the first Runsheet if user click continue without explicitly selecting it
    boolean autoSelectFirstRunsheet = true;

    // flag intended for showing Runsheet as clickable to TND, if false all runsheets are clickable even if not 1st in list
    boolean onlyTopRunsheetAvailable = true;

    // flag to indicate if screen will continue workflow from DB records
    boolean showFromDB = true;

    // flag to indicate user will refresh from server
    boolean showRefreshBtn = false;

    // runsheet display string
    String runDisplayTemplate = null;

    // flag to indicate delivery detail.
    boolean showDeliveryDetail = false;

    // flag to indicate that runsheet selection mode is manual input
    boolean isRunsheetIdManualInput = false;

    // flag to show current driver details
    boolean showCurrentDriver = false;

    // button to allow user to choose a runsheet that they are not assigned to
    boolean showSelectOther = false;

    // button not necessary to be displayed in some flows.,
    boolean hideViewRun = false;
    /**
     * Unlike most flags here this one defaults to true, so the Back button appears unless the
     * caller passes "false".
     */
    boolean showBackBtn = true;

    /**
     * When true, the drop-down layout replaces the recycler view, and its position 0 is a
     * placeholder entry.
     */
    boolean useDropDown = false;
    boolean showLogoutBtn = false;
    boolean showSummaryBtn = false;
    /**
     * Both this flag and showSummaryBtn assign btnSummary. If both are set, the blue button added
     * later is the one held in the field and matched in onClick.
     */
    boolean showRedSummaryBtn = false;
    /**
     * Replaces the summary button's label, but only when one of the two summary buttons was
     * created.
     */
    String summaryText = null;
    /**
     * Inserted into the instruction text through R.string.id_instruction.
     */
    String runsheetText = "Runsheet";
    String header;
    String region = null;
    private CustomInputDropDown dropDown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, and the title before the header
        // override.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.runsheet_selection);
        setTitle(R.string.select_run_sheet);

        // Every flag extra is read with getStringExtra and parsed with Boolean.parseBoolean. Only
        // the text "true", in any case, sets a flag, and an extra stored as a real boolean reads
        // as null, which parses to false.
        if (getIntent().hasExtra("mode_runsheet_manual_input")) {
            isRunsheetIdManualInput = Boolean.parseBoolean(getIntent().getStringExtra("mode_runsheet_manual_input"));
        }

        if (getIntent().hasExtra("RUNSHEET_TEXT")) {
            runsheetText = getIntent().getStringExtra("RUNSHEET_TEXT");
        }

        if (getIntent().hasExtra("RUNSHEET_SELECTION_SHOW_DELIVERY_DETAIL")) {
            showDeliveryDetail = Boolean.parseBoolean(getIntent().getStringExtra("RUNSHEET_SELECTION_SHOW_DELIVERY_DETAIL"));
        }

        if (getIntent().hasExtra("RUNSHEET_SELECTION_SHOW_CURRENT_DRIVER")) {
            showCurrentDriver = Boolean.parseBoolean(getIntent().getStringExtra("RUNSHEET_SELECTION_SHOW_CURRENT_DRIVER"));
        }

        if (getIntent().hasExtra("RUNSHEET_SELECTION_SHOW_SELECT_OTHER")) {
            showSelectOther = Boolean.parseBoolean(getIntent().getStringExtra("RUNSHEET_SELECTION_SHOW_SELECT_OTHER"));
        }

        if (getIntent().hasExtra("RUNSHEET_SELECTION_HIDE_VIEW_RUN")) {
            hideViewRun = Boolean.parseBoolean(getIntent().getStringExtra("RUNSHEET_SELECTION_HIDE_VIEW_RUN"));
        }

        if (getIntent().hasExtra("use.drop.down")) {
            useDropDown = Boolean.parseBoolean(getIntent().getStringExtra("use.drop.down"));
        }

        if (getIntent().hasExtra("RUNSHEET_SELECTION_SUM_BTN_TEXT")) {
            summaryText = getIntent().getStringExtra("RUNSHEET_SELECTION_SUM_BTN_TEXT");
        }

        if (getIntent().hasExtra("RUNSHEET_SELECTION_SHOW_LOGOUT_BTN")) {
            showLogoutBtn = Boolean.parseBoolean(getIntent().getStringExtra("RUNSHEET_SELECTION_SHOW_LOGOUT_BTN"));
        }

        if (getIntent().hasExtra("SHOW_BACK_RUN_BTN")) {
            showBackBtn = Boolean.parseBoolean(getIntent().getStringExtra("SHOW_BACK_RUN_BTN"));
        }

        if (getIntent().hasExtra("SHOW_SUMMARY_BTN")) {
            showSummaryBtn = Boolean.parseBoolean(getIntent().getStringExtra("SHOW_SUMMARY_BTN"));
        }

        if (getIntent().hasExtra("SHOW_RED_SUMMARY_BTN")) {
            showRedSummaryBtn = Boolean.parseBoolean(getIntent().getStringExtra("SHOW_RED_SUMMARY_BTN"));
        }

        if (getIntent().hasExtra("RUNSHEET_SELECTION_SHOW_REFRESH")) {
            showRefreshBtn = Boolean.parseBoolean(getIntent().getStringExtra("RUNSHEET_SELECTION_SHOW_REFRESH"));
        }

        // Falls back to the default header string when the caller gives no title.
        if (getIntent().hasExtra("TITLE_TEXT")) {
            header = getIntent().getStringExtra("TITLE_TEXT");
        } else {
            header = getString(R.string.header_runsheet_selection);
        }

        if (getIntent().hasExtra("RUNSHEET_SELECTION_MODE_AUTO_SELECT_FIRST_RUNSHEET")) {
            autoSelectFirstRunsheet = Boolean.parseBoolean(getIntent().getStringExtra("RUNSHEET_SELECTION_MODE_AUTO_SELECT_FIRST_RUNSHEET"));
        }

        if (getIntent().hasExtra("RUNSHEET_SELECTION_MODE_ONLY_TOP_RUNSHEET_AVAILABLE")) {
            onlyTopRunsheetAvailable = Boolean.parseBoolean(getIntent().getStringExtra("RUNSHEET_SELECTION_MODE_ONLY_TOP_RUNSHEET_AVAILABLE"));
        }

        if (getIntent().hasExtra("RUNSHEET_SELECTION_MODE_SHOW_FROM_DB")) {
            showFromDB = Boolean.parseBoolean(getIntent().getStringExtra("RUNSHEET_SELECTION_MODE_SHOW_FROM_DB"));
        }

        // A non-null template switches bindData from formatSummary/formatLocation to
        // Utils.formatRun, and it is also the template used for the drop-down entries.
        if (getIntent().hasExtra("DISPLAY_TEMPLATE")) {
            runDisplayTemplate = getIntent().getStringExtra("DISPLAY_TEMPLATE");

            // this conversion is to allow customer to use their own ordering term which is different to TND's default "cust_order"
            runDisplayTemplate = runDisplayTemplate.replace("cust_order", Utils.generateResourceIdFromString(this, "cust_order"));
        }

        // The region is passed to every date and run formatting call made below.
        region = TNUserManager.Companion.getRegion(this, true);

        ((TextView) findViewById(R.id.lblTitle)).setText(header);

        RecyclerView runsheetRecyclerView = (RecyclerView) findViewById(R.id.runsheet_recycler_view);

        // Each optional button exists only when its flag is true, so later code checks for null or
        // relies on the same flag before touching these fields.
        if (showRedSummaryBtn) btnSummary = addBottomNavBtn("left", getString(R.string.btn_summary), "button.style.red", true, this);
        if (showBackBtn) btnBack = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this);
        if (showRefreshBtn) btnSync = addBottomNavBtn("left", getString(R.string.button_sync), "button.style.blue", true, this);
        if (showSummaryBtn) btnSummary = addBottomNavBtn("left", getString(R.string.btn_summary), "button.style.blue", true, this);
        if (showSelectOther) btnSelectOther = addBottomNavBtn("left", getString(R.string.btn_select_other), "button.style.blue", true, this);

        // Continue is always created. The empty-list branch may hide it later, and the
        // manual-input branch forces it visible again.
        btnContinue = addBottomNavBtn("right", getString(R.string.btn_continue), "button.style.green", true, this);

        if (!hideViewRun) {
            // In portrait View run takes the middle slot, otherwise it sits on the right.
            btnViewRun = addBottomNavBtn(isPortrait ? "middle" : "right", getString(R.string.btn_view_run), "button.style.blue", true, this);
        }

        if (showCurrentDriver) {
            TextView currentDriverTextView = (TextView) findViewById(R.id.current_driver_text_view);
            currentDriverTextView.setVisibility(View.VISIBLE);
            currentDriverTextView.setText(getString(R.string.current_driver,
                    TNUserManager.Companion.getLoggedInUser(RunsheetSelectionActivity.this).getFullName()));
        }

        TextView noRunSheetsLabel = (TextView) findViewById(R.id.no_runsheets_lbl);
        TextView instructionTxt = (TextView) findViewById(R.id.instruction);
        instructionTxt.setText(Utils.generateResourceIdFromString(this, "enter_runsheet_ID"));
        runsheetCodeTxt = (CustomInputText) findViewById(R.id.runsheet_code_txt);
        LinearLayout dropdownLayout = findViewById(R.id.dropDownLayout);
        dropDown = findViewById(R.id.dropDown);

        // Manual mode renames the ID field using its configured resource. The workflow version
        // line is shown only if the layout has that view and the extra is present.
        if (isRunsheetIdManualInput) {
            // change runsheet input title to its configured alias
            runsheetCodeTxt.setTitle(Utils.generateResourceIdFromString(this, "runsheet_id"));

            // also set workflow version
            if (getIntent().hasExtra("company.workflow.version")) {
                TextView workflowVersionTxt = (TextView) findViewById(R.id.workflow_version_txt);
                if (null != workflowVersionTxt) {
                    workflowVersionTxt.setText(getString(R.string.company_workflow_version, getIntent().getStringExtra("company.workflow.version")));
                    workflowVersionTxt.setVisibility(View.VISIBLE);
                }
            }
        }

        instructionTxt.setText(getString(R.string.id_instruction,runsheetText));

        // The flag check also guards btnSummary, which is non-null whenever either summary flag is
        // true.
        if (null != summaryText && (showSummaryBtn || showRedSummaryBtn)) {
            btnSummary.setText(summaryText);
        }

        // Only the visibility changes here; the drop-down is filled further down, after the list
        // is known to be non-empty.
        if (useDropDown) {
            dropdownLayout.setVisibility(View.VISIBLE);
            runsheetRecyclerView.setVisibility(View.GONE);
        }

        // if back button text should be changed to Logout
        if (showLogoutBtn && btnBack != null) btnBack.setText(R.string.logout);

        // All four DAOs must exist before the JSON branch, which queries runsheetDao to filter,
        // and before bindData and the format helpers, which query the others.
        final Dao<Runsheet> runsheetDao = SmartJobsDao.find(Runsheet.class);
        userDao = SmartJobsDao.find(User.class);
        vehicleDao = SmartJobsDao.find(Vehicle.class);
        locDao = SmartJobsDao.find(Location.class);

        final Intent extras = getIntent();
        // a runsheet array in json may be handed over in the intent as runsheet.list
        if (extras.hasExtra("runsheet.list")) {
            Timber.i("Parsing runsheet list from intent JSON payload rather than DB");
            try {
                // Jackson is set to ignore getters, setters and creators and to bind straight onto
                // fields of any visibility. Runsheet field names must therefore match the JSON
                // keys.
                final com.fasterxml.jackson.databind.ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
                objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

                String jsonString = extras.getStringExtra("runsheet.list");
                // The same text is also parsed with org.json, so the nested objects Jackson does
                // not map can be read by hand below.
                final JSONArray array = new JSONArray(jsonString);

                runsheets = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);

                    // Runsheet will be parsed into our POJO, but Location, User, Vehicle and attributes won't
                    Runsheet parsed = objectMapper.readValue(jsonObject.toString(), Runsheet.class);

                    List<Runsheet> existing;
                    // skip opened runsheets that are already completed in our DB
                    if (parsed.getStatus() != Runsheet.Status.OPENED ||
                            (existing = runsheetDao.get("id = ?", String.valueOf(parsed.getId()))).isEmpty() ||
                            existing.get(0).getStatus() != Runsheet.Status.COMPLETED
                            ) {
                        // The nested location is cached by its own id and overwrites the
                        // runsheet's locationId, so display lookups hit this map instead of the
                        // DB.
                        if (jsonObject.has("location")) {
                            JSONObject location = jsonObject.getJSONObject("location");
                            int locationId = location.getInt("id");
                            locationMap.put(locationId, new Location(location));
                            parsed.setLocationId(locationId);
                        }
                        // Same pattern for the user: cache by id, then point the runsheet at it.
                        if (jsonObject.has("user")) {
                            JSONObject user = jsonObject.getJSONObject("user");
                            User u = new User(user);
                            userMap.put(u.getId(), u);
                            parsed.setUserId(u.getId());
                        }
                        if (jsonObject.has("vehicle")) {
                            JSONObject vehicle = jsonObject.getJSONObject("vehicle");
                            Vehicle v = new Vehicle(vehicle);
                            vehicleMap.put(v.getId(), v);
                            parsed.setVehicleId(v.getId());
                        }
                        // When present, the attribute list replaces whatever Jackson bound, built
                        // from each entry's key and value strings.
                        if (jsonObject.has("attributes")) {
                            JSONArray attributes = jsonObject.getJSONArray("attributes");
                            List<RunsheetAttribute> newAttributes = new ArrayList<>();
                            for (int j = 0; j < attributes.length(); j++) {
                                JSONObject attribute = attributes.getJSONObject(j);
                                String key = attribute.getString("key");
                                String value = attribute.getString("value");
                                newAttributes.add(new RunsheetAttribute(key, value));
                            }
                            parsed.setAttributes(newAttributes);
                        }
                        // getJSONArray throws when "jobs" is missing. The outer catch then ends
                        // the whole loop, and runsheets keeps only the entries added before the
                        // failure.
                        if (showDeliveryDetail) {
                            String addresses = "";
                            JSONArray jsonJobsArray = jsonObject.getJSONArray("jobs");
                            for (int j = 0; j < jsonJobsArray.length(); j++) {
                                JSONObject jsonObj = jsonJobsArray.getJSONObject(j);
                                if (jsonObj.getString("type").equals("DELIVERY") && jsonObj.has("stop")) {
                                    JSONObject stopObj = jsonObj.getJSONObject("stop");
                                    if (stopObj.has("location")) {
                                        JSONObject locObj = stopObj.getJSONObject("location");
                                        if (locObj.has("address")) {
                                            JSONObject addyObj = locObj.getJSONObject("address");
                                            // Duplicates are found with a substring test on the
                                            // joined text, so a suburb contained in one already
                                            // listed is not added again.
                                            if (addyObj.has("suburb") && !addresses.contains(addyObj.getString("suburb"))) {
                                                // The separator goes in only after the first suburb.
                                                // Two DELIVERY stops in A and B give "A, B".
                                                addresses += addresses.length() == 0 ? "" : ", ";
                                                addresses += addyObj.getString("suburb");
                                            }
                                        }
                                    }
                                }
                            }
                            // An entry is stored even when no suburb was found, so the details
                            // text receives an empty string rather than null.
                            suburbsDisplayMap.put(parsed.getId(), addresses);
                        }
                        runsheets.add(parsed);
                    }
                }
            } catch (Exception e) {
                // Any parse or DB error is only logged. Runsheets already added remain and are
                // shown.
                Timber.e(e, "Failed to extract runsheet[] from JSON string!");
            }
        }

        // retrieve runsheets from DB not handed over by intent object
        if (showFromDB && (runsheets == null || runsheets.size() == 0)) {
            Timber.i("Extracting runsheet list from DB for status <> \"CANCELLED\", \"COMPLETED\"");
            runsheets = runsheetDao.get("NOT status IN (?,?)", "CANCELLED", "COMPLETED");
        }

        // Manual-input mode skips this early exit, so it proceeds even with a null or empty list.
        if (!isRunsheetIdManualInput) {
            if (runsheets == null || runsheets.size() == 0) {
                runsheetRecyclerView.setVisibility(View.GONE);
                btnContinue.setVisibility(View.GONE);
                dropdownLayout.setVisibility(View.GONE);
                if (btnViewRun != null) btnViewRun.setVisibility(View.GONE);
                noRunSheetsLabel.setVisibility(View.VISIBLE);
                // Returning here leaves the adapter and drop-down unset, so the screen shows only
                // the label and whatever buttons were not hidden.
                return;
            }
        }

        // The placeholder sits at index 0, so drop-down index i maps to runsheets.get(i - 1).
        // Picking entry 3 selects runsheets.get(2), and picking the placeholder clears
        // selectedRun.
        if (useDropDown) {
            ArrayList<String> runsheetsStr = new ArrayList<>();
            runsheetsStr.add(getString(R.string.please_select_one));
            for (Runsheet r : runsheets) {
                runsheetsStr.add(Utils.formatRun(runDisplayTemplate, r,
                        locationMap.get(r.getLocationId()),
                        userMap.get(r.getUserId()),
                        vehicleMap.get(r.getVehicleId()), region).toString());
            }
            dropDown.setStringValues(runsheetsStr);
            dropDown.getInputView().setSelection(0);
            dropDown.setOnItemSelectedEvent(() -> {
                int selectedItem = dropDown.getSelectedIndex();
                if (selectedItem > 0)
                    selectedRun = runsheets.get(selectedItem - 1);
                else
                    selectedRun = null;
            });
        } else {
            // The adapter receives the same list reference the activity uses for index lookups in
            // onClick.
            runsheetRecyclerView.setAdapter(new RunsheetAdapter(runsheets));
        }

        // Manual mode hides the list and View run and forces Continue visible. The typed ID, not
        // selectedRun, is what gets returned.
        if (isRunsheetIdManualInput) {
            runsheetCodeTxt.setVisibility(View.VISIBLE);
            instructionTxt.setVisibility(View.VISIBLE);
            noRunSheetsLabel.setVisibility(View.GONE);
            runsheetRecyclerView.setVisibility(View.GONE);
            btnContinue.setVisibility(View.VISIBLE);
            // btnSync exists only when showRefreshBtn is set, which is why the same flag guards it
            // here.
            if (showRefreshBtn) btnSync.setVisibility(View.GONE);
            if (btnViewRun != null) btnViewRun.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Each button finishes with its own result code. Summary, Sync and Select other return an
        // empty intent, and Back uses the overload with no intent.
        if (view == btnSummary) {
            finishWithResult(2007, new Intent());
        } else if (view == btnBack) {
            finishWithResult(3007);
        } else if (view == btnContinue) {
            Intent result = new Intent();
            // if continuing from a manual input of runsheet ID, use it, else if selecting from list use that one
            if (isRunsheetIdManualInput) {
                // this is the ID key representing the runsheet
                String runsheetId = runsheetCodeTxt.getText();
                if (!TextUtils.isEmpty(runsheetId)) {
                    result.putExtra("runsheet.id", runsheetId.trim());
                }
            } else {
                // With no explicit choice, Continue either takes the first runsheet or shows a
                // warning and stays on the screen, depending on autoSelectFirstRunsheet.
                if (selectedRun == null && runsheets.size() > 0) {
                    if (autoSelectFirstRunsheet) {
                        // assumption is that the 1st Runsheet in the list is the selected one
                        selectedRun = runsheets.get(0);
                    } else {
                        showErrorMsg(getString(R.string.warning), getString(R.string.select_runsheet_error_message));
                        return;
                    }
                }
                // An empty string stands for no runsheet id being chosen.
                result.putExtra("runsheet.id", selectedRun != null ? String.valueOf(selectedRun.getId()) : "");
            }
            finishWithResult(2099, result);
        } else if (view == btnViewRun) {
            final Intent result = new Intent();
            // With a non-empty list View run never auto-selects: without a choice it warns and
            // returns. A choice other than the first element, compared by identity, adds
            // hide_startrun "true".
            if (!runsheets.isEmpty()) {
                if (selectedRun == null) {
                    int n = runsheets.size();
                    if (n > 0) {
                        showErrorMsg(getString(R.string.warning), getString(R.string.select_runsheet_error_message));
                    }
                    return;
                } else if (runsheets.get(0) != selectedRun)
                    result.putExtra("hide_startrun", "true");
            }
            result.putExtra("runsheet.id", selectedRun != null ? String.valueOf(selectedRun.getId()) : "");
            finishWithResult(2009, result);
        } else if (view == btnSync) {
            finishWithResult(2090, new Intent());
        } else if (view==btnSelectOther){
            finishWithResult(2083, new Intent());
        }
    }

    /**
     * Builds "#" plus the external id, or the numeric id when that is null, then the user's name
     * and the vehicle registration if the DAOs find them. For id 17 with no external id, a user
     * and a vehicle found, this gives "#17 - <name> / <registration>". Only the DAOs are queried
     * here, not the JSON maps.
     */
    private CharSequence formatSummary(Runsheet run) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        result.append("#").append(run.getExternalId() != null ? run.getExternalId() : String.valueOf(run.getId()));
        User u = userDao.findById(String.valueOf(run.getUserId()));
        if (u != null) {
            result.append(" - ").append(u.getFullName());
        }
        Vehicle v = vehicleDao.findById(String.valueOf(run.getVehicleId()));
        if (v != null) {
            result.append(" / ").append(v.getRegistration());
        }
        return result;
    }

    /**
     * The date comes first, and " - " is added only when something precedes the location name. The
     * location is looked up in the map first, then in the DAO.
     */
    private CharSequence formatLocation(Runsheet run) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        if (run.getCreatedAt() != null) {
            result.append(Utils.formatDate(run.getCreatedAt(),region));
        }
        Location loc = locationMap.get(run.getLocationId());
        if (loc == null) {
            loc = locDao.findById(String.valueOf(run.getLocationId()));
        }
        if (loc != null && loc.getName() != null) {
            result.append(result.length() > 0 ? " - " : "").append(loc.getName());
        }
        return result;
    }

    /**
     * Keeps single-row highlighting and writes the tapped row's runsheet into the activity's
     * selectedRun.
     */
    private class RunsheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Runsheet> runsheets;
        /**
         * The row view clicked last, so a new click can clear its selected state.
         */
        private View previousSelection;

        public RunsheetAdapter(List<Runsheet> runsheets) {
            this.runsheets = runsheets;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // The view type is the layout resource id from getItemViewType, so it is inflated
            // directly.
            final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            final RecyclerView.ViewHolder viewHolder = new RunsheetViewHolder(view);
            view.setOnClickListener(v -> {
                v.setSelected(true);
                if (previousSelection != null && v != previousSelection) {
                    previousSelection.setSelected(false);
                }
                previousSelection = v;
                // In top-only mode, Continue is clickable and enabled only while the row at
                // position 0 is the selected one.
                if (onlyTopRunsheetAvailable) {
                    btnContinue.setClickable(viewHolder.getAdapterPosition() == 0);
                    btnContinue.setEnabled(viewHolder.getAdapterPosition() == 0);
                }
                // The position is read at click time rather than captured when the holder is
                // created, so it follows the row the holder is currently showing.
                selectedRun = runsheets.get(viewHolder.getAdapterPosition());
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RunsheetViewHolder d = (RunsheetViewHolder) holder;
            d.bindData(runsheets.get(position), position);
        }

        @Override
        public int getItemCount() {
            return runsheets.size();
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share a single layout, and that layout's id is the view type
            // onCreateViewHolder inflates.
            return R.layout.runsheet_list_item;
        }

        private class RunsheetViewHolder extends RecyclerView.ViewHolder {
            private TextView runsheetSummary;
            private TextView runsheetDetails;
            private TextView runsheetDate;
            private TextView runsheetStatusLbl;
            private ImageView runsheetStatusIcon;
            private ImageView runsheetNotesIcon;

            private RunsheetViewHolder(View itemView) {
                super(itemView);
                runsheetSummary = (TextView) itemView.findViewById(R.id.runsheet_summary_lbl);
                runsheetDetails = (TextView) itemView.findViewById(R.id.runsheet_details_lbl);
                runsheetDate = (TextView) itemView.findViewById(R.id.runsheet_date_lbl);
                runsheetStatusLbl = (TextView) itemView.findViewById(R.id.runsheet_status_lbl);
                runsheetStatusIcon = (ImageView) itemView.findViewById(R.id.runsheet_status_icon);
                runsheetNotesIcon = (ImageView) itemView.findViewById(R.id.runsheet_notes_icon);
            }

            /**
             * position is the bind-time index, which the top-only icon rule uses. The CREATED
             * label uses getAdapterPosition instead.
             */
            private void bindData(Runsheet run, int position) {
                // The notes icon is only ever made visible here, never hidden again.
                if (runsheetNotesIcon != null) {
                    if (run.getNotes() != null && !run.getNotes().equals("")) {
                        runsheetNotesIcon.setVisibility(View.VISIBLE);
                    }
                }
                // The template path resolves each entity from the JSON maps, falling back to the
                // DAO, then hides the date line because the template supplies the text.
                if (runDisplayTemplate != null) {
                    Location loc = locationMap.get(run.getLocationId());
                    if (loc == null) {
                        loc = locDao.findById(String.valueOf(run.getLocationId()));
                    }
                    User user = userMap.get(run.getUserId());
                    if (user == null) {
                        user = userDao.findById(String.valueOf(run.getUserId()));
                    }
                    Vehicle vehicle = vehicleMap.get(run.getVehicleId());
                    if (vehicle == null) {
                        vehicle = vehicleDao.findById(String.valueOf(run.getVehicleId()));
                    }
                    CharSequence s = Utils.formatRun(runDisplayTemplate, run, loc, user, vehicle, region);
                    runsheetSummary.setText(s);
                    runsheetDate.setVisibility(View.GONE);
                    // The deliver-to line reads suburbsDisplayMap, which only the JSON path fills.
                    if (showDeliveryDetail) {
                        runsheetDetails.setVisibility(View.VISIBLE);
                        runsheetDetails.setText(getString(R.string.deliver_to, suburbsDisplayMap.get(run.getId())));
                    }
                } else {
                    // Without a template, the summary and date labels are filled by the two format
                    // helpers, each one only if the layout has it.
                    if (runsheetSummary != null) runsheetSummary.setText(formatSummary(run));
                    if (runsheetDate != null) runsheetDate.setText(formatLocation(run));
                }

                // if we only want one Runsheet ID to be available, then always grey out the ones after the 1st ID
                if (null != runsheetStatusIcon) {
                    switch (run.getStatus()) {
                        case CREATED:
                            runsheetStatusLbl.setText(R.string.available);
                            runsheetStatusLbl.setTextColor(Color.GREEN);

                            // Any CREATED row other than the top one keeps its "available" text
                            // but draws it in transparent colour.
                            if (onlyTopRunsheetAvailable && getAdapterPosition()!=0) {
                                runsheetStatusLbl.setTextColor(Color.TRANSPARENT);
                            }
                            runsheetStatusIcon.setBackgroundResource(R.drawable.green_circle);
                            break;
                        case OPENED:
                            runsheetStatusLbl.setText(R.string.in_progress);
                            runsheetStatusLbl.setTextColor(Color.BLUE);
                            runsheetStatusIcon.setBackgroundResource(R.drawable.blue_circle);
                            break;
                        case LOAD_VERIFIED:
                            runsheetStatusLbl.setText(R.string.load_verified);
                            runsheetStatusLbl.setTextColor(Color.GREEN);
                            runsheetStatusIcon.setBackgroundResource(R.drawable.green_circle);
                            break;
                        // A COMPLETED row keeps whatever icon background it already had.
                        case COMPLETED:
                            runsheetStatusLbl.setText(R.string.completed);
                            runsheetStatusLbl.setTextColor(Color.MAGENTA);
                            break;
                        case HELD:
                            runsheetStatusLbl.setText(R.string.held);
                            runsheetStatusLbl.setTextColor(Color.YELLOW);
                            runsheetStatusIcon.setBackgroundResource(R.drawable.orange_circle);
                            break;
                        case CANCELLED:
                            runsheetStatusLbl.setText(R.string.cancelled);
                            runsheetStatusLbl.setTextColor(Color.RED);
                            runsheetStatusIcon.setBackgroundResource(R.drawable.red_circle);
                            break;
                    }

                    // In top-only mode every row after the first gets the blue icon, whatever its
                    // status.
                    if (onlyTopRunsheetAvailable && position>0) {
                        runsheetStatusIcon.setBackgroundResource(R.drawable.blue_circle);
                    }
                }

                // if there is only one Runsheet assigned to this driver, let's make that selected
                if (RunsheetAdapter.this.getItemCount() == 1) {
                    itemView.setSelected(true);
                    selectedRun = run;
                }
            }
        }
    }
}
