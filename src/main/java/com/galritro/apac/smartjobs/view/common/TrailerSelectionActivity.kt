/*
 * Lets the user pick trailers for the current vehicle, up to a maximum read from settings, and
 * saves the choice against the current runsheet. onCreate resolves the runsheet id and vehicle id,
 * then wires three parts in order: the selected-trailer list loaded from the local trailer DAO,
 * the auto-complete search box, and the observer on vehiclesObservable. The selected adapter must
 * exist first, because the search path and the observer both read its trailerList. Typing at least
 * two characters starts an asynchronous server search whose response lands in vehiclesObservable,
 * and the observer fills the dropdown from it. Picking or removing a trailer updates the selected
 * list, and onPause or Continue writes it to the DAO and to a "trailers" runsheet attribute.
 */
package com.galritro.apac.smartjobs.view.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.smartjobs.R
import com.galritro.apac.smartjobs.comms.retrofit.ObservableRetrofitRequest
import com.galritro.apac.smartjobs.model.Runsheet
import com.galritro.apac.smartjobs.model.RunsheetAttribute
import com.galritro.apac.smartjobs.model.Trailer
import com.galritro.apac.smartjobs.model.WorkflowState
import com.galritro.apac.smartjobs.utils.Dao
import com.galritro.apac.smartjobs.utils.SJSettingsProvider
import com.galritro.apac.smartjobs.utils.SmartJobsDao
import com.galritro.apac.smartjobs.view.common.adapter.SelectedTrailerRecyclerAdapter

import java.util.Date

