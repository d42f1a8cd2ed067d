/*
 * Turns JSON, given as strings or org.json objects, into SmartJobs model rows, writing each one
 * through the Dao that SmartJobsDao.find returns for its class. Each import of a record that
 * carries a non-null "id" first deletes the stored row with that id and then inserts a fresh one,
 * so importing the same record twice replaces it. Records a parent refers to (user, vehicle,
 * location, address, stop, item) are imported before the parent so their new ids can be stored on
 * it. Records that point back at the parent (geofences, job items, job attributes) are imported
 * after its insert. Runsheet import, runsheet update and job-item update each run inside one
 * transaction on the writable database from SmartJobsDao.getDao(), and the private has helper
 * decides which optional fields are read.
 */
package com.galritro.apac.smartjobs.utils;

import android.database.sqlite.SQLiteDatabase;

import com.galritro.apac.smartjobs.model.Address;
import com.galritro.apac.smartjobs.model.Audit;
import com.galritro.apac.smartjobs.model.Geofence;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobAttribute;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.model.Stop;
import com.galritro.apac.smartjobs.model.User;
import com.galritro.apac.smartjobs.model.Vehicle;
import com.niusounds.asd.SQLiteDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Keeps no per-instance state; every method looks up its Dao through SmartJobsDao on each call, so
 * one instance can serve any number of imports.
 */
public class SmartJobsImporter {

    private static final String TAG = "SmartJobsImporter";

    public SmartJobsImporter() {
    }

    /**
     * Parses the string and hands the object to _importUser; malformed JSON throws JSONException
     * before anything is deleted or inserted.
     */
    public User importUser(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return _importUser(jsonObject);
    }

    /**
     * Upserts one user by delete-then-insert and returns it with the id produced by the insert;
     * also called by _importRunsheet for a runsheet's nested "user".
     */
    private User _importUser(JSONObject jsonObject) throws JSONException {
        Dao dao = SmartJobsDao.find(User.class);

        Integer id = null;
        if (has(jsonObject, "id")) {
            id = jsonObject.getInt("id");
            Timber.d("Removing user %s", id);
            // Removing the old row first is what lets the following insert reuse the same id
            // without a clash.
            dao.delete("id = ?", String.valueOf(id));
        }

        User user = new User(id);
        user.setEmail(jsonObject.optString("email"));
        if (has(jsonObject, "companyId")) {
            // Runs only when companyId is present and non-null, so the -1 fallback applies only
            // when the value is there but not convertible to an int; an absent companyId leaves
            // the User default untouched.
            user.setCompanyId(jsonObject.optInt("companyId", -1));
        }
        user.setFirstName(jsonObject.optString("firstName"));
        user.setLastName(jsonObject.optString("lastName"));
        user.setUsername(jsonObject.optString("username"));
        user.setMobile(jsonObject.optString("mobile"));
        user.setExternalId(jsonObject.optString("externalId"));

        if (has(jsonObject, "type")) {
            JSONObject type = jsonObject.optJSONObject("type");
            // When "type" is not a JSON object, optJSONObject gives null, has(null, "code") is
            // false, and the type falls back to "DRIVER"; for example {"type":{}} and {"type":"X"}
            // both give "DRIVER", while {"type":{"code":"ADMIN"}} gives "ADMIN".
            user.setType(has(type, "code") ? type.getString("code") : "DRIVER");
        }

        user.setCreatedAt(new Date());
        // The id from the JSON is overwritten by the insert's return value, cast to int; callers
        // such as _importRunsheet read this value as the foreign key.
        user.setId((int) dao.insert(user));

        Timber.i("Inserting user %s (%s %s)", id, user.getFirstName(), user.getLastName());

        return user;
    }

    public Vehicle importVehicle(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return _importVehicle(jsonObject);
    }

