/*
 * Lets the user keep the current vehicle or pick another one, and returns its id, registration and
 * registration state to the caller as an activity result. onCreate reads string intent extras into
 * flags, loads the current vehicle from the WorkflowState table or from commonUtils settings, and
 * asks the server for a vehicle list. Every server response goes to one LiveData observer. The
 * observer rebuilds the shared adapter and a map from display text to VehicleHolder. onClick later
 * reads that map to resolve the user's choice. The observer is registered before any request, so
 * no response is lost.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.net.ApiResponse;
import com.galritro.apac.common.net.CommsConstants;
import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.comms.retrofit.ObservableRetrofitRequest;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class VehicleConfirmationActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Current vehicle values. They are loaded in onCreate, replaced by autocomplete item clicks or
	 * spinner selection, and compared with the chosen rego to decide whether the vehicle changed.
	 */
	private String vehicleId = "";
	private String vehicleRego = "";
	private String vehicleState = "";
	boolean useAutoComplete = false;
	private boolean isLoadNumber = false;
	private boolean isConfirmVehicle = false;
	private boolean isEditable = false;
	private boolean useSmartJobsRego = false;
	private boolean useNameAsRego = false;
	private boolean showVehicleChangeMsg = true;
	private ArrayAdapter<String> vehicleAdapter = null;
	private CustomInputText autoCompleteTextView;
	private Button btnBack;
	private Button btnContinue;
    private JSONArray vehicleJSONArray;
	/**
	 * Keys are display strings "name [registration]", rebuilt on every successful response. Typed
	 * text resolves only when it matches one of these strings exactly.
	 */
	private HashMap<String, VehicleHolder> vehicleRegHashMap = new HashMap<>();
    private String vehicleTypeToRequest = null;
	private String vehicleLocationToRequest = null;
	private String vehicleLookupDirection = null;
	private TextView vehicleReg;
    private Utils commonUtils;
	private CustomInputDropDown vehicleSpinner;
	private String noVehicleSelectedMsg;
	private String errorMsg;
	private String vehicleChangeMsg;
	/**
	 * Static, so it is shared by all instances. The observer reads it to decide whether to touch
	 * the views.
	 */
	static boolean isActivityDisplayed = true;
	private ObservableRetrofitRequest observableRetrofitRequest = ObservableRetrofitRequest.Companion.getInstance();
	/**
	 * Receives the response of every getVehiclesAsync call, both the initial list and lookups
	 * fired by typing.
	 */
	private MutableLiveData<ApiResponse> vehiclesObservable = new MutableLiveData<>();
    /**
     * Either "registration" or "name". It picks which settings value fills vehicleRego and which
     * JSON field the observer compares when choosing the preselected spinner row.
     */
    private String filterField = "registration";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_selection);

		SJApplication app = (SJApplication) getApplication();
		commonUtils = ((SJApplication) getApplicationContext()).commonUtils;

		btnBack = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this);
		btnContinue = addBottomNavBtn("right", getString(R.string.btn_continue), "button.style.green", true, this);

		vehicleReg = findViewById(R.id.currentVehicleText);
		vehicleSpinner = findViewById(R.id.vehicle_spinner);
		TextView confirmVehicleHint = findViewById(R.id.confirm_vehicle_hint);
		TextView vehicleHint = findViewById(R.id.vehicle_hint);
		autoCompleteTextView = findViewById(R.id.vehicle_edit_text);
		TextView titleText = findViewById(R.id.title_text);
		TextView workflowVersionTxt = findViewById(R.id.workflow_version_txt);

		// Returns true for every action, so the view consumes all IME actions. The keyboard is
		// hidden only for Done.
		autoCompleteTextView.getAutoCompleteInputView().setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hideSoftInput(this, v);
			}
			return true;
		});

		if (getIntent().hasExtra("CONFIRM_VEHICLE_MODE") && getIntent().getStringExtra("CONFIRM_VEHICLE_MODE").equals("mode_editable")) {
			isEditable = true;
		}

		String titleTextResource = getString(R.string.header_veh_selection);

		if (getIntent().hasExtra("TITLE_TEXT")) {
			titleTextResource = com.galritro.apac.smartjobs.utils.Utils.generateResourceIdFromString(this, getIntent().getStringExtra("TITLE_TEXT"));
		}

		if (getIntent().hasExtra("CONFIRM_VEHICLE_LOAD_NUMBER")) {
			// Flags arrive as strings. Boolean.valueOf gives true only for "true" in any case, and
			// false for anything else, including null.
			isLoadNumber = Boolean.valueOf(getIntent().getStringExtra("CONFIRM_VEHICLE_LOAD_NUMBER"));
		}

		if (getIntent().hasExtra("IS_CONFIRM_VEHICLE")) {
			isConfirmVehicle = Boolean.valueOf(getIntent().getStringExtra("IS_CONFIRM_VEHICLE"));
		}

        if (getIntent().hasExtra("VEHICLE_TYPE_TO_REQUEST")) {
            vehicleTypeToRequest = getIntent().getStringExtra("VEHICLE_TYPE_TO_REQUEST");
        }

		if (getIntent().hasExtra("VEHICLE_LOCATION_TO_REQUEST")) {
			vehicleLocationToRequest = getIntent().getStringExtra("VEHICLE_LOCATION_TO_REQUEST");
		}

		if (getIntent().hasExtra("CONFIRM_VEHICLE_AUTOCOMPLETE")) {
			useAutoComplete = Boolean.valueOf(getIntent().getStringExtra("CONFIRM_VEHICLE_AUTOCOMPLETE"));
		}

		if (getIntent().hasExtra("CONFIRM_VEHICLE_USE_SMARTJOBS_REGO")) {
			useSmartJobsRego = Boolean.valueOf(getIntent().getStringExtra("CONFIRM_VEHICLE_USE_SMARTJOBS_REGO"));
		}

		if (getIntent().hasExtra("SHOW_VEHICLE_CHANGE_MSG")) {
			showVehicleChangeMsg = Boolean.valueOf(getIntent().getStringExtra("SHOW_VEHICLE_CHANGE_MSG"));
		}

		if (getIntent().hasExtra("CONFIRM_VEHICLE_USE_VEHICLE_NAME_AS_REGO")) {
			useNameAsRego = Boolean.valueOf(getIntent().getStringExtra("CONFIRM_VEHICLE_USE_VEHICLE_NAME_AS_REGO"));
		}

        if (getIntent().hasExtra("CONFIRM_VEHICLE_LOOKUP_DIRECTION")) {
            vehicleLookupDirection = getIntent().getStringExtra("CONFIRM_VEHICLE_LOOKUP_DIRECTION");
        }

		if (useNameAsRego) {
			filterField = "name";
		}

		if (getIntent().hasExtra("NO_SELECTED_VEHICLE_MSG")) {
			noVehicleSelectedMsg = getIntent().getStringExtra("NO_SELECTED_VEHICLE_MSG");
		}

		if (getIntent().hasExtra("NO_SELECTED_VEHICLE_ERROR")) {
			errorMsg = getIntent().getStringExtra("NO_SELECTED_VEHICLE_ERROR");
		}

		if (getIntent().hasExtra("VEHICLE_CHANGE_MSG")) {
			vehicleChangeMsg = getIntent().getStringExtra("VEHICLE_CHANGE_MSG");
		}

		if (noVehicleSelectedMsg != null) {
			vehicleReg.setText(noVehicleSelectedMsg);
		}

		if (getIntent().hasExtra("VIEW_BACK_BTN_TEXT")) {
			btnBack.setText(getIntent().getStringExtra("VIEW_BACK_BTN_TEXT"));
		}

		titleText.setText(titleTextResource);
		workflowVersionTxt.setText(getString(R.string.company_workflow_version_2, app.getCompanyWorkflowVersion()));

		if (isConfirmVehicle) {
			confirmVehicleHint.setVisibility(View.VISIBLE);
		}

		if (isLoadNumber) {
			vehicleHint.setText(R.string.confirm_load_number);
			autoCompleteTextView.setTitle(getString(R.string.load_number));
			autoCompleteTextView.setHint(getString(R.string.enter_load_number));
		}

		// Must run before requestVehicles below so the response has an observer. LiveData delivers
		// it only once the activity is started, after the rest of onCreate has run.
		setVehicleRequestObservable();

		if (useSmartJobsRego) {

			// Each key uses only the first matching row. A missing key leaves the field at its
			// empty default.
			Dao dao = SmartJobsDao.find(WorkflowState.class);
			List<WorkflowState> vehicleIdList = dao.get("key = ?", "CurrentVehicleId");

			if (vehicleIdList != null && vehicleIdList.size() > 0) {
				WorkflowState vehId = vehicleIdList.get(0);
				vehicleId = vehId.getValue();
			}

			List<WorkflowState> regoList = dao.get("key = ?", "CurrentRego");

			if (regoList != null && regoList.size() > 0) {
				WorkflowState rego = regoList.get(0);
				vehicleRego = rego.getValue();
			}

			List<WorkflowState> vehicleStateList = dao.get("key = ?", "CurrentVehicleState");

			if (vehicleStateList != null && vehicleStateList.size() > 0) {
				WorkflowState state = vehicleStateList.get(0);
				vehicleState = state.getValue();
			}
		} else {
			vehicleId = commonUtils.vehicleId();
			vehicleState = commonUtils.vehicleState();
		}

		// If neither source gave a rego, all three values come from settings. This overwrites an
		// id or state already read from the workflow table.
		if (TextUtils.isEmpty(vehicleRego)) {
			vehicleId = commonUtils.vehicleId();
			vehicleState = commonUtils.vehicleState();

            if (filterField.equals("name")) {
                vehicleRego = commonUtils.vehicleName();
            } else {
                vehicleRego = commonUtils.vehicleRegistration();
            }
		}

		Timber.i("Retrieved vehicle id %s, and rego %s from DB", vehicleId, vehicleRego);

		// Show our vehicle rego (if have one) and hit the API for a list of vehicles to show in the autocomplete text box / dropdown
		if (!com.galritro.apac.smartjobs.utils.Utils.isEmpty(vehicleRego) && vehicleId != null) {
			vehicleReg.setText(vehicleRego);

            if (useAutoComplete) {
                requestVehicles(vehicleRego, null, true);

                // The threshold is raised while the current rego is filled in, so setText cannot
                // reach the filter and fire a lookup. It is then set back to 1 for typing.
                autoCompleteTextView.getAutoCompleteInputView().setThreshold(Integer.MAX_VALUE);

                autoCompleteTextView.setText(vehicleRego);

                autoCompleteTextView.getAutoCompleteInputView().setThreshold(1);

                // The first tap clears the prefilled rego and the list, then removes itself so
                // later taps keep the user's text.
                autoCompleteTextView.setOnClickRunnable(() -> {
                    autoCompleteTextView.setText("");
                    vehicleAdapter.clear();
                    vehicleAdapter.notifyDataSetChanged();
                    autoCompleteTextView.setOnClickRunnable(null);
                });
            }
		} else {
			// No current vehicle and not editable, so the continue button is hidden
			if (!isEditable) {
				// Without a current vehicle in read-only mode there is nothing to confirm, so only
				// back remains.
				btnContinue.setVisibility(View.GONE);
			}
		}

		// if we are only showing autocomplete, we will request the list of vehicles as we go
		if (isEditable) {
			// Creates the adapter the observer fills. It must exist before the first response
			// arrives.
			setVehicleAdapter();

			if (useAutoComplete) {
				autoCompleteTextView.setVisibility(View.VISIBLE);
				// Enter hides the keyboard, but the handler returns false so the key event still
				// propagates.
				autoCompleteTextView.setOnKeyListener((v, keyCode, event) -> {
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						hideSoftInput(getApplicationContext(), v);
					}
					return false;
				});
			} else {
				// Show all the vehicles we have in the spinner the user can select from.
				ArrayAdapter<String> vehicleAdapter = new ArrayAdapter<>(getApplicationContext(),
						android.R.layout.simple_spinner_item);
				vehicleAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

				vehicleHint.setText(TextUtils.isEmpty(vehicleRego) ? R.string.veh_selection_select_vehicle : R.string.veh_selection_select_another_vehicle);

				vehicleSpinner.setVisibility(View.VISIBLE);
				// The spinner is filled from one initial request with an empty search term. The
				// true flag shows the progress dialog.
				requestVehicles("", null, true);
			}
		}
	}

	private void setVehicleRequestObservable() {

		vehiclesObservable.observe(this, response -> {

			if (response != null && response.getResponseObject() != null) {

				if (response.getResponseCode() == CommsConstants.ApiResponseCodes.SUCCESS) {
					try {
						if (response.getResponseObject() != null) {
							vehicleJSONArray = new JSONArray(response.getResponseObject().toString());
							vehicleRegHashMap.clear();
							// The list is rebuilt from scratch on each success. A JSON item
							// missing any of the four fields throws out of the loop, leaving the
							// entries added so far.
							vehicleAdapter.clear();
							int selectedIndex = 0;

							for (int i = 0; i < vehicleJSONArray.length(); i++) {
								JSONObject vehicleItem = (JSONObject) vehicleJSONArray.get(i);
								String id = vehicleItem.getString("id");
								String name = vehicleItem.getString("name");
								String registration = vehicleItem.getString("registration");
								String registrationState = vehicleItem.getString("registrationState");
								String itemText = name + " [" + registration + "]";
								vehicleAdapter.add(itemText);
								vehicleRegHashMap.put(itemText, new VehicleHolder(id, registration, registrationState));

								// The last match wins, and with no match selectedIndex stays 0.
								// Example: vehicleRego "abc123" with filterField "registration"
								// matches an item whose registration is "ABC123", because the
								// compare ignores case.
								if (vehicleRego != null && vehicleRego.equalsIgnoreCase(filterField.equals("name") ? name : registration)) {
									selectedIndex = i;
								}
							}

							// only update the views while the activity is displayed
							if (isActivityDisplayed) {
								if (!useAutoComplete) {
									populateVehicleSpinner(selectedIndex);
								} else {
									vehicleAdapter.notifyDataSetChanged();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Timber.d("Error populating vehicles : %s", e.getMessage());
					}
				} else {
					// Falls back to -1 when no HTTP code came back, so the message still has a
					// number.
					int httpResponseCode = (response.getHttpResponseCode() != null) ?
							response.getHttpResponseCode() : -1;

					Timber.d("Failed to retrieve vehicles: %s", response.getResponseObject().toString());

					// Failure is fatal: dismissing the error exits the activity.
					showErrorMsg(getString(R.string.error), getString(R.string.retrieve_vehicle_error, httpResponseCode),
							() -> exit());
				}

				// Runs after every response, including lookups that never showed the dialog.
				hideProgressDialog();

			} else {
				Timber.d("Failed to retrieve vehicles");

				showErrorMsg(getString(R.string.error), getString(R.string.retrieve_vehicle_error_and_retry),
						() -> exit());

				hideProgressDialog();
			}
		});
	}

	private void requestVehicles(String rego, String registrationState, boolean isInitialRequest) {

		if (isInitialRequest) {
			// Only initial requests show a progress dialog. Lookups fired while typing run
			// silently.
			showProgressDialog(getString(R.string.retrieving_vehicles));
		}

		observableRetrofitRequest.getVehiclesAsync(vehicleLocationToRequest, vehicleTypeToRequest,
				vehicleLookupDirection,	rego, registrationState, vehiclesObservable);
	}

	private void setVehicleAdapter() {
		final Filter filter = new Filter() {
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Data results are never produced, because performFiltering returns empty
				// FilterResults. The dropdown is refreshed by the observer instead.
				if (results != null && results.values != null) {
					vehicleAdapter.clear();
					@SuppressWarnings("unchecked")
					ArrayList<String> resultList = (ArrayList<String>) results.values;

					for (String item : resultList) {
						vehicleAdapter.add(item);
					}

					vehicleAdapter.notifyDataSetChanged();
					autoCompleteTextView.getAutoCompleteInputView().showDropDown();
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Android runs this method off the main thread. It only fires a request, and the
				// result comes back through vehiclesObservable.
				FilterResults filterResults = new FilterResults();

				if (constraint != null) {
					String filter = constraint.toString();

					// The autocomplete threshold is 1, but a lookup needs at least 2 non-blank
					// characters. For example, "A" sends nothing and "AB" sends a request for
					// "AB".
					if (filter.trim().length() >= 2) {
						requestVehicles(filter, null, false);
					}
				}

				return filterResults;
			}
		};

		// getFilter is overridden so the autocomplete view uses the request-firing filter above
		// instead of ArrayAdapter's local prefix filter.
		vehicleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line) {
			@Override
			public Filter getFilter() {
				return filter;
			}
		};

		autoCompleteTextView.getAutoCompleteInputView().setAdapter(vehicleAdapter);
		// With automatic notify off, the observer's clear and add calls do not redraw the list
		// until notifyDataSetChanged is called explicitly.
		vehicleAdapter.setNotifyOnChange(false);

		// A click sets only id and state. The rego is resolved from the typed text when Continue
		// is pressed.
		autoCompleteTextView.getAutoCompleteInputView().setOnItemClickListener((parent, view, position, id) -> {
			VehicleHolder holder = vehicleRegHashMap.get(vehicleAdapter.getItem(position));
			if (holder != null) {
				vehicleId = holder.getId();
				vehicleState = holder.getState();
			}
		});
	}

	private void populateVehicleSpinner(int selectedIndex) {
		// The adapter is reattached on every response, then the preselected row is set.
		vehicleSpinner.getInputView().setAdapter(vehicleAdapter);
		vehicleSpinner.getInputView().setSelection(selectedIndex);
	}

	@Override
	public void onClick(View v) {

		if (v == btnBack) {
			// Back returns result code 2074 with no extras.
			finishWithResult(2074, new Intent());
		} else if (v == btnContinue) {
			if (isEditable) {
				String rego = "";

				if (useAutoComplete) {
					String typedRegoItem = autoCompleteTextView.getText().trim();

					if (vehicleRegHashMap.size() > 0) {
						// Looks up the map when the text differs from the shown current rego and
						// either no current vehicle is shown or the text is non-empty. Otherwise
						// it keeps the shown rego. Example: current "ABC123" and a cleared field
						// give "ABC123". Picking "Truck [XYZ789]" gives "XYZ789".
						if (!typedRegoItem.equals(vehicleReg.getText().toString()) &&
								(vehicleReg.getText().toString().equals(noVehicleSelectedMsg) || !typedRegoItem.isEmpty())) {
							if (vehicleRegHashMap.get(typedRegoItem) != null) {
								rego = vehicleRegHashMap.get(typedRegoItem).getRego();
							}
						} else {
							rego = vehicleReg.getText().toString();
						}
					}

					// Covers an empty map and typed text that matches no key. In both cases rego
					// is still empty.
					if (rego == null || rego.length() <= 0) {
						showErrorMsg(getString(R.string.error), (errorMsg == null) ?
								getString(R.string.select_a_vehicle_error_message) : errorMsg);
						return;
					}

					// A rego different from the current one is accepted only when the typed text
					// is an exact map key.
					if (!rego.equals(vehicleRego) && !vehicleRegHashMap.containsKey(typedRegoItem)) {
						showErrorMsg(getString(R.string.error), (errorMsg == null) ?
								getString(R.string.select_valid_vehicle_error_message) : errorMsg);
						return;
					}
				} else { // use spinner
					// With no selection, or a selection not in the map, the current rego is kept.
					if (vehicleSpinner.getSelectedItem() != null &&
							vehicleRegHashMap.get(vehicleSpinner.getSelectedItem().toString()) != null) {
						VehicleHolder vehicleHolder = vehicleRegHashMap.get(vehicleSpinner.getSelectedItem().toString());

						if (vehicleHolder != null) {
							vehicleId = vehicleHolder.getId();
							vehicleState = vehicleHolder.getState();
							rego = vehicleHolder.getRego();
						}
					} else {
						rego = vehicleRego;
					}
				}

				// This fails only when there is neither a current vehicle nor a chosen one.
				if (com.galritro.apac.smartjobs.utils.Utils.isBlank(vehicleRego) &&
						 com.galritro.apac.smartjobs.utils.Utils.isBlank(rego)) {
					showErrorMsg(getString(R.string.error), getString(R.string.select_a_vehicle_error_message));
				} else {
					// A different rego needs confirmation. Confirming continues with changed set
					// to true, and cancel does nothing.
					if (showVehicleChangeMsg && (rego == null || !rego.equals(vehicleRego))) {
                        final String confirmMsg = vehicleChangeMsg == null ? getString(R.string.already_select_another_vehicle_confirm) : vehicleChangeMsg;
						final String finalRego = rego;
						showConfirmationDialog(confirmMsg, () -> continueWithSelectedVehicle(finalRego, true), null);
					} else {
						// Changed is true only when rego is non-null and differs from the current
						// rego.
						continueWithSelectedVehicle(rego, rego != null && !rego.equals(vehicleRego));
					}
				}
			} else {
				// In read-only mode the settings values are returned as they are. The id is passed
				// through String.valueOf.
				Timber.i("Continuing with vehicle rego %s from Settings db", commonUtils.vehicleRegistration());
				Intent returnIntent = new Intent();
				returnIntent.putExtra("vehicle.id", String.valueOf(commonUtils.vehicleId()));
				returnIntent.putExtra("vehicle.registration", commonUtils.vehicleRegistration());
				returnIntent.putExtra("vehicle.state", commonUtils.vehicleState());
				finishWithResult(2006, returnIntent);
			}
		}
	}

	/**
	 * Unless useSmartJobsRego is set, an unchanged vehicle returns 2006 with no extras. Otherwise
	 * both rego and vehicleId must be non-empty. If either is empty, an error is shown and the
	 * activity stays open.
	 */
	private void continueWithSelectedVehicle(String rego, boolean hasUpdatedVehicle) {
		Timber.i("Continuing with vehicle rego %s vehicle changed: %s", rego, hasUpdatedVehicle);

		Intent returnIntent = new Intent();

		// if we haven't updated our vehicle, let's just skip all of this
        if (!hasUpdatedVehicle && !useSmartJobsRego) {
            finishWithResult(2006, returnIntent);
        } else if (TextUtils.isEmpty(rego) || TextUtils.isEmpty(vehicleId)) {
            showErrorMsg(getString(R.string.error), getString(R.string.no_vehicle_info_error_message));
        } else {
            returnIntent.putExtra("vehicle.id", vehicleId);
            returnIntent.putExtra("vehicle.registration", rego);
            returnIntent.putExtra("vehicle.state", vehicleState);
            finishWithResult(2006, returnIntent);
		}
	}
}
