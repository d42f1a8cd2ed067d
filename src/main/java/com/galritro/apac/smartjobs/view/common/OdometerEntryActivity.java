/*
 * Collects an odometer reading and returns it to the caller. When the "odometer_start_run" extra
 * is "true", Back is hidden, and the trailer id stored as a RunsheetAttribute of the given
 * runsheet is looked up and returned too. Continue rejects a blank reading; otherwise it finishes
 * with the reading, the start-run flag and, at run start, the trailer id. requestTrailerInfo shows
 * a progress dialog and asks the vehicles endpoint to post into vehiclesObservable. Its observer,
 * registered in onCreate, turns a successful response into spinner entries and closes the dialog.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.galritro.apac.common.net.ApiResponse;
import com.galritro.apac.common.net.CommsConstants;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.comms.retrofit.ObservableRetrofitRequest;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class OdometerEntryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the last parsed vehicles response; populateVehicleSpinner sets it and
     * getSelectedBranch reads it, and it is null before any response.
     */
    JSONArray vehicleJSONArray;
    private Button cancelBtn;
    private Button continueBtn;
    private TextView headerTitle;
    private CustomInputText odoText;
    private TextView trailerReg;
    private Spinner trailerSpinner;
    private StringBuilder enteredValue;
    /**
     * Stays null unless this is a start-run screen and a stored trailerId attribute exists for the
     * runsheet.
     */
    String trailerID = null;

    private boolean startRun = false;
    private ObservableRetrofitRequest observableRetrofitRequest = ObservableRetrofitRequest.Companion.getInstance();
    /**
     * Written by the vehicles request and observed in onCreate.
     */
    private MutableLiveData<ApiResponse> vehiclesObservable = new MutableLiveData<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.odometer_entry);
        setTitle(getString(R.string.odo_title));

        // The observer is bound to this activity's lifecycle. A null response is ignored, leaving
        // any progress dialog up, while any non-null response closes the dialog even when it
        // failed.
        vehiclesObservable.observe(this, response -> {
            if (response != null) {
                if (response.getResponseCode() == CommsConstants.ApiResponseCodes.SUCCESS) {
                    this.populateVehicleSpinner(response.getResponseObject().toString());
                }
                hideProgressDialog();
            }
        });
        cancelBtn = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this);
        continueBtn = addBottomNavBtn("right", getString(R.string.btn_continue), "button.style.green", true, this);
        headerTitle = (TextView) findViewById(R.id.main_content_header);
        headerTitle.setText(getString(R.string.odo_entry_header));
        odoText = (CustomInputText) findViewById(R.id.odo_txt);
        trailerReg = (TextView) findViewById(R.id.currentVehicleText);

        String id = getIntent().getStringExtra("runsheet.id");

        if (getIntent().hasExtra("vehicle.reg")) {
            trailerReg.setText(getIntent().getStringExtra("vehicle.reg"));
        }
        String beginRunExtra = getIntent().getStringExtra("odometer_start_run");
        // Only the exact string "true" marks a start-run; any other value or a missing extra
        // leaves startRun false.
        if (beginRunExtra != null && beginRunExtra.equals("true")) {
            startRun = true;
        }
        if (!startRun) {
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            cancelBtn.setVisibility(View.GONE);
        }
        if (startRun) {
            if (id != null) {
                // Looks up the "trailerId" attribute for this runsheet, and only the first
                // matching row is used.
                List<RunsheetAttribute> trailerIds = SmartJobsDao.find(RunsheetAttribute.class).get("key = ? and runsheetId = ?", "trailerId", id);
                if (trailerIds != null && trailerIds.size() > 0) {
                    RunsheetAttribute temp = trailerIds.get(0);
                    trailerID = temp.getValue();
                }
            }
        }

        // Simulated tap so the odometer input takes focus
        MotionEvent motionEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        // Sends a down and then an up event at (0,0), the pair a real tap produces.
        odoText.dispatchTouchEvent(motionEvent);

        motionEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        odoText.dispatchTouchEvent(motionEvent);
    }

    private void requestTrailerInfo() {
        showProgressDialog(getString(R.string.retrieving_trailer_info));
        // All five filter arguments are null, and the result arrives later through
        // vehiclesObservable rather than as a return value.
        observableRetrofitRequest.getVehiclesAsync(null, null, null, null, null, vehiclesObservable);
    }

    private void populateVehicleSpinner(String response) {
        try {
            List<String> spinnerArray = new ArrayList<>();
            // Expects a top-level JSON array of objects that each carry "registration". A parse
            // error or missing key is caught and logged at debug level, leaving the spinner
            // unchanged.
            vehicleJSONArray = new JSONArray(response);
            for (int i = 0; i < vehicleJSONArray.length(); i++) {
                JSONObject temp = (JSONObject) vehicleJSONArray.get(i);
                spinnerArray.add(temp.getString("registration"));
            }
            ArrayAdapter<String> spinnerArrayAdapter;
            spinnerArrayAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, spinnerArray);
            trailerSpinner.setAdapter(spinnerArrayAdapter);
        } catch (Exception e) {
            Timber.d("Error populating vehicles : %s", e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        Intent result;
        if ((view == continueBtn)) {
            // A null or whitespace-only reading shows an error and keeps the screen open.
            if (odoText.getText() == null || odoText.getText().trim().equals("")) {
                showErrorMsg(getString(R.string.odo_reading_error_title), getString(R.string.odo_reading_error_message));
            } else {
                result = new Intent();
                // The flag is sent as the string "true" or "false", and the trailer extra is added
                // only at run start, possibly as null.
                result.putExtra("odometer_start_run", String.valueOf(startRun));
                if (startRun) {
                    result.putExtra("trailer", trailerID);
                }
                result.putExtra("odometer", odoText.getText());
                finishWithResult(2069, result);
            }
        } else if (view == cancelBtn) {
            finishWithResult(2079);
        }
    }

    /**
     * Returns the first vehicle whose "name" matches, or an empty JSONObject when none does or
     * JSON access fails. vehicleJSONArray must be set first, since only JSONException is caught.
     */
    JSONObject getSelectedBranch(String name) {
        try {
            for (int i = 0; i < vehicleJSONArray.length(); i++) {
                JSONObject branch = (JSONObject) vehicleJSONArray.get(i);
                if (branch.getString("name").equals(name)) {
                    return branch;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
}
