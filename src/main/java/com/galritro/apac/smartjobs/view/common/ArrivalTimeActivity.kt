/*
 * Shows a form with two date-times for one runsheet, the arrival at site and the start of loading,
 * and stores them as RunsheetAttribute rows under the keys "loadArrivalTime" and "loadStartTime".
 * onCreate first resolves the runsheet id and then pre-fills each field from its stored row.
 * saveData writes each filled field back, updating the row if one exists and inserting one
 * otherwise. It runs from onPause and from Continue. Continue saves only once both dates are set.
 */
package com.galritro.apac.smartjobs.view.common

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.ui.CustomInputDateTime
import com.galritro.apac.smartjobs.R
import com.galritro.apac.smartjobs.model.RunsheetAttribute
import com.galritro.apac.smartjobs.model.WorkflowState
import com.galritro.apac.smartjobs.utils.Dao
import com.galritro.apac.smartjobs.utils.SmartJobsDao

import java.text.SimpleDateFormat
import java.util.Date

class ArrivalTimeActivity : BaseActivity(), View.OnClickListener {

    private lateinit var btnBack: Button
    private lateinit var btnContinue: Button
    private val commonUtils: Utils = Utils(this)
    /**
     * Set once in onCreate and then used as the runsheetId filter in every attribute read and
     * write.
     */
    private var currentRunsheetId: String? = null

    private val runsheetAttributeDao: Dao<RunsheetAttribute> = SmartJobsDao.find(RunsheetAttribute::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.arrival_time)

        val headerTitle = findViewById<TextView>(R.id.header_title)
        headerTitle.text = getString(R.string.arrival_time_title)

        btnBack = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this)
        btnContinue = addBottomNavBtn("right", getString(R.string.btn_continue), "button.style.green", true, this)

        // The intent extra wins, and the stored "CurrentRunsheet" workflow value is read only when
        // the extra is absent; if neither exists the id stays null.
        currentRunsheetId = intent.getStringExtra("runsheet.id")
        if (currentRunsheetId == null) {
            val workflowDao = SmartJobsDao.find(WorkflowState::class.java)
            val workflowStateList = workflowDao.get("key = ?",
                    "CurrentRunsheet")
            if (workflowStateList != null && workflowStateList.size > 0) {
                currentRunsheetId = workflowStateList[0].value
            }
        }

        // Stored values are text written by commonUtils.dateTimeFormatter in saveData, so the same
        // formatter parses them back. If several rows match, only the first is shown.
        var arrivalTimeList: List<RunsheetAttribute>? = runsheetAttributeDao.get("key = ? and runsheetId = ?", "loadArrivalTime", currentRunsheetId)
        if (arrivalTimeList != null && arrivalTimeList.isNotEmpty()) {
            val dateText = findViewById<CustomInputDateTime>(R.id.time_arrived_at_site_text)
            val parser: SimpleDateFormat = commonUtils.dateTimeFormatter
            val date = parser.parse(arrivalTimeList[0].value)
            dateText.setDate(date)
        }
        // Same lookup and pre-fill as the arrival time, for the loading start field.
        var startTimeList: List<RunsheetAttribute>? = runsheetAttributeDao.get("key = ? and runsheetId = ?", "loadStartTime", currentRunsheetId)
        if (startTimeList != null && startTimeList.isNotEmpty()) {
            val dateText = findViewById<CustomInputDateTime>(R.id.time_started_loading_text)
            val parser: SimpleDateFormat = commonUtils.dateTimeFormatter
            val date = parser.parse(startTimeList[0].value)
            dateText.setDate(date)
        }

        val date = findViewById<CustomInputDateTime>(R.id.time_arrived_at_site_text).getDate()
    }

    /**
     * Back finishes without checking the fields. Continue checks them first.
     */
    override fun onClick(v: View) {
        when(v) {
            btnBack -> {
                finishWithResult(2113)
            }
            btnContinue -> {
                val date = findViewById<CustomInputDateTime>(R.id.time_arrived_at_site_text).getDate()
                // The first empty field gets its own error message, and the method returns without
                // saving or finishing.
                if (date == null) {
                    showErrorMsg(getString(R.string.error), getString(R.string.time_arrived_at_site_error_message))
                    return
                }
                val startDate = findViewById<CustomInputDateTime>(R.id.time_started_loading_text).getDate()
                if (startDate == null) {
                    showErrorMsg(getString(R.string.error), getString(R.string.time_started_loading_error_message))
                    return
                }
                // saveData also runs from onPause, so the values may be written twice. The second
                // write becomes an update because the row already exists.
                saveData()
                finishWithResult(2112)
            }
        }
    }

    /**
     * Saving on pause keeps dates the user entered even if they leave without pressing Continue;
     * empty fields are skipped.
     */
    override fun onPause() {
        saveData()
        super.onPause()
    }

    /**
     * Each non-null date is turned into a fresh RunsheetAttribute, and a query with the same key
     * and runsheetId filter then picks update or insert. A field left empty leaves any stored row
     * for that key unchanged.
     */
    private fun saveData() {
        val dateText = findViewById<CustomInputDateTime>(R.id.time_arrived_at_site_text).getDate()
        if (dateText != null) {
            val runsheetAttribute = RunsheetAttribute()
            runsheetAttribute.key = "loadArrivalTime"
            runsheetAttribute.value = commonUtils.dateTimeFormatter.format(dateText)
            runsheetAttribute.createdAt = Date()
            // A null runsheet id is stored as -1.
            runsheetAttribute.runsheetId = currentRunsheetId?.toInt() ?: -1

            val attributeList = runsheetAttributeDao.get("key = ? and runsheetId = ?", "loadArrivalTime", currentRunsheetId)
            if (attributeList != null && attributeList.isNotEmpty()) {
                runsheetAttributeDao.update(runsheetAttribute, "key = ? and runsheetId = ?", "loadArrivalTime", currentRunsheetId)
            } else {
                runsheetAttributeDao.insert(runsheetAttribute)
            }
        }
        val startDate = findViewById<CustomInputDateTime>(R.id.time_started_loading_text).getDate()
        if (startDate != null) {
            val runsheetAttribute = RunsheetAttribute()
            runsheetAttribute.key = "loadStartTime"
            runsheetAttribute.value = commonUtils.dateTimeFormatter.format(startDate)
            runsheetAttribute.createdAt = Date()
            runsheetAttribute.runsheetId = currentRunsheetId?.toInt() ?: -1

            val startTime = runsheetAttributeDao.get("key = ? and runsheetId = ?", "loadStartTime", currentRunsheetId)
            if (startTime != null && startTime.isNotEmpty()) {
                runsheetAttributeDao.update(runsheetAttribute, "key = ? and runsheetId = ?", "loadStartTime", currentRunsheetId)
            } else {
                runsheetAttributeDao.insert(runsheetAttribute)
            }
        }
    }

}
