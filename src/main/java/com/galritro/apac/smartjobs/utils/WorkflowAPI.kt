/*
 * Gives the workflow engine one object through which it reaches the rest of the app: persisted
 * workflow state, the hosting WorkflowActivity, settings, runsheet import, server events, timers,
 * ETA updates and job or runsheet attributes. Services are read from SJApplication once, at
 * construction, and most methods delegate to them or to the activity. Workflow state lives as
 * key/value rows in the WorkflowState table. restoreGlobalWorkflowState seeds any missing keys
 * there and hands the merged map to the engine, so setWorkflowStateValue can later update those
 * rows by key. The loginRequired flag sits in the companion object and is shared by every
 * instance.
 */
package com.galritro.apac.smartjobs.utils

import android.content.ComponentName
import android.content.Intent
import android.net.Uri

import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.smartjobs.R
import com.galritro.apac.smartjobs.SJApplication
import com.galritro.apac.smartjobs.comms.RequestBuilder
import com.galritro.apac.smartjobs.comms.retrofit.ObservableRetrofitRequest
import com.galritro.apac.smartjobs.model.JobAttribute
import com.galritro.apac.smartjobs.model.RunsheetAttribute
import com.galritro.apac.smartjobs.model.WorkflowState
import com.galritro.apac.smartjobs.view.common.WorkflowActivity
import com.galritro.apac.smartjobs.workflow.JobProgressUpdater
import com.galritro.apac.smartjobs.workflow.WorkflowEngine

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer

import kotlin.concurrent.timerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.keplerproject.luajava.LuaObject

import timber.log.Timber

/**
 * Bound to one activity and one engine; launches, dialogs, toasts and broadcasts all go through
 * that activity instance.
 */