import kotlinx.android.synthetic.main.trailer_selection.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class TrailerSelectionActivity : BaseActivity(), View.OnClickListener {

    private val commonUtils = Utils(this)

    private var currentRunsheetId: String? = null
    private var vehicleId: String? = null

    /**
     * Upper bound on selected trailers; updateTrailersUI hides the search input once the count
     * reaches it, so a value of 0 hides it even when nothing is selected.
     */
    private var maxNumberOfTrailer = 0

    private lateinit var selectedTrailerRecyclerAdapter: SelectedTrailerRecyclerAdapter
    private lateinit var trailerAdapter: ArrayAdapter<Trailer>
    private lateinit var sjSettingsProvider: SJSettingsProvider

    private val trailerDao: Dao<Trailer> =
        SmartJobsDao.find(Trailer::class.java)
    private val observableRetrofitRequest: ObservableRetrofitRequest =
        ObservableRetrofitRequest.instance
    /**
     * Shared channel between the search requests and the observer: getTrailersAsync is handed this
     * LiveData, and the observer registered in setVehicleRequestObservable reacts to whatever it
     * receives.
     */
    private val vehiclesObservable: MutableLiveData<ApiResponse> =
        MutableLiveData<ApiResponse>()
    private lateinit var btnBack: Button
    private lateinit var btnContinue: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trailer_selection)

        sjSettingsProvider = SJSettingsProvider(this@TrailerSelectionActivity)
        maxNumberOfTrailer = sjSettingsProvider
            .getInt("trailer.number.max", "SMARTJOBS")

        btnBack = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this)
        btnContinue = addBottomNavBtn("right", getString(R.string.btn_continue), "button.style.green", true, this)

        // The intent extra wins; otherwise the value of the first WorkflowState row keyed
        // "CurrentRunsheet" is used, and the id stays null if neither exists.
        currentRunsheetId = intent.getStringExtra("runsheet.id")
        if (currentRunsheetId == null) {
            val workflowStates =
                SmartJobsDao.find(WorkflowState::class.java)
                    .get("key = ?", "CurrentRunsheet")
            if (!workflowStates.isNullOrEmpty()) {
                currentRunsheetId = workflowStates[0].getValue()
            }
        }

        // The device-level vehicle id is preferred; only when it is null is the vehicle taken from
        // the current runsheet record.
        vehicleId = commonUtils.vehicleId()
        if (vehicleId == null) {
            val currentRunsheet: Runsheet? = SmartJobsDao.find(
                Runsheet::class.java
            ).findById(currentRunsheetId) as Runsheet?
            vehicleId = currentRunsheet?.getVehicleId().toString()
        }

        // Returning true consumes every editor action, not only DONE, which is the only one that
        // hides the keyboard.
        trailer_edit_text.getAutoCompleteInputView().setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftInput(this@TrailerSelectionActivity, v)
                }
                return true
            }
        })

        val defaultTitle = getString(R.string.header_trailer_selection)
        // A TITLE_TEXT extra is turned into a resource id by name; without it the default
        // trailer-selection header is shown.
        val header = if (intent.hasExtra("TITLE_TEXT")) {
            com.galritro.apac.smartjobs.utils.Utils.generateResourceIdFromString(
                this@TrailerSelectionActivity,
                intent.getStringExtra("TITLE_TEXT")
            )
        } else {
            defaultTitle
        }
        header_title.setText(header)

        trailer_edit_text.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Returning false lets the key event continue to its normal handling after the
                // keyboard is hidden.
                if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideSoftInput(applicationContext, v)
                }
                return false
            }
        })

        // Order matters: the later two setups read selectedTrailerRecyclerAdapter, which is
        // lateinit and assigned here.
        setSelectedTrailersAdapter()
        setAutoCompleteTrailerAdapter()
        setVehicleRequestObservable()
    }

    /**
     * Loads the trailers already stored for this vehicle as the initial selection. Removing one
     * updates the adapter and visibility first, then deletes the stored row matching both the
     * trailer id and its vehicle id.
     */
    private fun setSelectedTrailersAdapter() {
        val trailerList = trailerDao.get("vehicleId = ?", vehicleId)

        val listener = object : SelectedTrailerRecyclerAdapter.SelectedTrailerListener {
            override fun onRemove(trailer: Trailer) {
                selectedTrailerRecyclerAdapter.removeTrailer(trailer)
                updateTrailersUI()

                trailerDao.delete(
                    "id=? and vehicleId=?",
                    trailer.getId().toString(),
                    trailer.getVehicleId()
                )
            }
        }
        selectedTrailerRecyclerAdapter = SelectedTrailerRecyclerAdapter(trailerList, listener)
        selected_trailer_recycler_view.adapter = selectedTrailerRecyclerAdapter
        updateTrailersUI()
    }

    private fun setAutoCompleteTrailerAdapter() {
        // Replaces ArrayAdapter's built-in filtering, so typed text triggers a server query
        // instead of filtering local items.
        val trailerFilter = object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults? {
                val results = FilterResults()
                val searchQuery = constraint.toString()
                // Only query the server once at least two non-blank characters were typed
                if (searchQuery.trim { it <= ' ' }.length >= 2) {
                    observableRetrofitRequest.getTrailersAsync(searchQuery, vehiclesObservable)
                    requestTrailers(searchQuery, false)
                }
                // The FilterResults are returned empty; the dropdown is filled by the
                // vehiclesObservable observer once the response arrives.
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results?.values != null) {
                    trailerAdapter.clear()
                    for (trailer in results.values as ArrayList<Trailer>) {
                        if (!selectedTrailerRecyclerAdapter.trailerList.contains(trailer)) {
                            trailerAdapter.add(trailer)
                        }
                    }
                    trailerAdapter.notifyDataSetChanged()
                    trailer_edit_text.getAutoCompleteInputView().showDropDown()
                }
            }
        }
        trailerAdapter = object : ArrayAdapter<Trailer>(
            this@TrailerSelectionActivity, android.R.layout.simple_dropdown_item_1line
        ) {
            override fun getFilter(): Filter {
                return trailerFilter
            }
        }
        trailer_edit_text.getAutoCompleteInputView().setAdapter(trailerAdapter)
        // Automatic notification is turned off, so clear and add do not refresh the dropdown on
        // their own; each filling loop calls notifyDataSetChanged itself.
        trailerAdapter.setNotifyOnChange(false)

        trailer_edit_text.getAutoCompleteInputView().onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The tapped dropdown item joins the selection, and updateTrailersUI then
                    // clears the text and may hide the input if the maximum is now reached.
                    selectedTrailerRecyclerAdapter.addTrailer(trailerAdapter.getItem(position)!!)
                    updateTrailersUI()
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(view?.rootView?.windowToken, 0)
                }
            }
    }

    /**
     * Recomputes visibility from the selected count. With a maximum of 2: zero selected shows the
     * "no trailer" text and the input; two selected hides the text, the hint and the input.
     */
    private fun updateTrailersUI() {
        if (selectedTrailerRecyclerAdapter.itemCount > 0) {
            no_trailer_text_view.visibility = View.GONE
        } else {
            no_trailer_text_view.visibility = View.VISIBLE
        }

        if (selectedTrailerRecyclerAdapter.itemCount >= maxNumberOfTrailer) {
            trailer_hint_text_view.visibility = View.GONE
            trailer_edit_text.visibility = View.GONE
        } else {
            trailer_hint_text_view.visibility = View.VISIBLE
            trailer_edit_text.visibility = View.VISIBLE
        }

        // Clearing the text after every change leaves the box empty for the next search and closes
        // the keyboard.
        trailer_edit_text.text = ""
        hideSoftInput(this, trailer_edit_text)
    }

    private fun setVehicleRequestObservable() {
        // Handles three outcomes: a successful response is parsed into dropdown entries; a failure
        // code or a missing response object shows an error dialog whose action calls exit.
        val vehicleObserver = object : Observer<ApiResponse> {
            override fun onChanged(apiResponse: ApiResponse?) {
                if (apiResponse?.responseObject != null) {
                    if (apiResponse.responseCode == CommsConstants.ApiResponseCodes.SUCCESS) {
                        try {
                            if (apiResponse.responseObject != null) {
                                // The response is parsed as a JSON array; an element that is not a
                                // JSONObject throws, is caught below, and leaves the dropdown
                                // holding only the entries added before it.
                                val trailerArr = JSONArray(apiResponse.responseObject.toString())
                                trailerAdapter.clear()
                                for (i in 0 until trailerArr.length()) {
                                    val trailerObj = trailerArr[i] as JSONObject
                                    // optInt yields 0 for a missing id or companyId; the trailer
                                    // is tied to this screen's vehicleId so a saved selection
                                    // belongs to the current vehicle.
                                    val trailer = Trailer(
                                        trailerObj.optInt("id"),
                                        trailerObj.optString("name"),
                                        trailerObj.optString("registration"),
                                        trailerObj.optString("registrationState"),
                                        trailerObj.optString("vin"),
                                        trailerObj.optString("externalId"),
                                        trailerObj.optInt("companyId"),
                                        vehicleId
                                    )
                                    // Trailers already in the selected list are left out of the
                                    // dropdown.
                                    if (!selectedTrailerRecyclerAdapter.trailerList.contains(trailer)) {
                                        trailerAdapter.add(trailer)
                                        trailerAdapter.notifyDataSetChanged()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Timber.d("Error populating vehicles : %s", e.message)
                        }
                    } else {
                        // A missing HTTP code is shown as -1 in the error message.
                        val responseCode = apiResponse.httpResponseCode ?: -1
                        Timber.d("Failed to retrieve vehicles: %s", apiResponse.responseObject.toString())
                        showErrorMsg(
                            getString(R.string.error),
                            getString(R.string.retrieve_vehicle_error, responseCode),
                            Runnable { exit() }
                        )
                    }
                } else {
                    Timber.d("Failed to retrieve vehicles")
                    showErrorMsg(
                        getString(R.string.error),
                        getString(R.string.retrieve_vehicle_error_and_retry),
                        Runnable { exit() }
                    )
                }
                // Runs after every outcome, so any progress dialog opened by requestTrailers is
                // closed whether parsing succeeded or an error was shown.
                hideProgressDialog()
            }
        }
        vehiclesObservable.observe(this@TrailerSelectionActivity, vehicleObserver)
    }

    /**
     * Starts the asynchronous search; the progress dialog appears only when enableLoading is true,
     * and the observer closes it.
     */
    private fun requestTrailers(searchText: String, enableLoading: Boolean) {
        if (enableLoading) {
            showProgressDialog(getString(R.string.retrieving_vehicles))
        }
        observableRetrofitRequest.getTrailersAsync(searchText, vehiclesObservable)
    }

    override fun onPause() {
        // Saving before super.onPause keeps the selection whenever the screen leaves the
        // foreground, not only on Continue.
        saveData()
        super.onPause()
    }

    private fun saveData() {
        // Skips saving if onCreate never reached the adapter assignment, since reading an
        // unassigned lateinit property would throw.
        if (this@TrailerSelectionActivity::selectedTrailerRecyclerAdapter.isInitialized) {
            val trailerDatas = JSONArray()
            for (trailer in selectedTrailerRecyclerAdapter.trailerList) {
                // Each selected trailer is inserted into the local table, and its JSON form is
                // collected for the runsheet attribute; a trailer whose JSON conversion fails is
                // still inserted but left out of the array.
                trailerDao.insert(trailer)
                try {
                    trailerDatas.put(trailer.toJSONObject())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            val attributeDao: Dao<RunsheetAttribute> =
                SmartJobsDao.find(RunsheetAttribute::class.java)
            val attribute = RunsheetAttribute()
            attribute.setKey("trailers")
            attribute.setValue(trailerDatas.toString())
            attribute.setCreatedAt(Date())
            // A null runsheet id is stored as -1; a non-numeric id makes toInt throw.
            attribute.setRunsheetId(currentRunsheetId?.toInt() ?: -1)
            val attributes: MutableList<RunsheetAttribute> = attributeDao.get(
                "key = ? and runsheetId = ?",
                "trailers",
                currentRunsheetId
            )
            // Acts as an upsert: the first save inserts the "trailers" attribute for this
            // runsheet, and later saves overwrite the rows matching the same key and runsheet id.
            if (attributes.isEmpty()) {
                attributeDao.insert(attribute)
            } else {
                attributeDao.update(
                    attribute,
                    "key = ? and runsheetId = ?",
                    "trailers",
                    currentRunsheetId
                )
            }
        }

    }

    override fun onClick(v: View) {
        when (v) {
            btnBack -> finishWithResult(2115, Intent())
            btnContinue -> {
                // Continue persists the selection explicitly before finishing with its result
                // code; Back finishes with a different code and no explicit save.
                saveData()
                finishWithResult(2114, Intent())
            }
        }
    }
}
