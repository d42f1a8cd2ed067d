/*
 * Models one vehicle type as an id, tmc code, category, name, abbreviation, allowed axle counts,
 * axle group weights, speed limit and total mass, and converts it to and from JSON. The JSON
 * constructors read each field through a private static helper that swallows a missing or mistyped
 * key and falls back to a default: "" for strings, -1 for id, tmc and mass, Integer.MAX_VALUE for
 * speed limit, and null for the two arrays. toJSON writes the same keys back, so its output can be
 * read by the one-argument JSON constructor. getCurrentVehicleType builds the instance from the
 * JSON that Utils.vehicleType() returns.
 */
package com.galritro.apac.common.vehicle;

import android.content.Context;
import android.util.Log;

import com.galritro.apac.common.device.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleType {

    private static final String JSON_KEY_CATEGORY = "category";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_ABBR = "abbr";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_TMC = "tmc";
    private static final String JSON_KEY_AXLES = "axles";
    private static final String JSON_KEY_AXLE_GROUP_WEIGHTS = "axleGroupWeights";
    private static final String JSON_KEY_SPEED_LIMIT = "speedLimit";
    private static final String JSON_KEY_TOTALL_MASS = "totalMass";

    /**
     * Template for an unset vehicle type: id -1 makes isValid() false, and "axles" holds a string
     * rather than an array, so getAxles(json) fails on it and returns null, leaving the axle list
     * empty.
     */
    public static final String DEFAULT_VEHICLETYPE_JSON = "{" +
            "\"" + JSON_KEY_CATEGORY + "\"   : \"\", " +
            "\"" + JSON_KEY_NAME + "\"       : \"\", " +
            "\"" + JSON_KEY_ABBR + "\"       : \"\", " +
            "\"" + JSON_KEY_ID + "\"         : -1, " +
            "\"" + JSON_KEY_TMC + "\"        : -1, " +
            "\"" + JSON_KEY_AXLES + "\"      : \"\", " +
            "\"" + JSON_KEY_SPEED_LIMIT + "\" : -1, " +
            "\"" + JSON_KEY_TOTALL_MASS + "\"  : -1 , " +
            "\"" + JSON_KEY_AXLE_GROUP_WEIGHTS + "\" : []" +
            "}";

    public static final String TYPE_CAR = "Car";
    public static final String TYPE_TRUCK = "Truck";
    public static final String TYPE_LIGHT_COMMERCIAL = "Light Commercial";
    public static final String TYPE_NSW_CRANE = "NSW Crane";
    public static final String TYPE_QLD_CRANE = "QLD Crane";

    /**
     * Key names under the vehicleType prefix; the JSON code in this class reads and writes the
     * shorter JSON_KEY_* names instead.
     */
    public static final String VEHICLE_TYPE_CATEGORY = "vehicleTypeCat";
    public static final String VEHICLE_TYPE_NAME = "vehicleTypeName";
    public static final String VEHICLE_TYPE_ABBR = "vehicleTypeAbbr";
    public static final String VEHICLE_TYPE_ID = "vehicleTypeId";
    public static final String VEHICLE_TYPE_TMC = "vehicleTypeTmc";
    public static final String VEHICLE_TYPE_AXLE = "vehicleTypeAxle";
    public static final String VEHICLE_TYPE_AXLE_GROUP_WEIGHTS = "vehicleTypeAGW";
    public static final String VEHICLE_TYPE_SPEED_LIMIT = "vehicleTypeSpeed";
    public static final String VEHICLE_TYPE_MASS = "vehicleTypeMass";

    private String category;

    /**
     * Never null: both list constructors create it, and the setters clear and refill it rather
     * than replacing it.
     */
    private List<Integer> axles;
    private List<Float> axleGroupWeights;

    private String name, abbr;
    private int id, tmc;
    private int speedLimit;
    private float totalMass;

    /**
     * Passes null axle group weights, which leaves that list empty.
     */
    public VehicleType(int id, int tmc, String category, String name, String abbr, int[] axles,
                       int speedLimit, float totalMass) {
        this(id, tmc, category, name, abbr, axles, speedLimit, totalMass, null);
    }

    public VehicleType(int id, int tmc, String category, String name, String abbr, int[] axles,
                       int speedLimit, float totalMass, float[] axleGroupWeights) {
        this.id = id;
        this.tmc = tmc;
        this.category = category;
        this.name = name;
        this.abbr = abbr;
        this.speedLimit = speedLimit;
        this.totalMass = totalMass;

        this.axles = new ArrayList<>();
        this.setAxles(axles);

        this.axleGroupWeights = new ArrayList<>();
        this.setAxleGroupWeights(axleGroupWeights);
    }

    /**
     * Takes the category from the caller instead of from the JSON; VehicleTypesParser uses the map
     * key its entry came from, because its entries carry no category key.
     */
    public VehicleType(JSONObject json, String category) throws JSONException {
        this(getId(json), getTmc(json), category, getName(json), getAbbr(json),
                getAxles(json), getSpeedLimit(json), getTotalMass(json), getAxleGroupWeights(json));
    }

    public VehicleType(JSONObject json) throws JSONException {
        this(getId(json), getTmc(json), getCategory(json), getName(json), getAbbr(json),
                getAxles(json), getSpeedLimit(json), getTotalMass(json), getAxleGroupWeights(json));
    }

    /**
     * Returns null, after logging, if building from the stored JSON throws JSONException; callers
     * must check for null.
     */
    public static VehicleType getCurrentVehicleType(Context context) {
        try {
            Utils utils = new Utils(context);
            return new VehicleType(utils.vehicleType());
        } catch (JSONException e) {
            Log.e("VehicleType", Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Only the id is checked, with -1 as the "unset" value that getId(json) and
     * DEFAULT_VEHICLETYPE_JSON produce.
     */
    public boolean isValid() {
        return id != -1;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns null rather than an empty array when there are no axles; a non-empty result is a new
     * array, so writing to it does not change this object.
     */
    public Integer[] getAxles() {
        return axles.size() == 0 ? null : axles.toArray(new Integer[axles.size()]);
    }

    /**
     * The int is boxed to an Integer, so indexOf compares by value: with axles [4,5,6], a value of
     * 5 gives 1, and a value of 7 gives -1.
     */
    public int getAxleIndexWithValue(int axleValue) {
        return axles.indexOf(axleValue);
    }

    /**
     * Replaces the whole list; null or an empty array leaves it empty.
     */
    public void setAxles(int[] axle) {
        axles.clear();
        if (axle != null) {
            for (int x : axle) {
                axles.add(x);
            }
        }
    }

    /**
     * Same null-for-empty rule as getAxles.
     */
    public Float[] getAxleGroupWeights() {
        return axleGroupWeights.size() == 0 ? null : axleGroupWeights.toArray(new Float[axleGroupWeights.size()]);
    }

    public void setAxleGroupWeights(float[] axleGroupWeights) {
        this.axleGroupWeights.clear();
        if (axleGroupWeights != null) {
            for (float axleGroupWeight : axleGroupWeights) {
                this.axleGroupWeights.add(axleGroupWeight);
            }
        }
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public float getTotalMass() {
        return totalMass;
    }

    public void setTotalMass(float totalMass) {
        this.totalMass = totalMass;
    }

    /**
     * Falls back to the name when the abbreviation is null or empty, so it is never empty while
     * the name is set.
     */
    public String getAbbr() {
        return this.abbr == null || this.abbr.isEmpty() ? this.getName() : this.abbr;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public int getTmc() {
        return tmc;
    }

    public void setTmc(int tmc) {
        this.tmc = tmc;
    }

    /**
     * Uses the first word of the category, or "None" if there is no category. The abbreviation is
     * added only when the name is non-empty: category "NSW Crane", name "Level 4 (12 tonne)",
     * abbreviation "Level 4 - 12t" gives "NSW - Level 4 - 12t".
     */
    public String getLabel() {
        String label = (this.getCategory() == null || this.getCategory().length() == 0) ? "None" : this.getCategory().split(" ")[0];
        label += (this.getName() == null || this.getName().length() == 0) ? "" : " - " + this.getAbbr();

        return label;
    }

    /**
     * Mirrors getLabel, but tests the abbreviation and appends the full name: the same crane gives
     * "NSW - Level 4 (12 tonne)". If both name and abbreviation are empty, only the category word
     * is left.
     */
    public String toString() {
        String label = (this.getCategory() == null || this.getCategory().length() == 0) ? "None" : this.getCategory().split(" ")[0];
        label += (this.getAbbr() == null || this.getAbbr().length() == 0) ? "" : " - " + this.getName();

        return label;
    }

    /**
     * Writes the raw abbr field rather than getAbbr(), so an empty abbreviation stays empty.
     * org.json drops a key whose put value is null, so a null name reads back as "".
     */
    public JSONObject toJSON() {

        JSONObject json = new JSONObject();

        try {
            json.put(JSON_KEY_ID, this.id);
            json.put(JSON_KEY_NAME, this.name);
            json.put(JSON_KEY_CATEGORY, this.category);
            json.put(JSON_KEY_ABBR, this.abbr);
            json.put(JSON_KEY_TMC, this.tmc);
            json.put(JSON_KEY_SPEED_LIMIT, this.speedLimit);
            // A float widens to put(String, double), which throws JSONException for NaN or
            // infinity; the catch then returns null for the whole object.
            json.put(JSON_KEY_TOTALL_MASS, this.totalMass);

            JSONArray axlesArray = new JSONArray();

            if (this.axles != null && this.axles.size() > 0) {
                for (Integer axle : this.axles) {
                    axlesArray.put(axle);
                }
            }

            json.put(JSON_KEY_AXLES, axlesArray);

            JSONArray axleGroupWeightsArray = new JSONArray();
            // An empty weight list is written as [], which getAxleGroupWeights(json) reads back as
            // null.
            for (Float axleGroupWeight : this.axleGroupWeights) {
                axleGroupWeightsArray.put(axleGroupWeight);
            }
            json.put(JSON_KEY_AXLE_GROUP_WEIGHTS, axleGroupWeightsArray);

        } catch (JSONException e) {
            Log.e("VehicleType", Log.getStackTraceString(e));
            return null;
        }

        return json;
    }

    private static String getName(JSONObject json) {
        String name = "";
        try {
            name = json.getString(JSON_KEY_NAME);
        } catch (JSONException e) {
            // Ignore
        }

        return name;
    }

    private static String getAbbr(JSONObject json) {
        String abbr = "";
        try {
            abbr = json.getString(JSON_KEY_ABBR);
        } catch (JSONException e) {
            // Ignore
        }

        return abbr;
    }

    private static int getId(JSONObject json) {
        int id = -1;
        try {
            id = json.getInt(JSON_KEY_ID);
        } catch (JSONException e) {
            // Ignore
        }

        return id;
    }

    private static String getCategory(JSONObject json) {
        String category = "";
        try {
            category = json.getString(JSON_KEY_CATEGORY);
        } catch (JSONException e) {
            // Ignore
        }

        return category;
    }

    private static int getTmc(JSONObject json) {
        int tmc = -1;
        try {
            tmc = json.getInt(JSON_KEY_TMC);
        } catch (JSONException e) {
            // Ignore
        }

        return tmc;
    }

    /**
     * Returns null both when the key is missing or not an array and when the array is empty, so
     * the constructor's setAxles leaves the list empty in either case.
     */
    private static int[] getAxles(JSONObject json) {
        int[] axles = null;
        try {
            JSONArray axlesJSON = json.getJSONArray(JSON_KEY_AXLES);

            int length = axlesJSON.length();

            if (length > 0) {
                axles = new int[length];
                for (int i = 0; i < length; i++) {
                    axles[i] = axlesJSON.getInt(i);
                }
            }
        } catch (JSONException e) {
            // Ignore
        }
        return axles;
    }

    private static float[] getAxleGroupWeights(JSONObject json) {
        float[] axleGroupWeights = null;
        try {
            JSONArray axlesJSON = json.getJSONArray(JSON_KEY_AXLE_GROUP_WEIGHTS);

            int length = axlesJSON.length();

            if (length > 0) {
                axleGroupWeights = new float[length];
                for (int i = 0; i < length; i++) {
                    // Values are read as double and narrowed to float, so a weight such as 0.1
                    // loses precision.
                    axleGroupWeights[i] = (float) axlesJSON.getDouble(i);
                }
            }
        } catch (JSONException e) {
            // Ignore
        }
        return axleGroupWeights;
    }

    /**
     * Unlike the other numeric fields, a missing or unreadable value defaults to Integer.MAX_VALUE
     * rather than -1.
     */
    private static int getSpeedLimit(JSONObject json) {
        int speedLimit = Integer.MAX_VALUE;
        try {
            speedLimit = json.getInt(JSON_KEY_SPEED_LIMIT);
        } catch (JSONException e) {
            // Ignore
        }
        return speedLimit;
    }

    private static float getTotalMass(JSONObject json) {
        float totalMass = -1;
        try {
            totalMass = (float) json.getDouble(JSON_KEY_TOTALL_MASS);
        } catch (JSONException e) {
            // Ignore
        }
        return totalMass;
    }

}
