package com.galritro.apac.smartjobs.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the home screen's summary: a label and its value.
 */
public class HomeInfo {
    /**
     * Both fields are final, so a row never changes once built here or by fromJSON.
     */
    private final String name;
    private final String value;

    public HomeInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * From a JSON object with "name" and "value", e.g. {"name": "Branch", "value": "North"}.
     * Either key missing throws JSONException.
     */
    public static HomeInfo fromJSON(String json) throws JSONException {
        // Text that is not a JSON object throws JSONException here, before either key is read.
        JSONObject jsonObject = new JSONObject(json);
        return new HomeInfo(jsonObject.getString("name"), jsonObject.getString("value"));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