    /**
     * Same delete-then-insert upsert as _importUser, applied to a vehicle; used by _importRunsheet
     * for its nested "vehicle".
     */
    private Vehicle _importVehicle(JSONObject jsonObject) throws JSONException {
        Dao dao = SmartJobsDao.find(Vehicle.class);

        Integer id = null;
        if (has(jsonObject, "id")) {
            id = jsonObject.getInt("id");
            Timber.d("Removing vehicle %s", id);
            dao.delete("id = ?", String.valueOf(id));
        }

        Vehicle vehicle = new Vehicle(id);
        vehicle.setName(jsonObject.optString("name"));
        if (has(jsonObject, "companyId")) {
            vehicle.setCompanyId(jsonObject.optInt("companyId", -1));
        }
        if (has(jsonObject, "status")) {
            // Guarded by has, so getString cannot fail on a missing or null status here; an absent
            // status keeps the Vehicle default.
            vehicle.setStatus(jsonObject.getString("status"));
        }
        vehicle.setRegistration(jsonObject.optString("registration"));
        vehicle.setRegistrationState(jsonObject.optString("registrationState"));
        vehicle.setVin(jsonObject.optString("vin"));
        vehicle.setExternalId(jsonObject.optString("externalId"));
        vehicle.setEngineNumber(jsonObject.optString("engineNumber"));
        vehicle.setMake(jsonObject.optString("make"));
        vehicle.setModel(jsonObject.optString("model"));
        vehicle.setNote(jsonObject.optString("note"));

        if (has(jsonObject, "type")) {
            JSONObject type = jsonObject.optJSONObject("type");
            // A "type" without a "code" (or one that is not an object) falls back to "TRUCK".
            vehicle.setType(has(type, "code") ? type.getString("code") : "TRUCK");
        }

        vehicle.setCreatedAt(new Date());
        vehicle.setId((int) dao.insert(vehicle));

        Timber.i("Inserting vehicle " + id + " (" + vehicle.getExternalId() + ")");

        return vehicle;
    }

    public Address importAddress(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return _importAddress(jsonObject);
    }

    /**
     * Upserts an address with only string fields; any field missing from the JSON is stored as the
     * empty string that optString returns. Called for the nested "address" of a location.
     */
    private Address _importAddress(JSONObject jsonObject) throws JSONException {
        Dao dao = SmartJobsDao.find(Address.class);

        Integer id = null;
        if (has(jsonObject, "id")) {
            id = jsonObject.getInt("id");
            Timber.d("Removing address %s", id);
            dao.delete("id = ?", String.valueOf(id));
        }

        Address address = new Address(id);
        address.setNumber(jsonObject.optString("number"));
        address.setStreet(jsonObject.optString("street"));
        address.setSuburb(jsonObject.optString("suburb"));
        address.setState(jsonObject.optString("state"));
        address.setPostcode(jsonObject.optString("postcode"));
        address.setCountry(jsonObject.optString("country"));
        address.setPhone(jsonObject.optString("phone"));
        address.setFax(jsonObject.optString("fax"));

        address.setCreatedAt(new Date());
        address.setId((int) dao.insert(address));

        Timber.i("Inserting address %s", id);

        return address;
    }

    public Location importLocation(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return _importLocation(jsonObject);
    }

    /**
     * Unlike the other importers, this one looks for a capital "Id" both in the JSON and in the
     * delete condition. The Geofence constructor reads the rest of the object, and the insert's
     * return value is not written back onto the returned geofence.
     */
    private Geofence _importGeofence(JSONObject jsonObject, int locationId) throws JSONException {
        Dao dao = SmartJobsDao.find(Geofence.class);

        if (has(jsonObject, "Id")) {
            Integer id = jsonObject.getInt("Id");
            Timber.d("Removing geofence %s", id);
            dao.delete("Id = ?", String.valueOf(id));
        }

        Geofence geofence = new Geofence(jsonObject);
        geofence.setCreatedAt(new Date());
        // The caller passes the id of the location that has already been inserted, which ties
        // every geofence to that row.
        geofence.setLocationId(locationId);
        dao.insert(geofence);

        return geofence;
    }

