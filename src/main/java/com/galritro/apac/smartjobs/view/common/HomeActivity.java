/*
 * Shows a status page for the current run as name/value rows, plus bottom buttons that close the
 * page with a result code. onCreate reads intent extras that choose the title, which buttons
 * appear and their labels, and optional prebuilt rows from a home.info JSON array. onResume checks
 * the logged-in user and calls updateListData. That method reads workflow state, runsheet
 * attributes and jobs to decide whether the finish button shows and, when no rows exist yet, to
 * build the default rows. The list field is shared between these steps. Each button click returns
 * the runsheet.started value it was given.
 */
package com.galritro.apac.smartjobs.view.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.common.user.User;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.HomeInfo;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.StrippedArrayAdapter;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements View.OnClickListener {
    private User user;
    /**
     * Passed back unchanged with every click result; it stays empty when the runsheet.started
     * extra is absent.
     */
    private String isRunStarted = "";
    private Button finishBtn;
    private Button returnBtn;
    private Button closeBtn;
    private Button adhocBtn;
    private Button holdBtn;
    private Dao<Job> jobDao = null;
    private boolean allJobsFinished = false;
    /**
     * Stays null unless home.info is supplied. Once built it is kept, so later resumes reuse the
     * same rows.
     */
    private List<HomeInfo> list = null;
    private String verInfo = null;
    private boolean showAdHoc = false;
    /**
     * Defaults to true, so the return button shows unless show.logout is given and is not "true".
     */
    private boolean showlogOut = true;
    private boolean showHoldRun = false;
    private boolean showFinishRun = true;
    /**
     * When set, the finish button shows even while jobs are still open; see updateListData.
     */
    private boolean showFinishRunEvenIfJobsNotFinished = false;
    private boolean hideUserInfo = false;
    private boolean isTradelinkOrMiconz = false;
    private HomeArrayAdapter adapter;
    private ListView homeList;
    private Dialog loginDialog = null;
    private TextView headerText;

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.home);
        homeList = (ListView) findViewById(R.id.homelist);
        headerText = (TextView) findViewById(R.id.title);

        Intent intent = getIntent();

        if(intent.hasExtra("workflow.version")){
            verInfo = getIntent().getStringExtra("workflow.version");
        }
        if (intent.hasExtra("home.title")) {
            headerText.setText(intent.getStringExtra("home.title"));
        } else {
            headerText.setText(R.string.home);
        }
        if (intent.hasExtra("runsheet.started")) {
            isRunStarted = getIntent().getStringExtra("runsheet.started");
        }

        if (intent.hasExtra("show.adhoc")) {
            // These show.* extras are on only when the value is exactly "true" (case-sensitive),
            // unlike the parseBoolean flags below.
            showAdHoc = getIntent().getStringExtra("show.adhoc").equals("true");
        }

        if (intent.hasExtra("show.hold.run")) {
            showHoldRun = getIntent().getStringExtra("show.hold.run").equals("true");
        }

        if (intent.hasExtra("show.logout")) {
            showlogOut = getIntent().getStringExtra("show.logout").equals("true");
        }

        if (intent.hasExtra("show.finish.run")) {
            showFinishRun = getIntent().getStringExtra("show.finish.run").equals("true");
        }

        if (intent.hasExtra("show.forced.finish.run")) {
            showFinishRunEvenIfJobsNotFinished = getIntent().getStringExtra("show.forced.finish.run").equals("true");
        }

        if (intent.hasExtra("TITLE_TEXT")) {
            // Applied after home.title, so TITLE_TEXT wins when both are present; it is a resource
            // name resolved to a string.
            headerText.setText(Utils.generateResourceIdFromString(this, intent.getStringExtra("TITLE_TEXT")));
        }

        if (intent.hasExtra("home.hide.user.info")) {
            hideUserInfo = Boolean.parseBoolean(getIntent().getStringExtra("home.hide.user.info"));
        }

        // Boolean.parseBoolean accepts "true" in any case; any other value leaves the flag false.
        if (intent.hasExtra("home.is.tradelink.or.miconz")) {
            isTradelinkOrMiconz = Boolean.parseBoolean(getIntent().getStringExtra("home.is.tradelink.or.miconz"));
        }
        if (intent.hasExtra("home.info")) {
            list = new ArrayList<>();
            String homeInfo = getIntent().getStringExtra("home.info");

            try {
                // Each array element is turned back into a string and parsed by HomeInfo.fromJSON.
                // A JSONException stops at the bad element but keeps the rows already added, so
                // list is non-null and the default rows are not built.
                JSONArray array = new JSONArray(homeInfo);
                for (int i = 0; i < array.length(); i++){
                    JSONObject homeInfoJson = array.getJSONObject(i);
                    list.add(HomeInfo.fromJSON(homeInfoJson.toString()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The finish button is added to the right bar before the close button; the order of
        // addBottomNavBtn calls sets the order within each bar.
        finishBtn = addBottomNavBtn("right", getString(R.string.btn_finish), "button.style.green", true, this);
        // When the flag is set, the return and close buttons get the runsheet and logout labels
        // instead of the runlist and close labels.
        if (isTradelinkOrMiconz) {
            returnBtn = addBottomNavBtn("left", getString(R.string.btn_bk_runsheet), "button.style.red", true, this);
            closeBtn = addBottomNavBtn("right", getString(R.string.btn_logout), "button.style.red", true, this);
        } else {
            returnBtn = addBottomNavBtn("left", getString(R.string.btn_bk_runlist), "button.style.red", true, this);
            closeBtn = addBottomNavBtn("right", getString(R.string.btn_close), "button.style.red", true, this);
        }
        // The return.btn.txt extra relabels closeBtn, not returnBtn.
        if (intent.hasExtra("return.btn.txt")) {
            closeBtn.setText(getIntent().getStringExtra("return.btn.txt"));
        }
        adhocBtn = addBottomNavBtn("left", getString(R.string.btn_adhoc_task), "button.style.blue", false, this);
        holdBtn = addBottomNavBtn("right", getString(R.string.btn_hold_run), "button.style.yellow", false, this);
        if (intent.hasExtra("finish.btn.txt")) {
            finishBtn.setText(getIntent().getStringExtra("finish.btn.txt"));
        }

        // Only in landscape, and only when the extra parses as true, the right bar is laid out as
        // a row packed to its end.
        if (intent.hasExtra("home.reverse.right.buttons") && !isPortrait && Boolean.parseBoolean(getIntent().getStringExtra("home.reverse.right.buttons"))) {
            FlexboxLayout rightBar = (FlexboxLayout) findViewById(R.id.btn_container_right);
            rightBar.setFlexDirection(FlexDirection.ROW);
            rightBar.setJustifyContent(JustifyContent.FLEX_END);
        }

        // The ad hoc and hold buttons are made visible only here, when their flags are on.
        if (showAdHoc) adhocBtn.setVisibility(View.VISIBLE);
        if (showHoldRun) holdBtn.setVisibility(View.VISIBLE);
        if (showlogOut) {
            returnBtn.setVisibility(View.VISIBLE);
        } else {
            returnBtn.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // With no logged-in user a login dialog is shown, but the list is still built; user keeps
        // its earlier value, so it may still hold a user from a previous resume.
        if (TNUserManager.Companion.getLoggedInUser(this) == null) {
            loginRequired();
        } else {
            user = TNUserManager.Companion.getLoggedInUser(this);
        }
        updateListData();

        // A new adapter is set on every resume over the same list object, after updateListData has
        // had a chance to fill it.
        adapter = new HomeArrayAdapter(this, list);
        homeList.setAdapter(adapter);
        homeList.setClickable(false);
    }

    private void loginRequired() {
        // A new dialog is made only when none is showing, so repeated resumes do not stack login
        // dialogs.
        if (loginDialog == null || !loginDialog.isShowing()) {
            loginDialog = TNDialogKt.showLoginRequiredDialog(this);
        }
    }

    /**
     * Works out the run, vehicle, trailer and job values and the finish button state. It creates
     * the default rows only when list is still null.
     */
    private void updateListData() {
        String runId = null;
        String trailerCode = "";
        String regoNumber = null;
        String currRunSheetExtId = "";
        String currentJobNum = "--";
        String currentJobStatus = "";
        String appVersion = Utils.getAppVersion(getApplicationContext());
        Date runsheetCreationTime = null;
        Dao<WorkflowState> workFlowDao = SmartJobsDao.find(WorkflowState.class);
        String userId = null;
        if (workFlowDao != null) {
            // Scans every workflow state row; CurrentRunsheet gives the run id and CurrentUser the
            // stored user id.
            for (WorkflowState workFlow : workFlowDao.get()) {
                if (workFlow.getKey().equals("CurrentRunsheet"))
                    runId = workFlow.getValue();
                else if (workFlow.getKey().equals("CurrentJob")) {
                    String currJobId =  workFlow.getValue();
                } else if (workFlow.getKey().equals("CurrentUser"))
                    userId = workFlow.getValue();
            }
        }
        List<WorkflowState> wfs = workFlowDao.get("key = ?", "CurrentRego");
        if (wfs != null && wfs.size() > 0) {
            regoNumber = wfs.get(0).getValue();
        }
        // Without a CurrentRego value, the registration comes from the device utilities.
        if(TextUtils.isEmpty(regoNumber)) {
            com.galritro.apac.common.device.Utils commonUti = new com.galritro.apac.common.device.Utils(this);
            regoNumber = commonUti.vehicleRegistration();
        }
        // Only when no logged-in user object is held is the stored user id looked up, and its name
        // is added only to a list that already exists (such as one from home.info).
        if (user == null && !Utils.isEmpty(userId)) {
            Dao<com.galritro.apac.smartjobs.model.User> userDao = SmartJobsDao.find(com.galritro.apac.smartjobs.model.User.class);
            com.galritro.apac.smartjobs.model.User myUser = userDao.findById(userId);
            if (myUser != null && list != null) {
                list.add(new HomeInfo("Driver Logged in", myUser.getFullName()));
            }
        }
        if (!Utils.isEmpty(runId)) {
            Dao<RunsheetAttribute> runAttrDao = SmartJobsDao.find(RunsheetAttribute.class);

            // The trailer and external runsheet id come from runsheet attributes keyed trailerId
            // and shipmentId. When the shipmentId value is blank, the Runsheet's own external id
            // is used.
            List<RunsheetAttribute> trailerWf = runAttrDao.get("key = ? and runsheetId = ?", "trailerId", runId);
            if (trailerWf != null && trailerWf.size() > 0) {
                trailerCode = trailerWf.get(0).getValue();
            }

            List<RunsheetAttribute> runsheetExtWf = runAttrDao.get("key = ? and runsheetId = ?", "shipmentId", runId);
            if (runsheetExtWf != null && runsheetExtWf.size() > 0) {
                currRunSheetExtId = runsheetExtWf.get(0).getValue();
            }

            Dao<Runsheet> runDao = SmartJobsDao.find(Runsheet.class);
            Runsheet runSheet = runDao.findById(runId);
            if (Utils.isBlank(currRunSheetExtId)) {
                currRunSheetExtId = runSheet.getExternalId();
            }
            // The runsheet's creation time is the start point for the elapsed time row.
            runsheetCreationTime = runSheet.getCreatedAt();
            Dao<Job> jobDao = SmartJobsDao.find(Job.class);
            // The current job is the first job whose status is STARTED or ARRIVED; its row reads
            // as the type name and external id, for example "PICKUP (J123)".
            List<Job> currJobs = jobDao.get("status = ? OR status = ?", "STARTED", "ARRIVED");

            if (currJobs != null && currJobs.size() > 0) {
                Job currentJob = currJobs.get(0);
                currentJobNum = currentJob.getType().name() + " (" + currentJob.getExternalId() + ")";
                currentJobStatus = currentJob.getStatus().name();

            }
        } else {
            // With no current run the finish button is hidden, though the check below sets its
            // visibility again.
            finishBtn.setVisibility(View.GONE);
        }

        int adHocTaskCount = 0;
        if (!Utils.isEmpty(runId)) {
            jobDao = SmartJobsDao.find(Job.class);
            // Jobs still open on this run, leaving out DEPOT jobs; when none remain, the run
            // counts as finished.
            List<Job> allTypeJobsList = jobDao.get("runsheetId = ? AND type <> 'DEPOT' AND status IN ('CREATED', 'STARTED', 'SELECTED', 'ARRIVED', 'HELD')", runId);

            if (allTypeJobsList.size() == 0) {
                allJobsFinished = true;
            }
            // Jobs with a negative id on this run are counted as ad hoc tasks and shown as "N
            // Completed".
            List<Job> adhocTaskList = jobDao.get("runsheetId = ? AND id < 0 ", runId);
            adHocTaskCount = adhocTaskList.size();
        }

        // For example, with showFinishRun on, the button shows once all jobs are finished. With
        // the forced flag on, it shows whatever the job state.
        if ((allJobsFinished && showFinishRun) || showFinishRunEvenIfJobsNotFinished) {
            finishBtn.setVisibility(View.VISIBLE);
        } else {
            finishBtn.setVisibility(View.GONE);
        }

        // A finished run relabels the finish button and hides the return button, overriding the
        // show.logout setting.
        if (allJobsFinished) {
            finishBtn.setText(R.string.finish_runsheet);
            returnBtn.setVisibility(View.GONE);
        }

        if (list == null) {
            // Up to eleven rows are added; the capacity of 7 is only an initial size. Missing
            // values show as "--".
            list = new ArrayList<>(7);
            if (user != null) {
                // The driver and time since login rows need a logged-in user and hideUserInfo off.
                if (!hideUserInfo) {
                    list.add(new HomeInfo(getString(R.string.driver_logged_in), user.getFullName()));
                    list.add(getLastLoginInfo());
                }
            }
            list.add(getRunsheetElapsedTimeInfo(runsheetCreationTime));
            list.add(new HomeInfo(getString(R.string.vehicle), Utils.isEmpty(regoNumber) ? "--" : regoNumber));
            list.add(new HomeInfo(getString(R.string.trailer), Utils.isEmpty(trailerCode) ? "--" : trailerCode));
            list.add(new HomeInfo(getString(R.string.current_runsheet), Utils.isEmpty(currRunSheetExtId) ? "--" : currRunSheetExtId));
            list.add(new HomeInfo(getString(R.string.current_job), Utils.isEmpty(currentJobNum) ? "--" : currentJobNum));
            list.add(new HomeInfo(getString(R.string.current_job_status), Utils.isEmpty(currentJobStatus) ? "--" : currentJobStatus));
            list.add(new HomeInfo(getString(R.string.ad_hoc_tasks), adHocTaskCount + " Completed"));
            list.add(new HomeInfo(getString(R.string.app_version), Utils.isEmpty(appVersion) ? "--" : appVersion));
            list.add(new HomeInfo(getString(R.string.workflow_version), Utils.isEmpty(verInfo) ? "--" : verInfo));
        }
    }

    private HomeInfo getLastLoginInfo() {
        long loginTime = new Date().getTime();
        // The value is the time from the user's last login to now, formatted by
        // Utils.formatDuration; without a user it is "--".
        return new HomeInfo(getString(R.string.time_since_login), user != null ? Utils.formatDuration(loginTime - user.getLastLoginTime().getTime(), true, true) : "--");
    }

    private HomeInfo getRunsheetElapsedTimeInfo(Date runSheetStartTime) {
        long currTime = new Date().getTime();
        // Shows "--" when there is no run or its creation time is null.
        return new HomeInfo(getString(R.string.runsheet_elapsed_time), runSheetStartTime != null ? Utils.formatDuration(currTime - runSheetStartTime.getTime(), true, true) : "--");
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        data.putExtra("runsheet.started", isRunStarted);
        if (v == closeBtn) {
            finishWithResult(2013, data);
        } else if (v == finishBtn) {
            finishWithResult(2014, data);
        } else if (v == returnBtn) {
            finishWithResult(2015, data);
        } else if (v == adhocBtn) {
            finishWithResult(2080, data);
        } else if (v == holdBtn) {
            finishWithResult(2103, data);
        }
    }

    /**
     * Binds each HomeInfo to a name and value row; a new view is inflated for each call and
     * colorIt styles it by position.
     */
    private class HomeArrayAdapter extends StrippedArrayAdapter<HomeInfo> {

        public HomeArrayAdapter(Context context, List<HomeInfo> info) {
            super(context, R.layout.home_list_item, info);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout jobItemView = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.home_list_item, null);
            TextView nameView = (TextView) jobItemView.findViewById(R.id.name);
            TextView valueView = (TextView) jobItemView.findViewById(R.id.value);

            HomeInfo homeInfo = getItem(position);
            nameView.setText(homeInfo.getName());
            valueView.setText(homeInfo.getValue());
            return colorIt(jobItemView, position);
        }
    }
}
