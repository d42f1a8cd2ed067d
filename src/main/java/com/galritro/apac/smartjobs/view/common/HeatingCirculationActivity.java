/*
 * Lets the user pick a heating or circulation type and a start and finish time, and lists the
 * entries already saved for the job. onCreate fills the inputs with the current time, then with
 * any startTime or finishTime extras. It then loads the job's "heading" attributes as JSON arrays
 * into HeatingInfo rows. onClick checks that finish is not before start and returns the type and
 * both formatted times as result extras. The inner adapter shows each entry's own run time and a
 * running total over all rows up to it.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.ui.CustomInputDateTime;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.HeatingInfo;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobAttribute;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SelectableListView;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.StrippedArrayAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;

public class HeatingCirculationActivity extends BaseActivity implements View.OnClickListener, TimePicker.OnTimeChangedListener {

    private static final String LOG_TAG = "HeatCirculationActivity";

    private Button btnBack;
    private Button btnSubmit;
    private RadioGroup itemType;
    private CustomInputDateTime startDateTimeInput;
    private CustomInputDateTime finishDateTimeInput;
    /**
     * The same Utils instance supplies the date formatter for parsing stored entries, for
     * formatting submitted times and for reading the startTime/finishTime extras, so all three use
     * one text format.
     */
    private Utils commonUtils = new Utils(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.heating);

        TextView headerText = (TextView) findViewById(R.id.title);
        if (getIntent().hasExtra("title")) {
            // The title extra is a resource name that is turned into a string resource id, not
            // text shown as it is.
            headerText.setText(com.galritro.apac.smartjobs.utils.Utils.generateResourceIdFromString(this, getIntent().getStringExtra("title")));
        } else {
            headerText.setText(R.string.heating_circulation);
        }

        String jobId = getIntent().getStringExtra("job.id");

        SelectableListView entriesList = (SelectableListView) findViewById(R.id.entriesList);
        itemType = (RadioGroup) findViewById(R.id.itemType);
        startDateTimeInput = (CustomInputDateTime) findViewById(R.id.start_time_input);
        finishDateTimeInput = (CustomInputDateTime) findViewById(R.id.finish_time_input);

        Date currentDate = Calendar.getInstance().getTime();
        // Both inputs start at the current time; displayDateTime below overrides them only when a
        // matching extra is present and parses.
        startDateTimeInput.setDate(currentDate); // Set to current date by default
        finishDateTimeInput.setDate(currentDate); // Set to current date by default

        // The job id comes only from the intent here, so the description stays unset when the id
        // is found later from the CurrentJob workflow state.
        Job currentJob = jobId == null ? null : SmartJobsDao.find(Job.class).findById(jobId);
        TextView formDesc = (TextView) findViewById(R.id.formDesc);
        if (currentJob != null) {
            formDesc.setText(getString(R.string.heating_circulation_description, currentJob.getExternalId()));
        }

        btnBack = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this);
        btnSubmit = addBottomNavBtn("right", getString(R.string.btn_submit), "button.style.green", true, this);

        String startTime = getIntent().getStringExtra("startTime");
        String finishTime = getIntent().getStringExtra("finishTime");

        if (startTime != null && startTime.length() > 0) {
            displayDateTime(startTime, true);
        }
        if (finishTime != null && finishTime.length() > 0) {
            displayDateTime(finishTime, false);
        }

        // Without a job.id extra, the job is taken from the first CurrentJob workflow state row,
        // and this id is used only to look up saved heating entries.
        if (jobId == null) {
            Dao<WorkflowState> workflowStateDao = SmartJobsDao.find(WorkflowState.class);
            List<WorkflowState> jobCurrent = workflowStateDao.get("key = ?", "CurrentJob");
            if (jobCurrent != null && jobCurrent.size() > 0) {
                jobId = jobCurrent.get(0).getValue();
            }
        }

        // Get any existing 'heating' attributes for current job
        Dao<JobAttribute> jobAttrDao = SmartJobsDao.find(JobAttribute.class);
        List<JobAttribute> heatingAttrList = jobId == null ? null : jobAttrDao.get("jobId = ? and key = ?", jobId, "heating");

        // A list item layout is reused as a fixed header row with larger text; it is added whether
        // or not any entries follow.
        LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.heating_list_item, null);
        TextView typePanel = (TextView) headerLayout.findViewById(R.id.type_panel);
        typePanel.setTextSize(20);

        TextView infoPanel = (TextView) headerLayout.findViewById(R.id.info_panel);
        infoPanel.setTextSize(20);
        entriesList.addHeaderView(headerLayout);

        if (heatingAttrList != null && heatingAttrList.size() > 0) {
            Log.d(LOG_TAG, "Found " + heatingAttrList.size() + " existing '" + "heating" + "' entries for job " + jobId);

            List<HeatingInfo> heatingList = new ArrayList<HeatingInfo>();
            for (JobAttribute jobAttr : heatingAttrList) {
                String json = jobAttr.getValue();

                // The try wraps the whole array, so one bad object or unparseable date drops the
                // rest of that attribute's entries. Other attributes are still read.
                try {
                    JSONArray heatingArray = new JSONArray(json);
                    for (int i = 0; i < heatingArray.length(); i++) {
                        JSONObject heatingObj = heatingArray.getJSONObject(i);

                        Date start = commonUtils.getDateTimeFormatter().parse(heatingObj.getString("start"));
                        Date finish = commonUtils.getDateTimeFormatter().parse(heatingObj.getString("finish"));
                        heatingList.add(new HeatingInfo(heatingObj.getString("type"), start, finish));
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, Log.getStackTraceString(e));
                }
            }
            // The adapter is set only when at least one entry parsed, so the list otherwise shows
            // just the header.
            if (heatingList.size() > 0) {
                entriesList.setAdapter(new HeatingInfoAdapter(HeatingCirculationActivity.this, heatingList));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            // 2033 is the result code for leaving without submitting; no data is returned.
            finishWithResult(2033);
        } else if (v == btnSubmit) {
            Intent data = new Intent();

            String type = ((RadioButton) findViewById(itemType.getCheckedRadioButtonId())).getText().toString();
            Date startDate = startDateTimeInput.getDate();
            Date finishDate = finishDateTimeInput.getDate();

            if (startDate != null && finishDate != null) {
                // Ignore seconds on the times
                startDate.setSeconds(0);
                finishDate.setSeconds(0);

                // Equal times pass, so a zero-length entry can be submitted; only a finish
                // strictly before the start is rejected, and the activity stays open.
                if (finishDate.before(startDate)) {
                    TNDialogKt.showToast(this, getString(R.string.start_finish_time_error), Toast.LENGTH_LONG);
                    return;
                }
                // The type is the visible text of the checked radio button, not its id.
                data.putExtra("form.heating.type", type);
                data.putExtra("form.heating.start", commonUtils.getDateTimeFormatter().format(startDate));
                data.putExtra("form.heating.finish", commonUtils.getDateTimeFormatter().format(finishDate));

                // 2034 marks a submitted entry; the times use the same formatter that onCreate
                // uses to parse saved entries.
                finishWithResult(2034, data);
            } else {
                TNDialogKt.showToast(this, getString(R.string.input_date_time_request), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Sets one of the two inputs from a date time expression; on a ParseException it only logs the
     * expected pattern and leaves the input at its earlier value.
     */
    private void displayDateTime(String dateTimeExpression, Boolean isStart) {
        try {
            Calendar now = commonUtils.generateDateTimePickerValues(dateTimeExpression);
            if (isStart) {
                startDateTimeInput.setDate(now.getTime());
            } else {
                finishDateTimeInput.setDate(now.getTime());
            }
        } catch (ParseException e) {
            Log.d(LOG_TAG, "'" + dateTimeExpression + "' is not a valid date time expression according to " +
                    commonUtils.getDateTimeFormatter().toPattern()
            );
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    }

    /**
     * Rows are in list order, which the running total depends on: each row's overall time covers
     * itself and every row above it.
     */
    private class HeatingInfoAdapter extends StrippedArrayAdapter<HeatingInfo> {

        public HeatingInfoAdapter(Context context, List<HeatingInfo> heatingList) {
            super(context, R.layout.heating_list_item, heatingList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated for each call, so convertView is not reused.
            LinearLayout heatingItemView = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.heating_list_item, null);
            TextView typePanel = (TextView) heatingItemView.findViewById(R.id.type_panel);
            TextView infoPanel = (TextView) heatingItemView.findViewById(R.id.info_panel);
            HeatingInfo heating = getItem(position);
            typePanel.setText(heating.getType());

            // The run time is finish minus start in milliseconds; a stored finish earlier than its
            // start gives a negative Duration.
            Duration runTime = new Duration(heating.getStartTime().getTime(), heating.getFinishTime().getTime());
            Duration overallTime = calculateOverallTimeFor(position, runTime);

            // The user's region is passed to formatDate as its second argument, for both times.
            String unit = TNUserManager.Companion.getRegion(HeatingCirculationActivity.this, true);
            infoPanel.setText(getString(R.string.heating_circulation_info,
                            com.galritro.apac.smartjobs.utils.Utils.formatDate(heating.getStartTime(), unit),
                            com.galritro.apac.smartjobs.utils.Utils.formatDate(heating.getFinishTime(), unit),
                            formatDuration(runTime),
                            formatDuration(overallTime)
                    )
            );
            return colorIt(heatingItemView, position);
        }

        /**
         * Walks back from position to 0 and adds each earlier entry's run time, one recursion step
         * per row. For rows of 30, 45 and 20 minutes, position 2 returns 20+45+30 = 95 minutes.
         */
        private Duration calculateOverallTimeFor(int position, Duration accumulatedRunTime) {
            if (position == 0) {
                return accumulatedRunTime;
            }
            position--;
            HeatingInfo previous = getItem(position);
            accumulatedRunTime = accumulatedRunTime.plus(new Duration(previous.getStartTime().getTime(), previous.getFinishTime().getTime()));
            return calculateOverallTimeFor(position, accumulatedRunTime);
        }

        private String formatDuration(Duration duration) {
            // getStandardMinutes drops leftover seconds, so 59 seconds shows as "0min".
            long standardMinutes = duration.getStandardMinutes();
            // For example, 95 minutes gives 1 and 35, which becomes "1hr 35mins"; 120 minutes
            // gives "2hrs " with a trailing space.
            long hrs = standardMinutes / 60;
            long mins = standardMinutes % 60;
            String hrsStr = "";
            String minStr = "";

            if (hrs != 0) {
                hrsStr = hrs == 1 ? hrs + "hr" : hrs + "hrs";
            }

            if (mins != 0) {
                minStr = mins == 1 ? mins + "min" : mins + "mins";
            }
            if (hrsStr.length() == 0 && minStr.length() == 0) {
                return "0min";
            } else {
                // When only minutes are non-zero the result starts with a space, for example "
                // 5mins".
                return hrsStr + " " + minStr;
            }
        }
    }


}
