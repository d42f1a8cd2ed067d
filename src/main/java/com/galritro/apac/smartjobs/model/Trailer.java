package com.galritro.apac.smartjobs.model;

import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trailer selected for a vehicle, a row of the Trailers table. The key is the trailer's server
 * id together with the vehicle id, so one trailer can be stored for several vehicles and storing
 * it again for the same vehicle fails. vehicleId may be null.
 */
@TableName("Trailers")
public class Trailer {
    @Persistent @PrimaryKey private int id;
    @Persistent private String name;
    @Persistent private String registration;
    @Persistent private String registrationState;
    @Persistent private String vin;
    @Persistent private String externalId;
    @Persistent private int companyId;
    /**
     * The second half of the key; null is allowed, so a trailer may be stored without a vehicle.
     */
    @Persistent @PrimaryKey private String vehicleId;

    public Trailer() {
        super();
    }

    public Trailer(int id, String name, String registration, String registrationState, String vin,
                   String externalId, int companyId, String vehicleId) {
        this.id = id;
        this.name = name;
        this.registration = registration;
        this.registrationState = registrationState;
        this.vin = vin;
        this.externalId = externalId;
        this.companyId = companyId;
        this.vehicleId = vehicleId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegistration() {
        return registration;
    }

    public String getRegistrationState() {
        return registrationState;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    /**
     * The trailer under the server's keys; null fields are left out.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        // id and companyId are ints and so always written, as 0 when never set.
        json.put("id", id);
        json.put("name", name);
        json.put("registration", registration);
        json.put("registrationState", registrationState);
        json.put("vin", vin);
        json.put("externalId", externalId);
        json.put("companyId", companyId);
        json.put("vehicleId", vehicleId);
        return json;
    }

    /**
     * Equality rests only on id.
     */
    @Override
    public boolean equals(Object o) {
        // vehicleId is ignored here, so the rows of one trailer for two vehicles are equal
        // although the table keeps both.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Trailer trailer = (Trailer) o;
        return id == trailer.id;
    }

    @Override
    public int hashCode() {
        // Matches equals: the id alone.
        return id;
    }

    /**
     * The text shown in the trailer search's suggestions, e.g. "T1 [ABC123 - VIC]".
     */
    @Override
    public String toString() {
        // Null fields appear as "null", e.g. "T1 [null - VIC]".
        return name + " [" + registration + " - " + registrationState + "]";
    }
}
