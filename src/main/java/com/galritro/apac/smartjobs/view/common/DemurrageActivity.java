/*
 * Shows a form for recording a delay on a job: a reason drop-down filled from a JSON reasons list
 * in the settings, a sub-reason drop-down that depends on it, and start and finish date-time
 * inputs. Beside the form is a list of delays already stored for the job. onCreate reads the
 * intent extras (title, job id, reason-only mode, attribute key, prefilled times and reason) and
 * builds the drop-downs through DemurrageReasons. It then loads JobAttribute rows, each holding a
 * JSON array of delays, and shows them through DelayAdapter. onClick returns to the caller via
 * finishWithResult, with code 2035 for back and 2036 for a validated submit.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.ui.CustomInputDateTime;
import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Delay;
import com.galritro.apac.smartjobs.model.JobAttribute;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.SJSettingsProvider;
import com.galritro.apac.smartjobs.utils.SelectableListView;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.StrippedArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Demurrage Screen
 */
public class DemurrageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String LOG_TAG = "DemurrageActivity";

    // UI fields
    private Button btnBack;
    private Button btnSubmit;
    private CustomInputDropDown reasonSpinner;
    private CustomInputDropDown subReasonSpinner;
    private CustomInputDateTime startDateTimeInput;
    private CustomInputDateTime finishDateTimeInput;

    // Common Utilities
    private Utils commonUtils = new Utils(this);
    /**
     * Set from the "reason.only.mode" extra and echoed back in both results. When true, only the
     * reason drop-down stays visible.
     */
    private boolean reasonOnlyMode = false;
    /**
     * Taken from the "job.id" extra, otherwise from the CurrentJob workflow state. It stays null
     * if neither exists.
     */
    private String jobId = null;

    /**
     * JobAttribute key under which stored delays are looked up; the "demurrage.attrib.key" extra
     * overrides it.
     */
    private String demurrageAttributeKey = "demurrage";

    /**
     * Turns a JSON array of objects with an optional "reason" string and an optional "sub_reasons"
     * string array into a TreeMap, so reasons come out in sorted key order. A missing reason
     * becomes the key "" and a missing sub_reasons becomes a null value. A later duplicate reason
     * overwrites the earlier one.
     */
    public static class DemurrageReasons {
        private JSONArray original;
        private TreeMap<String, String[]> reasons;

        public DemurrageReasons(String jsonString) throws JSONException {
            // Throws JSONException when the text is not a JSON array, which is why onCreate wraps
            // its use in a try block.
            this(new JSONArray(jsonString));
        }

        public DemurrageReasons(JSONArray json) {
            // With a null array, both original and reasons stay null.
            if (json != null) {
                original = json;

                try {
                    reasons = new TreeMap<>();
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject entry = json.getJSONObject(i);
                        String r = "";
                        if (entry.has("reason")) {
                            r = entry.getString("reason");
                        }
                        String[] s = null;
                        if (entry.has("sub_reasons")) {
                            JSONArray arr = entry.getJSONArray("sub_reasons");
                            s = new String[arr.length()];
                            for (int j = 0; j < arr.length(); j++) {
                                s[j] = arr.getString(j);
                            }
                        }
                        reasons.put(r, s);
                    }
                } catch (JSONException je) {
                    Log.e(LOG_TAG, Log.getStackTraceString(je));
                }
            }
        }

        /**
         * Returns the map itself, whose sorted key order becomes the drop-down order in onCreate.
         */
        public Map<String, String[]> getReasons() {
            return reasons;
        }

        @Override
        public String toString() {
            return original.toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.demurrage);
        SJSettingsProvider settingsProvider = new SJSettingsProvider(this);

        TextView title = (TextView) this.findViewById(R.id.screen_title);
        if (this.getIntent().hasExtra("title")) {
            String screen_title = this.getIntent().getStringExtra("title");
            String res_id = com.galritro.apac.smartjobs.utils.Utils.generateResourceIdFromString(this, screen_title);
            title.setText(res_id);
        } else {
            title.setText("Demurrage");
        }

        reasonSpinner = (CustomInputDropDown) findViewById(R.id.reason_spinner);
        subReasonSpinner = (CustomInputDropDown) findViewById(R.id.sub_reason_spinner);

        startDateTimeInput = (CustomInputDateTime) findViewById(R.id.start_time_input);
        finishDateTimeInput = (CustomInputDateTime) findViewById(R.id.finish_time_input);

        // Both inputs start at the current time, and the startTime/finishTime extras below
        // overwrite them only if those parse.
        Date today = Calendar.getInstance().getTime();
        startDateTimeInput.setDate(today);
        finishDateTimeInput.setDate(today);

        btnBack = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this);
        btnSubmit = addBottomNavBtn("right", getString(R.string.btn_submit), "button.style.green", true, this);

        SelectableListView delaysList = (SelectableListView) this.findViewById(R.id.delaysList);

        jobId = getIntent().getStringExtra("job.id");
        if (getIntent().hasExtra("reason.only.mode")) {
            // Boolean(String) is true only for "true" in any letter case; any other text gives
            // false.
            reasonOnlyMode = new Boolean(getIntent().getStringExtra("reason.only.mode"));
        }

        if (getIntent().hasExtra("demurrage.attrib.key")) {
            demurrageAttributeKey = getIntent().getStringExtra("demurrage.attrib.key");
        }

        if(reasonOnlyMode){
            subReasonSpinner.setVisibility(View.GONE);
            startDateTimeInput.setVisibility(View.GONE);
            finishDateTimeInput.setVisibility(View.GONE);
            delaysList.setVisibility(View.GONE);
            this.findViewById(R.id.vertical_divider).setVisibility(View.GONE);
        }

        String startTime = this.getIntent().getStringExtra("startTime");
        String finishTime = this.getIntent().getStringExtra("finishTime");
        if (startTime != null && startTime.length() > 0) {
            displayDateTime(startTime, true);
        }
        if (finishTime != null && finishTime.length() > 0) {
            displayDateTime(finishTime, false);
        }

        LayoutInflater inflater2 = getLayoutInflater();
        // The header reuses the item layout with larger text, and it is added before any adapter
        // is set.
        LinearLayout header = (LinearLayout) inflater2.inflate(R.layout.delay_list_item, null);
        ((TextView) header.findViewById(R.id.delay_number)).setTextSize(20);
        ((TextView) header.findViewById(R.id.delay_info)).setTextSize(20);
        delaysList.addHeaderView(header);

        try {
            // Reads "reasons_list" from the "SMARTJOBS" settings. Invalid JSON skips the whole
            // drop-down setup below.
            final DemurrageReasons demurrageReasons = new DemurrageReasons(settingsProvider.getString("reasons_list", "SMARTJOBS"));
            final Map<String, String[]> reasons = demurrageReasons.getReasons();
            ArrayList<String> reasonKeys = new ArrayList<String>(reasons.keySet());
            // Index 0 is a placeholder, and onClick treats it as no reason chosen. For example,
            // [{"reason":"Wait","sub_reasons":["Dock"]},{"reason":"Access"}] gives "Please select
            // one", "Access", "Wait".
            reasonKeys.add(0, "Please select one");
            reasonSpinner.setStringValues(reasonKeys);
            // While read-only, submit records the sub-reason as "n/a".
            subReasonSpinner.setReadOnly(true);

            // A "reason" extra preselects that value once the values are set.
            String r = this.getIntent().getStringExtra("reason");
            if(!TextUtils.isEmpty(r)) {
                reasonSpinner.setSelectedValue(r);
            }

            // Sub reasons only become selectable once a reason that has them is chosen.
            reasonSpinner.setOnItemSelectedEvent(() -> {
                // Clearing and locking first means that switching to a reason without sub-reasons
                // leaves no stale sub-reason.
                subReasonSpinner.removeSelection();
                subReasonSpinner.setReadOnly(true);
                String selectedItem = reasonSpinner.getSelectedValue();
                if (selectedItem != null) {
                    String[] s = reasons.get(selectedItem);
                    // A reason mapped to null or an empty array keeps the sub-reason locked. In
                    // the example above, "Access" yields "n/a" on submit, while "Wait" unlocks
                    // "Please select one", "Dock".
                    if (s != null && s.length != 0) {
                        Log.d(LOG_TAG, TextUtils.join(",", s));
                        ArrayList<String> subReasonKeys = new ArrayList<>(Arrays.asList(s));
                        subReasonKeys.add(0, "Please select one");
                        subReasonSpinner.setStringValues(subReasonKeys);
                        subReasonSpinner.setReadOnly(false);
                    }
                }
            });

        } catch (JSONException je) {
            Log.e(LOG_TAG, Log.getStackTraceString(je));
        }

        // Try to get job ID from workflow state if it was not passed to us in the intent extras.
        if (jobId == null) {
            // Only the value of the first matching CurrentJob row is used.
            List<WorkflowState> wfStates = SmartJobsDao.find(WorkflowState.class).get("key = ?", "CurrentJob");
            if (wfStates != null && wfStates.size() > 0) {
                WorkflowState state = wfStates.get(0);
                jobId = state.getValue();
            }
        }

        // Restore any previously entered demurrage entries for this job.
        List<JobAttribute> jobAttributes = SmartJobsDao.find(JobAttribute.class).get("jobId = ? and key = ?", jobId, demurrageAttributeKey);
        if(jobAttributes != null && jobAttributes.size() > 0) {
            Log.d(LOG_TAG, "Found "+jobAttributes.size()+" existing 'demurrage' entries for job "+jobId);
            ArrayList<Delay> delays = new ArrayList<Delay>();
            for(JobAttribute jobAttribute : jobAttributes) {
                try {
                    // Each stored value is a JSON array of objects with start, finish, reason and
                    // subreason, and the dates are parsed with the same formatter that submit
                    // uses. Any failure ends that attribute's array, but the delays already added
                    // from it are kept.
                    JSONArray jArr = new JSONArray(jobAttribute.getValue());
                    for(int i=0; i<jArr.length(); i++) {
                        JSONObject jObj = jArr.getJSONObject(i);
                        Date startDate = commonUtils.getDateTimeFormatter().parse(jObj.getString("start"));
                        Date finishDate = commonUtils.getDateTimeFormatter().parse(jObj.getString("finish"));
                        Delay delay = new Delay(startDate, finishDate, jObj.getString("reason"), jObj.getString("subreason"));
                        delays.add(delay);
                    }
                }catch(Exception e) {
                    Log.w(LOG_TAG, Log.getStackTraceString(e));
                }
            }
            // The adapter is set only when at least one delay was read, so otherwise only the
            // header shows.
            if(delays.size() > 0) {
                delaysList.setAdapter(new DelayAdapter(this, delays));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity has become visible (it is now "resumed").
    }

    @Override
    public void onClick(View view) {
        // Back returns code 2035 carrying only the job id and the mode, with no delay data.
        if (view == btnBack) {
            Intent acceptIntent = new Intent();

            acceptIntent.putExtra("job.id", jobId);
            acceptIntent.putExtra("reason.only.mode", String.valueOf(reasonOnlyMode));
            finishWithResult(2035, acceptIntent);

        } else if (view == btnSubmit) {
            Intent acceptIntent = new Intent();

            String reason = null;
            String subreason = null;

            // Index 0 is the "Please select one" placeholder, so it maps to a null reason.
            if (reasonSpinner.getSelectedIndex() == 0) {
                reason = null;
            } else {
                reason = reasonSpinner.getSelectedValue();
            }

            if (subReasonSpinner.isReadOnly()) {
                subreason = "n/a";
            } else {
                if (subReasonSpinner.getSelectedIndex() == 0) {
                    subreason = null;
                } else {
                    subreason = subReasonSpinner.getSelectedValue();
                }
            }

            Date start = startDateTimeInput.getDate();
            Date finish = finishDateTimeInput.getDate();
            if (start != null && finish != null) {
                // Seconds are zeroed so that the check and the output work at minute precision. A
                // start of 10:30:45 and a finish of 10:30:10 both become 10:30:00, which is not
                // "before", so the pair is accepted.
                start.setSeconds(0);
                finish.setSeconds(0);

                if (finish.before(start)) {
                    TNDialogKt.showToast(this, "Finish time cannot be before the start time!", Toast.LENGTH_LONG);
                    return;
                }

                // In reason-only mode the hidden inputs still hold their dates, so start and
                // finish are always sent.
                acceptIntent.putExtra("form.delay.start", commonUtils.getDateTimeFormatter().format(start));
                acceptIntent.putExtra("form.delay.finish", commonUtils.getDateTimeFormatter().format(finish));
                acceptIntent.putExtra("form.delay.reason", reason);
                acceptIntent.putExtra("form.delay.subreason", subreason);

                acceptIntent.putExtra("job.id", jobId);
                acceptIntent.putExtra("reason.only.mode", String.valueOf(reasonOnlyMode));

                // Submit returns code 2036 with the formatted times, the reason (null if
                // unselected) and the sub-reason ("n/a", null or the chosen value).
                finishWithResult(2036, acceptIntent);
            } else {
                // Reached when either input has no date; the screen stays open.
                TNDialogKt.showToast(this, "Please input date time!", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Renders each stored delay as a numbered row showing its start, end, own duration and running
     * total. getView inflates a new row on every call rather than reusing convertView.
     */
    private class DelayAdapter extends StrippedArrayAdapter<Delay> {
        public DelayAdapter(Context context, List<Delay> objects) {
            super(context, R.layout.delay_list_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = DemurrageActivity.this.getLayoutInflater();
            LinearLayout content = (LinearLayout) inflater.inflate(R.layout.delay_list_item, null);
            TextView number = (TextView) content.findViewById(R.id.delay_number);
            TextView info = (TextView) content.findViewById(R.id.delay_info);
            Delay d = getItem(position);
            // Row numbers are 1-based, following the list position.
            number.setText("" + (position + 1));

            Duration d1 = new Duration(d.getStartTime().getTime(), d.getFinishTime().getTime());
            // Running total of this row and every earlier row.
            Duration d2 = calculateTotalDuration(position);

            String region = TNUserManager.Companion.getRegion(content.getContext(), true);
            info.setText("Start: " + com.galritro.apac.smartjobs.utils.Utils.formatDate(d.getStartTime(), region) + "\nEnd: " + com.galritro.apac.smartjobs.utils.Utils.formatDate(d.getFinishTime(), region) + "\nDelay time: " + formatDuration(d1) + "\nOverall time: " + formatDuration(d2));

            return colorIt(content, position);
        }

        /**
         * Sums the start-to-finish durations of rows 0 through position. For delays of 30 and 45
         * minutes, row 2 gets 75 minutes.
         */
        private Duration calculateTotalDuration(int position) {
            Duration result = null;
            for (int i = 0; i <= position; i++) {
                Delay d = getItem(i);
                Duration d1 = new Duration(d.getStartTime().getTime(), d.getFinishTime().getTime());
                if (i == 0) {
                    result = d1;
                } else {
                    result = result.plus(d1);
                }
            }
            return result;
        }

        /**
         * Uses whole minutes, with seconds dropped, split into hours and remainder minutes, and
         * adds singular or plural units. For example, 75 gives "1hr 15mins", 60 gives "1hr " and 5
         * gives " 5mins" because of the joining space. Zero gives "0min".
         */
        private String formatDuration(Duration d) {
            long mins = d.getStandardMinutes();
            long h = (mins / 60);
            mins = mins % 60;
            String sH = h == 0 ? "" : Long.toString(h) + (h == 1 ? "hr" : "hrs");
            String sM = mins == 0 ? "" : Long.toString(mins) + (mins == 1 ? "min" : "mins");

            if (sH.length() == 0 && sM.length() == 0) {
                return "0min";
            } else {
                return sH + " " + sM;
            }
        }
    }

    /**
     * Sets the start or finish input from a string parsed by generateDateTimePickerValues. A null
     * calendar or a ParseException leaves the input at its current date.
     */
    private void displayDateTime(String dateTimeStr, Boolean isStartDateTime) {
        Log.d(LOG_TAG, "Parsing '" + dateTimeStr + "' with pattern " + commonUtils.getDateTimeFormatter().toPattern());
        try {
            Calendar calendar = commonUtils.generateDateTimePickerValues(dateTimeStr);
            if (calendar == null)
                return;

            if (isStartDateTime) {
                startDateTimeInput.setDate(calendar.getTime());
            } else {
                finishDateTimeInput.setDate(calendar.getTime());
            }

        } catch (java.text.ParseException e) {
            Log.d(LOG_TAG, "'" + dateTimeStr + "' is not a valid date time expression according to " + commonUtils.getDateTimeFormatter().toPattern());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

}
