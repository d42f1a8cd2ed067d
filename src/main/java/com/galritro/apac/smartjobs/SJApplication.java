/*
 * Application object that sets up device utilities, GPS, communications and settings at start-up,
 * and lazily owns one shared workflow engine. onCreate builds the helpers, starts a communications
 * thread fed by the comms object, asks a separate tracking package to enable GPS, then triggers
 * region detection. The first getEngine call purges records older than a configured number of days
 * and clears the saved workflow state if its current runsheet no longer exists, before creating
 * the engine. closeEngine tears the engine down and nulls it, so a later getEngine call builds a
 * fresh one and repeats the cleanup.
 */
package com.galritro.apac.smartjobs;

import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;

import com.galritro.apac.common.application.BaseApplication;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.gps.AppGps;
import com.galritro.apac.common.net.CommsThread;
import com.galritro.apac.smartjobs.comms.SJComms;
import com.galritro.apac.smartjobs.model.Address;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.model.Audit;
import com.galritro.apac.smartjobs.model.Geofence;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.model.JobAttribute;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.model.Stop;
import com.galritro.apac.smartjobs.model.Trailer;
import com.galritro.apac.smartjobs.model.User;
import com.galritro.apac.smartjobs.model.Vehicle;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SJSettingsProvider;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.view.common.WorkflowActivity;
import com.galritro.apac.smartjobs.workflow.WorkflowEngine;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.keplerproject.luajava.LuaException;

import timber.log.Timber;

public class SJApplication extends BaseApplication {

    /**
     * Helpers created once in onCreate and shared through the application instance.
     */
    public Utils commonUtils;
    public SJComms sjComms;
    public AppGps appGps;
    public SJSettingsProvider sjSettingsProvider;
    private String workflowVersion = "Not Available";
    /**
     * Static so code without an application reference can read them; they stay empty until
     * setWebServiceCredentials runs.
     */
    public static String webServiceUrl = "";
    public static String webServiceApiKey = "";

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install is called after super.attachBaseContext because it needs the attached
        // base context to load secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        commonUtils = new Utils(this);
        appGps = new AppGps(this);
        // sjComms must exist before the CommsThread below, which is handed this instance.
        sjComms = new SJComms(this);

        sjSettingsProvider = new SJSettingsProvider(this);

        commsThread = new CommsThread(this, sjComms);
        commsThread.start();
        createVehicleChangeListener(sjComms, false);

        // start GPS service
        Intent intent = new Intent("com.galritro.apac.gps.action.LIB_ENABLE_GPS");
        // Setting the package makes the service intent explicit, which newer Android versions
        // require for startService.
        intent.setPackage("com.galritro.apac.tracking");
        startService(intent);