    /**
     * Upserts a location, importing its address first and its geofences afterwards; used for a
     * runsheet's "location" and for each stop's "location".
     */
    private Location _importLocation(JSONObject jsonObject) throws JSONException {
        Dao dao = SmartJobsDao.find(Location.class);

        Integer id = null;
        if (has(jsonObject, "id")) {
            id = jsonObject.getInt("id");
            Timber.d("Removing location %s", id);
            dao.delete("id = ?", String.valueOf(id));
        }

        Address address = null;
        if (has(jsonObject, "address")) {
            // The address has to be inserted before the location so its generated id is available
            // for setAddressId below.
            address = _importAddress(jsonObject.optJSONObject("address"));
        }

        Location location = new Location(id);
        if (has(jsonObject, "companyId")) {
            location.setCompanyId(jsonObject.optInt("companyId", -1));
        }
        // -1 marks a location without an address, the same convention used for every missing
        // foreign key in this class.
        location.setAddressId(address != null ? address.getId() : -1);
        location.setName(jsonObject.optString("name"));

        if (has(jsonObject, "status")) {
            location.setStatus(jsonObject.optString("status"));
        }

        if (has(jsonObject, "type")) {
            JSONObject jsonObject1 = jsonObject.optJSONObject("type");
            // A type "name" wins over a "code"; for example {"type":{"code":"DEPOT"}} stores
            // "DEPOT", {"type":{"name":"Depot","code":"DEPOT"}} stores "Depot", and {"type":{}}
            // stores "JOB".
            if (has(jsonObject1, "name")) {
                location.setType(jsonObject1.optString("name"));
            } else {
                location.setType(has(jsonObject1, "code") ? jsonObject1.optString("code") : "JOB");
            }
        }

        location.setExternalId(jsonObject.optString("externalId"));
        location.setSiteNotes(jsonObject.optString("siteNotes"));

        if (has(jsonObject, "GPS")) {
            JSONObject gps = jsonObject.optJSONObject("GPS");
            // Coordinates are set only when a "GPS" object is present; inside it, a missing "Lat"
            // or "Lng" becomes 0.0. Without "GPS" the Location defaults stay.
            location.setLatitude(gps.optDouble("Lat", 0.0));
            location.setLongitude(gps.optDouble("Lng", 0.0));
        }

        location.setCreatedAt(new Date());
        // The insert has to happen before the geofence loop because each geofence needs the
        // location's generated id.
        location.setId((int) dao.insert(location));

        if (has(jsonObject, "geofences")) {
            JSONArray geofences = jsonObject.getJSONArray("geofences");
            List<Geofence> geofenceList = new ArrayList<>();
            for (int i = 0; i < geofences.length(); i++) {
                // Each geofence is linked using the location id returned by the insert above.
                Geofence geofence = _importGeofence(geofences.getJSONObject(i), location.getId());
                geofenceList.add(geofence);
            }
            location.setGeofences(geofenceList);
        }

        Timber.i("Inserting location %s", id);

        return location;
    }

    public void updateJobItems(JSONArray jsonArray) throws JSONException {
        Timber.d("Updating Job Items");
        // Delegates straight to _updateJobItems; unlike the String overload it does not check for
        // null, so a null array throws a NullPointerException at length().
        _updateJobItems(jsonArray);
    }

    public void updateJobItems(String json) throws JSONException {
        // A null string is ignored, so nothing is read or written.
        if (json != null) {
            JSONArray jsonArray = new JSONArray(json);
            _updateJobItems(jsonArray);
        }
    }

