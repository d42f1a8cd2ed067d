package com.galritro.apac.smartjobs.model;

import com.galritro.apac.smartjobs.SJApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reason code a driver picks for a variance or a cancellation. The codes come from SMARTJOBS
 * settings ("variance.pickup", "variance.delivery.cancellation", ...), each a JSON array of
 * {"id": 1, "code": "DMG", "description": "Damaged"}.
 */
public class VarianceCode {
    /**
     * Boxed but never null: getLong either yields a value or throws.
     */
    private final Long id;
    private final String code;
    private final String description;

    public VarianceCode(JSONObject json) throws JSONException {
        // All three keys are required; a missing one throws JSONException, which ends the whole
        // lookup or list read.
        id = json.getLong("id");
        code = json.getString("code");
        description = json.getString("description");
    }

    /**
     * The description of the code in the first of the settings that has it, or "" when none has
     * it. Settings left empty are skipped; one that is not a JSON array of codes throws.
     */
    public static String getConfigCodeDesc(String[] configKeys, String code, SJApplication app) throws JSONException {
        for (String configKey : configKeys) {
            String config = app.sjSettingsProvider.getString(configKey, "SMARTJOBS");
            if (config.isEmpty()) {
                continue;
            }
            JSONArray codes = new JSONArray(config);
            for (int i = 0; i < codes.length(); i++) {
                VarianceCode varianceCode = new VarianceCode(codes.getJSONObject(i));
                // Exact, case-sensitive match; the first setting holding the code wins over later
                // ones. A null code matches nothing.
                if (varianceCode.getCode().equals(code)) {
                    return varianceCode.getDescription();
                }
            }
        }
        return "";
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