        detectRegionAndReconnect();
    }

    /**
     * Copies the comms base URL and the company key into the static fields; it reads them at call
     * time, so call it again after either changes.
     */
    public void setWebServiceCredentials() {
        webServiceUrl = sjComms.getBaseUrl();
        webServiceApiKey = new Utils(this).companyKey();
    }

    @Override
    public void onTerminate() {
        // Only close is called here, not the engine's onDestroy; any failure is logged so
        // termination continues.
        super.onTerminate();
        try {
            if (engine != null) {
                engine.close();
            }
        } catch (Exception e) {
            Timber.e(e, "Error thrown while terminating app - ignored");
        }
    }


    /**
     * Null until the first successful getEngine call and again after closeEngine.
     */
    private WorkflowEngine engine;

    /**
     * Returns the cached engine if one exists; otherwise runs the data cleanup and builds a new
     * one. The engine is stored only after init returns, so if init throws a LuaException the
     * field stays null and the next call retries, cleanup included.
     */
    public WorkflowEngine getEngine(WorkflowActivity workflowActivity, String deviceId) throws LuaException {
        if (engine == null) {
            Timber.i("%s : Creating workflow service", new Date());
            Dao<WorkflowState> workflowStateDao = new Dao<>(WorkflowState.class);
            Dao<Runsheet> runsheetDao = new Dao<>(Runsheet.class);
            Dao<Job> jobDao = new Dao<>(Job.class);
            Dao<User> userDao = new Dao<>(User.class);
            Dao<Vehicle> vehicleDao = new Dao<>(Vehicle.class);
            new Dao<>(Trailer.class);
            Dao<Location> locationDao = new Dao<>(Location.class);
            Dao<Address> addressDao = new Dao<>(Address.class);
            Dao<Stop> stopDao = new Dao<>(Stop.class);
            Dao<JobItem> jobItemDao = new Dao<>(JobItem.class);
            Dao<JobAttribute> jobAttributeDao = new Dao<>(JobAttribute.class);
            Dao<Item> itemDao = new Dao<>(Item.class);
            Dao<Audit> auditDao = new Dao<>(Audit.class);
            Dao<Attachment> attachmentDao = new Dao<>(Attachment.class);
            Dao<JobAttachment> jobAttachmentDao = new Dao<>(JobAttachment.class);
            Dao<RunsheetAttribute> runsheetAttributeDao = new Dao<>(RunsheetAttribute.class);
            Dao<Geofence> geofenceDao = new Dao<>(Geofence.class);

            // Initialize the Dao context
            SmartJobsDao.init(this);


            // Cleanup failures are logged and swallowed so the engine is still created.
            try {
                // remove any old data
                int dataAge = sjSettingsProvider.getInt("stale.data.threshold", "SMARTJOBS");
                Calendar c = Calendar.getInstance();
                // Example: a threshold of 7 moves the cutoff to seven days before now, and any row
                // whose createdAt is earlier is deleted; a threshold of 0 makes the cutoff the
                // current moment.
                c.add(Calendar.DAY_OF_MONTH, -dataAge);
                Date oldDate = c.getTime();
                Timber.d("[DATA CLEANUP] STARTED for data older than: %s", oldDate.toString());
                String where = "createdAt < ?";
                // The cutoff is passed as epoch milliseconds, the form the createdAt comparison is
                // given here.
                String[] parms = {String.valueOf(oldDate.getTime())};
                // The workflow state table is not purged by age; it is handled below only when its
                // runsheet is gone.
                runsheetDao.delete(where, parms[0]);
                jobDao.delete(where, parms[0]);
                userDao.delete(where, parms[0]);
                vehicleDao.delete(where, parms[0]);
                locationDao.delete(where, parms[0]);
                addressDao.delete(where, parms[0]);
                stopDao.delete(where, parms[0]);
                jobItemDao.delete(where, parms[0]);
                jobAttributeDao.delete(where, parms[0]);
                itemDao.delete(where, parms[0]);
                auditDao.delete(where, parms[0]);
                attachmentDao.delete(where, parms[0]);
                jobAttachmentDao.delete(where, parms[0]);
                runsheetAttributeDao.delete(where, parms[0]);
                geofenceDao.delete(where, parms[0]);

                // determine the current runsheet and if it has been deleted, clear the workflow state
                String crs = "";
                List<WorkflowState> workflowStates = workflowStateDao.get();
                // Scans every stored key; if CurrentRunsheet appears more than once, the last
                // match wins.
                for (WorkflowState workflowState : workflowStates) {
                    if (workflowState.getKey().equals("CurrentRunsheet")) {
                        crs = workflowState.getValue();
                        continue;
                    }
                    if (workflowState.getKey().equals("CurrentJob")) {
                        workflowState.getValue();
                    }
                }

                // Skips the check when no runsheet was recorded or its value is null or empty.
                if (crs != null && crs.length() > 0) {
                    Timber.d("[DATA CLEANUP] Current runsheet: %s", crs);
                    Runsheet rs = runsheetDao.findById(crs);
                    if (rs == null) {
                        Timber.d("[DATA CLEANUP] No runsheet found for id: " + crs + " clearing workflow state!");
                        // One object is reused for every key, each update matching rows by key, so
                        // each setKey must stay paired with its update.
                        WorkflowState ws = new WorkflowState();
                        ws.setValue("");
                        ws.setKey("CurrentRunsheet");
                        workflowStateDao.update(ws, "key = ?", "CurrentRunsheet");
                        ws.setValue("");
                        ws.setKey("CurrentJob");
                        workflowStateDao.update(ws, "key = ?", "CurrentJob");
                        ws.setValue("");
                        ws.setKey("CurrentBranch");
                        workflowStateDao.update(ws, "key = ?", "CurrentBranch");
                        ws.setValue("");
                        ws.setKey("CurrentUser");
                        workflowStateDao.update(ws, "key = ?", "CurrentUser");
                        ws.setValue("");
                        ws.setKey("CurrentRego");
                        workflowStateDao.update(ws, "key = ?", "CurrentRego");
                        ws.setValue("");
                        ws.setKey("CurrentVehicleState");
                        workflowStateDao.update(ws, "key = ?", "CurrentVehicleState");
                        // The running number is reset to -1 while every other key is reset to an
                        // empty string.
                        ws.setValue("-1");
                        ws.setKey("CurrentRunningNumber");
                        workflowStateDao.update(ws, "key = ?", "CurrentRunningNumber");
                        ws.setValue("");
                        ws.setKey("CurrentStep");
                        workflowStateDao.update(ws, "key = ?", "CurrentStep");
                    }
                }
                Timber.d("[DATA CLEANUP] COMPLETED!");
            } catch (Exception ex) {
                Timber.e(ex, "[DATA CLEANUP] FAILED! error:");
                ex.printStackTrace();
            }

            WorkflowEngine newEngine = new WorkflowEngine(this);
            newEngine.init(workflowActivity, deviceId);
            engine = newEngine;
        }
        return engine;
    }

    public void closeEngine() {
        // onDestroy and close sit in separate try blocks so a failure in the first still lets the
        // engine be closed.
        try {
            if (engine != null) {
                engine.onDestroy();
            }
        } catch (Exception e) {
            Timber.e(e, "Error in the workflow's onDestroy:");
        }
        try {
            if (engine != null) {
                engine.close();
            }
        } catch (Exception e) {
            Timber.e(e, "Error closing Workflow engine:");
        }
        // Cleared even if either step failed, so the next getEngine call always creates a new
        // engine.
        engine = null;
    }

    /**
     * Stored only in memory; getCompanyWorkflowVersion returns "Not Available" until this is
     * called.
     */
    public void setCompanyWorkflowVersion(String workflowVersion) {
        this.workflowVersion = workflowVersion;
    }

    public String getCompanyWorkflowVersion() {
        return workflowVersion;
    }
}