    /**
     * Applies status, quantity and weight changes to job items that are already stored, inside a
     * single transaction; items missing locally are skipped rather than created.
     */
    private void _updateJobItems(JSONArray jsonArray) throws JSONException {
        Dao dao = SmartJobsDao.find(JobItem.class);

        JobItem existingItem;
        Integer id;

        SQLiteDAO smartJobsDao = SmartJobsDao.getDao();
        SQLiteDatabase db = smartJobsDao.getWritableDatabase();

        // The transaction is ended in the finally block below and is marked successful only after
        // the whole loop completes, so any exception part-way leaves it unmarked.
        db.beginTransaction();
        try {
        for (int n = 0; n < jsonArray.length(); n++) {
            JSONObject jsonObject = jsonArray.getJSONObject(n);
            // Every element must have an integer "id"; getInt throws JSONException otherwise,
            // which ends the loop and skips setTransactionSuccessful.
            id = jsonObject.getInt("id");
            existingItem = (JobItem) dao.findById(String.valueOf(id));
            if (existingItem == null) {
                // Items not present locally are ignored, so this method never inserts rows.
                continue;
            }

            if (has(jsonObject, "status")) {
                // Status is kept when absent, but each quantity and weight below is reset to 0
                // when its key is absent; for example {"id":7,"loadedQuantity":3} sets loaded to 3
                // and original and unloaded to 0.
                existingItem.setStatus(jsonObject.optString("status"));
            }
            existingItem.setOriginalQuantity(has(jsonObject, "originalQuantity") ? jsonObject.getInt("originalQuantity") : 0);
            existingItem.setLoadedQuantity(has(jsonObject, "loadedQuantity") ? jsonObject.getInt("loadedQuantity") : 0);
            existingItem.setUnloadedQuantity(has(jsonObject, "unloadedQuantity") ? jsonObject.getInt("unloadedQuantity") : 0);

            existingItem.setLoadedWeight(has(jsonObject, "loadedWeight") ? jsonObject.getDouble("loadedWeight") : 0);
            existingItem.setUnloadedWeight(has(jsonObject, "unloadedWeight") ? jsonObject.getDouble("unloadedWeight") : 0);

            // The row is rewritten in place by its own id; this is an update, not the
            // delete-then-insert used by the import methods.
            dao.update(existingItem, "id = ?", String.valueOf(existingItem.getId()));

            Timber.i("Updating job/item %s", existingItem.getId());
        }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts one job item for the given job id, importing its nested "item" first so the item's
     * generated id can be stored; called from _importJob once the job row exists.
     */
    private JobItem _importJobItem(int jobId, JSONObject jsonObject) throws JSONException {
        Dao dao = SmartJobsDao.find(JobItem.class);

        Integer id = null;
        if (has(jsonObject, "id")) {
            id = jsonObject.getInt("id");
            Timber.d("Removing jobItem %s", id);
            dao.delete("id = ?", String.valueOf(id));
        }

        Item item = null;
        if (has(jsonObject, "item")) {
            item = _importItem(jsonObject.optJSONObject("item"));
        }

        JobItem jobItem = new JobItem(id);
        jobItem.setJobId(jobId);
        // -1 means the job item has no item record.
        jobItem.setItemId(item != null ? item.getId() : -1);

        if (has(jsonObject, "status")) {
            jobItem.setStatus(jsonObject.optString("status"));
        }
        // Each quantity defaults to 0 when its key is absent or null.
        jobItem.setOriginalQuantity(has(jsonObject, "originalQuantity") ? jsonObject.getInt("originalQuantity") : 0);
        jobItem.setLoadedQuantity(has(jsonObject, "loadedQuantity") ? jsonObject.getInt("loadedQuantity") : 0);
        jobItem.setUnloadedQuantity(has(jsonObject, "unloadedQuantity") ? jsonObject.getInt("unloadedQuantity") : 0);

        jobItem.setCreatedAt(new Date());
        jobItem.setId((int) dao.insert(jobItem));

        Timber.i("Inserting job/item %s", jobItem.getId());

        return jobItem;
    }

    public Item importItem(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return _importItem(jsonObject);
    }

    /**
     * Upserts a catalogue item and returns it carrying the id produced by the insert; used
     * directly by importItem and for each job item's nested "item".
     */
    private Item _importItem(JSONObject jsonObject) throws JSONException {
        Dao dao = SmartJobsDao.find(Item.class);

        Integer id = null;
        if (has(jsonObject, "id")) {
            id = jsonObject.getInt("id");
            Timber.d("Removing item %s", id);
            dao.delete("id = ?", String.valueOf(id));
        }

        Item item = new Item(id);
        if (has(jsonObject, "companyId")) {
            item.setCompanyId(jsonObject.optInt("companyId", -1));
        }
        item.setItemId(jsonObject.optString("itemId"));
        if (has(jsonObject, "status")) {
            item.setStatus(jsonObject.optString("status"));
        }
        item.setType(jsonObject.optString("type"));
        item.setCommodity(jsonObject.optString("commodity"));
        item.setDescription(jsonObject.optString("description"));
        // Reads the lowercase key "adg7code" from the JSON.
        item.setAdg7Code(jsonObject.optString("adg7code"));
        // The has check turns absent or null values into 0, and the optDouble and optInt fallbacks
        // turn present but non-numeric values into 0 as well; the same pattern applies to
        // quantity, cubics, weight and time.
        item.setTemperature(has(jsonObject, "temperature") ? jsonObject.optDouble("temperature", 0) : 0);
        item.setQuantity(has(jsonObject, "quantity") ? jsonObject.optInt("quantity", 0) : 0);
        item.setTemperatureUom(jsonObject.optString("temperatureUom"));
        item.setCubics(has(jsonObject, "cubics") ? jsonObject.optDouble("cubics", 0) : 0);
        item.setCubicsUom(jsonObject.optString("cubicsUom"));
        item.setWeight(has(jsonObject, "weight") ? jsonObject.optDouble("weight", 0) : 0);
        item.setWeightUom(jsonObject.optString("weightUom"));
        item.setTimeUom(jsonObject.optString("timeUom"));
        item.setTime(has(jsonObject, "time") ? jsonObject.optInt("time", 0) : 0);

        item.setCreatedAt(new Date());
        item.setId((int) dao.insert(item));

        Timber.i("Inserting item %s", item.getId());

        return item;
    }

    /**
     * Stores one key/value attribute for the job id passed in. It returns null without touching
     * the database when the object is null or has no usable "key", and it throws no JSONException.
     */
    private JobAttribute _importJobAttribute(Integer id, JSONObject jsonObject) {
        if ((jsonObject != null) && has(jsonObject, "key")) {
            Dao dao = SmartJobsDao.find(JobAttribute.class);

            String key = jsonObject.optString("key");
            String value = jsonObject.optString("value");

            Timber.d("Removing job attribute %s", key);
            // Attributes are matched by the pair of key and job id, so re-importing a key for the
            // same job replaces its earlier value, while the same key on another job is untouched.
            dao.delete("key = ? and jobId = ?", key, String.valueOf(id));

            JobAttribute jobAttribute = new JobAttribute();
            jobAttribute.setJobId(id);
            jobAttribute.setKey(key);
            jobAttribute.setValue(value);
            jobAttribute.setCreatedAt(new Date());
            // The insert result is stored without the int cast used elsewhere.
            jobAttribute.setId(dao.insert(jobAttribute));

            Timber.i("Inserting job attribute " + id + "/" + key);

            return jobAttribute;
        } else {
            return null;
        }
    }

    public Stop importStop(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return _importStop(jsonObject);
    }

    /**
     * Upserts a stop, importing its nested location (and thus that location's address and
     * geofences) first; called by _importJob for a job's "stop".
     */
    private Stop _importStop(JSONObject jsonObject) throws JSONException {
        Dao dao = SmartJobsDao.find(Stop.class);

        Integer id = null;
        if (has(jsonObject, "id")) {
            id = jsonObject.getInt("id");
            Timber.d("Removing stop %s", id);
            dao.delete("id = ?", String.valueOf(id));
        }

        Location location = null;
        if (has(jsonObject, "location")) {
            location = _importLocation(jsonObject.optJSONObject("location"));
        }

        Stop stop = new Stop(id);

        stop.setLocationId(location != null ? location.getId() : -1);
        // A missing seq becomes 0.
        stop.setSeq(jsonObject.optInt("seq", 0));

        if (has(jsonObject, "status")) {
            stop.setStatus(jsonObject.optString("status"));
        }
        if (has(jsonObject, "arrivedAt")) {
            // Arrival and departure times are stored as the raw strings from the JSON, with no
            // parsing.
            stop.setArrivedAt(jsonObject.optString("arrivedAt"));
        }
        if (has(jsonObject, "departedAt")) {
            stop.setDepartedAt(jsonObject.optString("departedAt"));
        }

        stop.setCreatedAt(new Date());
        stop.setId((int) dao.insert(stop));

        Timber.i("Inserting stop %s", stop.getId());

        return stop;
    }

    /**
     * id is the runsheet id the job belongs to, which may be null; seq is the job's index in the
     * runsheet's "jobs" array. The job's own id comes from its JSON "id".
     */
    private Job _importJob(Integer id, int seq, JSONObject jsonObject) throws JSONException {
        Dao dao = SmartJobsDao.find(Job.class);

        Integer jobId = null;
        if (has(jsonObject, "id")) {
            jobId = jsonObject.getInt("id");
            Timber.d("Removing job %s", jobId);
            dao.delete("id = ?", String.valueOf(jobId));
        }

        Stop stop = null;
        if (has(jsonObject, "stop")) {
            // The stop, with its location, is inserted before the job so the job can reference the
            // stop's generated id.
            stop = _importStop(jsonObject.optJSONObject("stop"));
        }

        Job job = new Job(jobId);
        if (has(jsonObject, "companyId")) {
            job.setCompanyId(jsonObject.optInt("companyId", -1));
        }
        job.setRunsheetId(id);
        job.setSeq(seq);
        job.setStopId(stop != null ? stop.getId() : -1);
        job.setType(jsonObject.optString("type"));

        // A job without a status is stored as "CREATED".
        job.setStatus(has(jsonObject, "status") ? jsonObject.optString("status") : "CREATED");
        if (has(jsonObject, "startAt")) {
            job.setStartAt(jsonObject.optString("startAt"));
        }
        if (has(jsonObject, "endAt")) {
            job.setEndAt(jsonObject.optString("endAt"));
        }
        job.setInstructions(jsonObject.optString("instructions"));
        // With no fallback given, optDouble returns NaN when "amount" is missing or not numeric.
        job.setAmount(jsonObject.optDouble("amount"));
        job.setOrderNumber(jsonObject.optString("orderNumber"));
        job.setCustomerOrderNumber(jsonObject.optString("customerOrderNumber"));
        job.setCustomerName(jsonObject.optString("customerName"));

        if (has(jsonObject, "actualStartAt")) {
            job.setActualStartAt(jsonObject.optString("actualStartAt"));
        }
        if (has(jsonObject, "actualEndAt")) {
            job.setActualEndAt(jsonObject.optString("actualEndAt"));
        }
        if (has(jsonObject, "createdAt")) {
            job.setCreatedAt(jsonObject.optString("createdAt"));
        }
        if (has(jsonObject, "updatedAt")) {
            job.setUpdatedAt(jsonObject.optString("updatedAt"));
        }
        job.setExternalId(jsonObject.optString("externalId"));
        job.setNotes(jsonObject.optString("notes"));
        job.setContactName(jsonObject.optString("contactName"));
        job.setContactNumber(jsonObject.optString("contactNumber"));
        job.setCreatedAt(new Date());
        // The job row has to exist before the loops below, because job items and attributes are
        // keyed by job.getId().
        job.setId((int) dao.insert(job));
        Timber.i("Inserting job " + id + "/" + job.getId());

        if (has(jsonObject, "jobItems")) {
            JSONArray jsonItems = jsonObject.getJSONArray("jobItems");
            for (int i = 0; i < jsonItems.length(); i++) {
                // Job items are imported one by one; each deletes any stored job item with the
                // same id before inserting.
                _importJobItem(job.getId(), jsonItems.getJSONObject(i));
            }
        }
        if (has(jsonObject, "attributes")) {
            JSONArray jsonItems = jsonObject.getJSONArray("attributes");
            for (int i = 0; i < jsonItems.length(); i++) {
                // Entries without a "key" return null and are skipped without error.
                _importJobAttribute(job.getId(), jsonItems.getJSONObject(i));
            }
        }

        return job;
    }

    /**
     * Stores one key/value attribute for the runsheet id passed in, replacing any earlier value
     * for the same key on that runsheet; returns null when the object is null or has no usable
     * key.
     */
    private RunsheetAttribute _importRunsheetAttribute(Integer id, int seq, JSONObject jsonObject) {
        if ((jsonObject != null) && has(jsonObject, "key")) {
            Dao dao = SmartJobsDao.find(RunsheetAttribute.class);

            String key = jsonObject.optString("key");
            String value = jsonObject.optString("value");

            Timber.d("Removing runsheet attribute %s", key);
            dao.delete("key = ? and runsheetId = ?", key, String.valueOf(id));

            RunsheetAttribute runsheetAttribute = new RunsheetAttribute();
            runsheetAttribute.setRunsheetId(id);
            runsheetAttribute.setKey(key);
            runsheetAttribute.setValue(value);
            runsheetAttribute.setCreatedAt(new Date());
            runsheetAttribute.setId(dao.insert(runsheetAttribute));

            Timber.i("Inserting runsheet attribute " + id + "/" + key);

            return runsheetAttribute;
        } else {
            return null;
        }
    }

    public Runsheet importRunsheet(String json) throws JSONException {
        // Logs the entire JSON payload at debug level before parsing it.
        Timber.d("Importing runsheet %s", json);

        JSONObject jsonObject = new JSONObject(json);
        return _importRunsheet(jsonObject);
    }

    /**
     * Returns how many jobs were imported or cancelled, as counted by _updateRunsheet.
     */
    public int updateRunsheet(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return _updateRunsheet(jsonObject);
    }

    /**
     * Applies an incremental runsheet update in one transaction: jobs with status CREATED are
     * imported in full, jobs with status CANCELLED only flip matching local jobs, and jobs with
     * any other status are ignored. The runsheet row itself is not rewritten.
     */
    private int _updateRunsheet(JSONObject jsonObject) throws JSONException {
        Dao jobDao;

        SQLiteDAO smartJobsDao = SmartJobsDao.getDao();
        SQLiteDatabase db = smartJobsDao.getWritableDatabase();

        db.beginTransaction();
        try {

        jobDao = SmartJobsDao.find(Job.class);

        Integer id = null;
        JSONArray jsonJobs;
        JSONObject jsonJob;
        Job existingJob;
        if (has(jsonObject, "id")) {
            // Without an "id" the runsheet id stays null and is passed on as null to every
            // imported job.
            id = jsonObject.getInt("id");
        }
        int runsheetJobCount = 0;
        if (has(jsonObject, "jobs")) {
            jsonJobs = jsonObject.getJSONArray("jobs");
            int n;
            Timber.d("Runsheet " + id + " has " + jsonJobs.length() + " jobs to update");
            for (n = 0; n < jsonJobs.length(); n++) {

                Timber.d("Runsheet " + id + " - inserting job[" + n + "]");

                // CREATED jobs are imported; CANCELLED ones only cancel jobs that are still CREATED
                jsonJob = jsonJobs.getJSONObject(n);
                // Each job must have a string "status"; getString throws JSONException when it is
                // missing, so the transaction is never marked successful.
                if (jsonJob.getString("status").equals(Job.Status.CREATED.name())) {
                    runsheetJobCount++;
                    // The array index is used as seq, so the position in this update becomes the
                    // job's seq.
                    _importJob(id, n, jsonJob);
                } else if (jsonJob.getString("status").equals(Job.Status.CANCELLED.name())) {
                    int jobId = jsonJob.getInt("id");
                    existingJob = (Job) jobDao.findById(String.valueOf(jobId));

                    if (existingJob == null) {
                        Timber.d("Not updating Job  " + jobId + " to CANCELLED because it is not stored locally");
                    } else if (existingJob.getStatus() != Job.Status.CREATED) {
                        Timber.d("Not updating Job  " + jobId + " to CANCELLED because the Job's status is " + existingJob.getStatus());
                    } else {
                        // For example, jobs [CREATED, CANCELLED matching a local CREATED job,
                        // CANCELLED not stored locally, COMPLETED] give a count of 2.
                        runsheetJobCount++;
                        Timber.d("Updating Job  " + jobId + " to CANCELLED");
                        existingJob.setStatus(Job.Status.CANCELLED.name());
                        jobDao.update(existingJob, "id = ?", String.valueOf(existingJob.getId()));
                    }
                }
            }
        }

            db.setTransactionSuccessful();
            // The return value is computed inside the try, and endTransaction in the finally block
            // runs before it reaches the caller.
            return runsheetJobCount;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces one whole runsheet in a single transaction: its stored jobs and row are deleted,
     * then the user, vehicle, location, jobs and attributes are imported, and the runsheet row is
     * inserted last with the collected ids.
     */
    private Runsheet _importRunsheet(JSONObject jsonObject) throws JSONException {

        SQLiteDAO smartJobsDao = SmartJobsDao.getDao();
        SQLiteDatabase db = smartJobsDao.getWritableDatabase();

        db.beginTransaction();
        try {

        Dao dao;
        Dao jobDao;

        dao = SmartJobsDao.find(Runsheet.class);
        jobDao = SmartJobsDao.find(Job.class);

        Integer id = null;
        if (has(jsonObject, "id")) {
            id = jsonObject.getInt("id");
            Timber.d("Removing jobs for runsheet %s", id);
            // All jobs pointing at this runsheet are deleted first, so jobs left out of the new
            // payload do not survive the re-import.
            jobDao.delete("runsheetId = ?", String.valueOf(id));

            Timber.d("Removing runsheet %s", id);
            dao.delete("id = ?", String.valueOf(id));
        }

        User user = null;
        if (has(jsonObject, "user")) {
            // getJSONObject throws when "user" is present but not an object, which aborts the
            // whole runsheet import.
            user = _importUser(jsonObject.getJSONObject("user"));
        }
        // The device is not stored as a record; only its "id" is copied onto the runsheet, and it
        // is set to -1 when the device object has no id.
        JSONObject device = jsonObject.optJSONObject("device");

        Vehicle vehicle = null;
        if (has(jsonObject, "vehicle")) {
            vehicle = _importVehicle(jsonObject.getJSONObject("vehicle"));
        }

        Location location = null;
        if (has(jsonObject, "location")) {
            location = _importLocation(jsonObject.getJSONObject("location"));
        }

        JSONArray jsonJobs;
        JSONObject jsonJob;
        if (has(jsonObject, "jobs")) {
            jsonJobs = jsonObject.getJSONArray("jobs");
            int n;
            Timber.d("Runsheet " + id + " has " + jsonJobs.length() + " jobs to add");
            for (n = 0; n < jsonJobs.length(); n++) {

                Timber.d("Runsheet " + id + " - inserting job[" + n + "]");

                jsonJob = jsonJobs.getJSONObject(n);
                // Jobs are inserted before the runsheet row and use the runsheet id from the JSON,
                // not the value the later insert returns.
                _importJob(id, n, jsonJob);
            }
        }

        Runsheet runsheet = new Runsheet(id);
        runsheet.setCompanyId(jsonObject.optInt("companyId", -1));
        runsheet.setUserId(user != null ? user.getId() : -1);
        if (device != null) {
            runsheet.setDeviceId(device.optInt("id", -1));
        }
        runsheet.setVehicleId(vehicle != null ? vehicle.getId() : -1);
        runsheet.setLocationId(location != null ? location.getId() : -1);
        runsheet.setName(jsonObject.optString("name"));
        runsheet.setExternalId(jsonObject.optString("externalId"));
        if (has(jsonObject, "status")) {
            runsheet.setStatus(jsonObject.optString("status"));
        }
        runsheet.setNotes(jsonObject.optString("notes"));
        if (has(jsonObject, "createdAt")) {
            // Joda's DateTime.parse throws IllegalArgumentException, not JSONException, on a
            // malformed createdAt; that exception still goes through the finally block and leaves
            // the transaction unmarked.
            runsheet.setCreatedAt(DateTime.parse(jsonObject.optString("createdAt")).toDate());
        }
        if (has(jsonObject, "updatedAt")) {
            runsheet.setUpdatedAt(jsonObject.optString("updatedAt"));
        }
        if (has(jsonObject, "externalReference")) {
            runsheet.setExternalReference(jsonObject.optString("externalReference"));
        }

        runsheet.setCreatedAt(new Date());

        if (has(jsonObject, "attributes")) {
            jsonJobs = jsonObject.getJSONArray("attributes");
            int n;
            Timber.d("Runsheet " + id + " has " + jsonJobs.length() + " attributes to add");
            for (n = 0; n < jsonJobs.length(); n++) {

                Timber.d("Runsheet " + id + " - inserting runsheet attribute[" + n + "]");

                jsonJob = jsonJobs.getJSONObject(n);
                RunsheetAttribute runsheetAttribute = _importRunsheetAttribute(id, n, jsonJob);
                // Only an attribute keyed exactly "TripType" sets the trip type; if several
                // appear, the last one in the array wins.
                if (runsheetAttribute != null && runsheetAttribute.getKey().equals("TripType")) {
                    runsheet.setTripType(runsheetAttribute.getValue());
                }
            }
        }

        // The runsheet row is inserted last so that the trip type taken from the attributes is
        // part of it.
        runsheet.setId((int) dao.insert(runsheet));
        Timber.i("Inserting runsheet " + id + " (externalId " + runsheet.getExternalId() + ")");

            db.setTransactionSuccessful();
            return runsheet;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Imports each runsheet in the array through _importRunsheet, each in its own transaction. If
     * element n throws, earlier runsheets have already been committed and the rest are not
     * attempted.
     */
    public void importRunsheets(String json) throws JSONException {

        Timber.d("Importing runsheets %s", json);

        JSONArray jsonArray = new JSONArray(json);
        for (int n = 0; n < jsonArray.length(); n++) {
            JSONObject jsonObject = jsonArray.getJSONObject(n);
            _importRunsheet(jsonObject);
        }
    }

    public Audit createAudit(Audit audit) {
        // TODO implement
        return null;
    }

    /**
     * True only for a non-null object holding the key with a non-null value; for example has(null,
     * "id"), has({"id":null}, "id") and has({}, "id") are all false, while has({"id":0}, "id") is
     * true.
     */
    private boolean has(JSONObject jsonObject, String key) {
        return !((jsonObject == null) || (key == null) || !jsonObject.has(key) || jsonObject.isNull(key));
    }

}