class WorkflowAPI(
    private val sjApplication: SJApplication,
    val activity: WorkflowActivity,
    val engine: WorkflowEngine) {

    /**
     * Members here are static. A change to loginRequired through setLoginRequired is seen by every
     * WorkflowAPI instance and by any other code reading the flag.
     */
    companion object {
        @JvmField val WORKFLOW_LOG_TAG = "Workflow LUA"
        var loginRequired: Boolean = true

        const val NAV_PACKAGE = "com.galritro.apac.smartnav3d"
        const val PRETRIP_PACKAGE = "com.galritro.apac.pretrip"

        /**
         * Each helper logs under WORKFLOW_LOG_TAG and, through apply, returns the tagged Timber
         * tree it used.
         */
        fun logDebug(msg: String) = Timber.tag(WORKFLOW_LOG_TAG).apply { d(msg) }
        fun logInfo(msg: String) = Timber.tag(WORKFLOW_LOG_TAG).apply { i(msg) }
        fun logWarn(msg: String) = Timber.tag(WORKFLOW_LOG_TAG).apply { w(msg) }
        fun logError(msg: String) = Timber.tag(WORKFLOW_LOG_TAG).apply { e(msg) }
    }

    /**
     * Captured once from sjApplication, so these references stay fixed for the life of this
     * instance.
     */
    private val sjSettingsProvider = sjApplication.sjSettingsProvider
    private val commonUtils = sjApplication.commonUtils
    private val retrofit = ObservableRetrofitRequest.instance
    private val sjComms = sjApplication.sjComms
    private val sjImporter = SmartJobsImporter()
    private val jobProgressUpdater = JobProgressUpdater.getInstance(sjApplication)
    private val utils = Utils(sjApplication)


/*
******************************************************************************************
*     WORKFLOW ENGINE METHODS
******************************************************************************************
*/

    fun restoreGlobalWorkflowState(): LuaObject {
        // Defaults are all strings or null. CurrentRunningNumber and CurrentOdometer start at
        // "-1", and CameraSupported holds "true" or "false" as evaluated at this call.
        val initialMap = mutableMapOf<String, String?>(
            "CurrentStep" to null,
            "CurrentStep" to null,
            "PreviousStep" to null,
            "CurrentRunsheet" to null,
            "CurrentJob" to null,
            "CurrentUser" to null,
            "CurrentBranch" to null,
            "CurrentScannedItems" to null,
            "CurrentPalletsPicked" to null,
            "CurrentPalletsLeft" to null,
            "CurrentRunningNumber" to "-1",
            "CurrentOdometer" to "-1",
            "LastLoc" to null,
            "LastTime" to null,
            "ExtraData1" to null,
            "ExtraData2" to null,
            "ExtraData3" to null,
            "ExtraData4" to null,
            "CameraSupported" to isCameraSupported().toString(),
            "CurrentRego" to null,
            "CurrentVehicleState" to null,
            "CurrentVehicleId" to null,
            "PalletListData" to null,
            "BinsData" to null
        )

        val dao = SmartJobsDao.find("WorkflowState")
        // Unchecked cast; every row returned by this DAO is treated as a WorkflowState.
        val currentWorkflowState = dao.get() as List<WorkflowState>

        // Stored values replace the defaults, and stored keys that have no default are added to
        // the map as well.
        currentWorkflowState.forEach {
            Timber.d("Retrieving workflow state from db: ${it.key}:${it.value}")
            initialMap[it.key] = it.value
        }

        // Persist defaults for any keys not yet stored
        initialMap.forEach {
            // Only keys with no stored row are inserted, so repeated restores do not duplicate
            // rows. For example, a stored CurrentOdometer of "1200" overrides "-1" and is not
            // re-inserted.
            if (currentWorkflowState.none { kv -> kv.key == it.key }) {
                val workflowState = WorkflowState()
                workflowState.key = it.key
                workflowState.value = it.value
                Timber.d("Inserting missing workflow state key: ${workflowState.key} val: ${workflowState.value}")
                dao.insert(workflowState)
            }
        }

        // The merged map, not just the defaults, is pushed to the engine, and the resulting
        // LuaObject is returned.
        return engine.pushMap(initialMap)
    }

    fun startActivityForResult(
        className: String,
        stepId: Int,
        intentExtrasJsonStr: String? = null,
        pkg: String
    ) {
        // stepId becomes the request code, so the activity result can be matched back to the
        // workflow step that launched it.
        Timber.d("Starting workflow activity ID: $stepId - $className")
        activity.startActivityForResult(Intent().apply {
            component = ComponentName(pkg, className)

            try {
                // Every extra is read with getString, so numbers in the JSON arrive as strings.
                // Empty values are skipped.
                val jsonObject = intentExtrasJsonStr?.let { JSONObject(intentExtrasJsonStr) }
                val intentExtrasIter = jsonObject?.keys()
                intentExtrasIter?.forEach { key ->
                    val field = jsonObject?.getString(key)
                    if (!field.isNullOrEmpty()) {
                        putExtra(key, jsonObject?.getString(key))
                    }
                }
            } catch(ex: Exception) {
                // Bad JSON is only logged; the activity still starts, carrying any extras added
                // before the failure.
                ex.printStackTrace()
            }

        }, stepId)
    }

    @Throws(JSONException::class)
    fun sendBroadcast(action: String, intentExtrasJsonStr: String? = null) {
        // Parsed before the intent is built, so malformed JSON throws JSONException to the caller
        // and nothing is broadcast, unlike startActivityForResult.
        val jsonObject = intentExtrasJsonStr?.let { JSONObject(intentExtrasJsonStr) }
        Timber.d("Sending broadcast: $action with extras: $intentExtrasJsonStr")
        activity.sendBroadcast(Intent().apply {
            // Restricts delivery to receivers in that package.
            setPackage("com.galritro.apac.smartjobs")
            setAction(action)

            val intentExtrasIter = jsonObject?.keys()
            intentExtrasIter?.forEach { key ->
                val field = jsonObject?.getString(key)
                if (!field.isNullOrEmpty()) {
                    putExtra(key, jsonObject?.getString(key)) //set the data to pass through
                }
            }
        })
    }

    /**
     * Finishes this activity and the ones below it in the current task that share its affinity.
     */
    fun finish() = activity.finishAffinity()

    fun setWorkflowStateValue(key: String, value: String) {
        val dao = SmartJobsDao.find("WorkflowState")
        val workflowState = WorkflowState()
        workflowState.key = key
        workflowState.value = value
        // Matches the row by key and replaces its value. The rows come from the inserts in
        // restoreGlobalWorkflowState.
        dao.update(workflowState, "key = ?", key)
    }

    fun showProgressDialog(msg: String) = activity.showProgressDialog(msg)

    fun hideProgressDialog() = activity.hideProgressDialog()

    fun showToast(msg: String) = activity.showToast(msg)

    fun isPortrait() = activity.resources.getBoolean(R.bool.isPortrait)

    fun setLoginRequired(required: Boolean) {
        loginRequired = required
    }

/*
******************************************************************************************
*     Config Handling
******************************************************************************************
*/

    fun getStringSetting(key: String, scope: String) = sjSettingsProvider.getString(key, scope)

    fun getIntSetting(key: String, scope: String) = sjSettingsProvider.getInt(key, scope)

    /**
     * Returns the text "true" or "false" rather than a Boolean, whereas getIntSetting passes its
     * Int through.
     */
    fun getBooleanSetting(key: String, scope: String) = sjSettingsProvider.getBoolean(key, scope).toString()

    /**
     * The photo limits, signature flags and trailer maximum below are all read from the SMARTJOBS
     * scope.
     */
    fun getPODMinPhotos() = getIntSetting("pod.photo.min", "SMARTJOBS")

    fun getPODMaxPhotos() = getIntSetting("pod.photo.max", "SMARTJOBS")

    fun isPODSignRequired() = getBooleanSetting("sign.required", "SMARTJOBS")

    fun isPODallowDriverSign() = getBooleanSetting("sign.allow.driver.signature", "SMARTJOBS")

    fun maxTrailerNumber() = getIntSetting("trailer.number.max","SMARTJOBS")
/*
******************************************************************************************
*     Some Util Functions
******************************************************************************************
*/

    fun getVehicleId(): String? = commonUtils.vehicleId()

    fun getDeviceId(): String = commonUtils.deviceId().toString()

    fun isNavInstalled(): Boolean = commonUtils.isApplicationInstalled(NAV_PACKAGE)

    fun isPretripInstalled(): Boolean = commonUtils.isApplicationInstalled(PRETRIP_PACKAGE)

    fun getDateTimeFormatter() = commonUtils.dateTimeFormatter

    fun isCameraSupported() = commonUtils.isCameraSupported

    fun isDriverLoggedIn(): Boolean {
        val user = TNUserManager.getLoggedInUser(sjApplication)
        // With no logged-in user this returns false.
        return user?.isLoggedIn ?: false
    }

    fun getDriverId(): String {
        val user = TNUserManager.getLoggedInUser(sjApplication)
        // With no logged-in user this returns the text "null", not a null value.
        return user?.id.toString()
    }

    @Throws(ParseException::class)
    fun dateStripMilliseconds(inDate: Date): Date {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // A format and re-parse round trip drops the milliseconds, e.g. 10:15:30.789 becomes
        // 10:15:30.000. Both steps use the default time zone, so no other field shifts.
        return dateFormat.parse(dateFormat.format(inDate))
    }

    @Throws(JSONException::class)
    fun mergeJsonArray(jsonArray1: String, jsonArray2: String): String {
        val jArray1 = JSONArray(jsonArray1)
        val jArray2 = JSONArray(jsonArray2)

        for (i in 0 until jArray1.length()) {
            jArray2.put(jArray1.getJSONObject(i))
        }

        return jArray2.toString()
    }

    @Throws(JSONException::class)
    fun importRunsheet(runsheet: String): Int {
        val imported = sjImporter.importRunsheet(runsheet)
        // Returns the id of the imported runsheet record.
        return imported.id
    }

    @Throws(JSONException::class)
    fun importRunsheets(runsheets: String) = sjImporter.importRunsheets(runsheets)

    @Throws(JSONException::class)
    fun updateJobItems(jobItems: String?) {
        // A null payload is logged and ignored instead of being passed to the importer.
        if(jobItems != null) {
            Timber.d("Updating Job Items")
            sjImporter.updateJobItems(jobItems)
        } else {
            Timber.d("Job Items null - not doing anything")
        }
    }

/*
******************************************************************************************
*    Network Calls
******************************************************************************************
*/

    fun requestSJConfig() {
        sjComms.requestConfig()
    }

    fun requestRunsheetList(params: String, rli: ObservableRetrofitRequest.LuaRetrofitInterface) {
        // rli receives the response; this method returns immediately and yields nothing itself.
        retrofit.getRunsheetList(params, rli = rli)
    }

    fun requestRunsheet(params: String, rli: ObservableRetrofitRequest.LuaRetrofitInterface) {
        retrofit.getRunsheet(params, rli = rli)
    }

    @Throws(JSONException::class)
    fun sendJobEvent(request: RequestBuilder.JobEventBuilder) {
        // The builder is completed with the application context before sending. Job and runsheet
        // events share sendEvent, while attachments go through sendAttachmentEvent.
        sjComms.sendEvent(request.build(sjApplication))
    }

    fun sendAttachmentEvent(request: RequestBuilder.JobEventBuilder) {
        sjComms.sendAttachmentEvent(request.build(sjApplication))
    }

    @Throws(JSONException::class)
    fun sendRunsheetEvent(request: RequestBuilder.RunsheetEventBuilder) {
        sjComms.sendEvent(request.build(sjApplication))
    }

/*
******************************************************************************************
*     Light Weight Scheduler
******************************************************************************************
*/

    interface ScheduleTaskInterface {
        fun run()
    }

    @JvmOverloads fun scheduleTask(delayPeriod: Long, task: ScheduleTaskInterface) {
        // Each call creates a new Timer with its own background thread, and the task runs there
        // after delayPeriod milliseconds, not on the UI thread.
        Timer().schedule(timerTask { task.run() }, delayPeriod)
    }

/*
******************************************************************************************
*     ETA Updates
******************************************************************************************
*/

    fun startETAUpdates(update: String, selectedPolicy: String, jobId: String) {
        // Delegates to the process-wide JobProgressUpdater obtained through getInstance.
        // cleanupETAs calls cleanUp on that same object.
        jobProgressUpdater.startEtaUpdates(update, selectedPolicy, jobId)
    }

    fun cleanupETAs() {
        jobProgressUpdater.cleanUp()
    }

/*
******************************************************************************************
*     RunsheetAttribute & JobAttribute
******************************************************************************************
*/

    fun addRunsheetAttribute(runsheetId: Int, key : String, value : String) {
        Timber.d("Deleting any old attributes for key $key ")

        val runsheetAttributeDao = SmartJobsDao.find(RunsheetAttribute::class.java)

        Timber.d("Adding Runsheet Attribute $key : $value")
        // Each call inserts a fresh row stamped with the current time; rows already stored for the
        // key are not modified here.
        runsheetAttributeDao.insert(RunsheetAttribute().apply {
            this.key = key
            this.value = value
            createdAt = Date()
            this.runsheetId = runsheetId
        })
    }

    fun addJobAttribute(jobId: Int, key : String, value : String, useJsonTemplate: Boolean) {
        Timber.d("Deleting any old attributes for key $key ")

        val jobAttributeDao = SmartJobsDao.find(JobAttribute::class.java)

        Timber.d("Adding Job Attribute $key : $value")
        jobAttributeDao.insert(JobAttribute().apply {
            this.key = key
            // With the template, a value such as DAMAGED is stored as { "code" : "DAMAGED"}.
            // Otherwise the raw value is stored.
            this.value = if(useJsonTemplate) {
                """{ "code" : "$value"}"""
            } else {
                value
            }
            createdAt = Date()
            this.jobId = jobId
        })
    }

    fun updateJobAttribute(key : String, value : String, previousFeedbackAttribId: String) {
        val jobAttributeDao = SmartJobsDao.find(JobAttribute::class.java)

        Timber.d("Updating Job Attribute $key : $value")
        JobAttribute().apply {
            this.key = key
            this.value = value
            createdAt = Date()
            // Reads the existing row first so the replacement keeps its job link. Key, value and
            // createdAt are overwritten in the same row, matched by id.
            jobId = jobAttributeDao.findById(previousFeedbackAttribId).jobId
        }.also {
            jobAttributeDao.update(it,"id = ?",previousFeedbackAttribId)
        }
    }

/*
******************************************************************************************
*     Intent Launches
******************************************************************************************
*/

    fun launchPretrip(
        stepId: Int,
        checkListName: String,
        currentUserId: Int,
        currentVehicleRego: String?,
        setCurrentVehicleState: String?) {
        // stepId is the request code, as in startActivityForResult, so the checklist result
        // returns to that step.
        activity.startActivityForResult(Intent().apply {
            component = ComponentName(PRETRIP_PACKAGE, "com.galritro.apac.pretrip.ui.ChecklistActivity")
            val CHECKLIST_NAME = "EXTRA_CHK_NAME"
            val USER_ID = "EXTRA_EXTERNAL_USER_ID"
            val VEHICLE_REGO = "EXTRA_EXTERNAL_VEHICLE_REGO"
            val VEHICLE_STATE = "EXTRA_EXTERNAL_VEHICLE_STATE"
            putExtra(CHECKLIST_NAME, checkListName)
            // Sent as a Long, not an Int.
            putExtra(USER_ID, currentUserId.toLong())

            // Vehicle rego and state extras are added only when non-empty.
            if (!currentVehicleRego.isNullOrEmpty()) {
                putExtra(VEHICLE_REGO, currentVehicleRego)
            }
            if (!setCurrentVehicleState.isNullOrEmpty()) {
                putExtra(VEHICLE_STATE, setCurrentVehicleState)
            }
        }, stepId)
    }

    fun launchNav(name: String, lat: Double, lon: Double) {
        if (isNavInstalled()) {
            // This URI lists longitude before latitude. For lat -33.87 and lon 151.21 it reads
            // coordinate|151.21|-33.87|drive, while the web fallback uses daddr=-33.87,151.21.
            val uri = "com.sygic.aura://coordinate|$lon|$lat|drive"
            Timber.i("Starting Sygic : $uri ")
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                setPackage(NAV_PACKAGE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } else {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=$lat,$lon"))

            // Checks that some app can handle the web URL before launching, which avoids
            // ActivityNotFoundException.
            if(intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            }
            else {
                // The error dialog is posted to the UI thread. Dismissing it starts a new
                // WorkflowActivity.
                activity.runOnUiThread {
                    activity.showErrorMsg(
                        "No Navigation App found",
                        "Please install a Navigation application to use this feature.") {
                        activity.startActivity(Intent(activity, WorkflowActivity::class.java))
                    }
                }
            }
        }
    }

    /**
     * userId must be numeric; toLong throws NumberFormatException otherwise. Logoff follows the
     * same rule.
     */
    fun sendLogonEvent(userId: String) = sjComms.sendDriverEvent(userId.toLong(), "LogonDriver")

    fun sendLogoffEvent(userId: String) = sjComms.sendDriverEvent(userId.toLong(), "LogoffDriver")
}
