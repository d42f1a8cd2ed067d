/*
 * Moves one truck between three forms: the server's JSON, read once by the JSON constructor; the
 * stored row, through the Persistent fields; and Jackson output, which drops createdAt through the
 * JsonIgnore on its field. After construction every field is open to plain setters with no checks,
 * so a value read from JSON can be overwritten freely. equals and hashCode both use only id, so
 * two objects with the same id count as one vehicle in sets and as map keys, whatever their other
 * fields hold.
 */
package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A truck, a row of the Vehicles table. type is the vehicle type's code, e.g. "TRUCK". createdAt
 * is stored but never serialized.
 */
@TableName("Vehicles")
public class Vehicle {
    @Persistent @PrimaryKey private int id;
    @Persistent private int companyId;
    @Persistent private String name;
    @Persistent private String status;
    @Persistent private String registration;
    @Persistent private String registrationState;
    @Persistent private String vin;
    @Persistent private String externalId;
    @Persistent private String engineNumber;
    @Persistent private String make;
    @Persistent private String model;
    @Persistent private String note;
    @Persistent private String type;
    @JsonIgnore
    @Persistent private Date createdAt;

    public Vehicle() {
        super();
    }

    /**
     * A null id leaves the id to the insert.
     */
    public Vehicle(Integer id) {
        // Unboxes with 0 standing for no id: new Vehicle(null) gets 0, new Vehicle(12) gets 12,
        // and all other fields stay at their defaults.
        this.id = id == null ? 0 : id;
    }

    /**
     * From the server's vehicle JSON, read as the importer reads it: missing strings become "", a
     * missing or non-numeric companyId -1, and a type without a code "TRUCK".
     */
    public Vehicle(JSONObject json) throws JSONException {
        // Unlike the opt calls below, getInt throws JSONException when "id" is missing or can't be
        // read as a number, so no vehicle is built without an id.
        id = json.getInt("id");
        companyId = json.optInt("companyId", -1);
        name = json.optString("name");
        // The null fallback keeps a missing status null, where a missing name or registration
        // becomes "". Code that reads status must allow for null.
        status = json.optString("status", null);
        registration = json.optString("registration");
        registrationState = json.optString("registrationState");
        vin = json.optString("vin");
        externalId = json.optString("externalId");
        engineNumber = json.optString("engineNumber");
        make = json.optString("make");
        model = json.optString("model");
        note = json.optString("note");
        // A missing or JSON-null "type" skips this block and leaves type null, not "TRUCK". For
        // example, {"type":{"code":"VAN"}} gives "VAN", {"type":{}} or a type that is not an
        // object gives "TRUCK", and no "type" key gives null.
        if (!json.isNull("type")) {
            JSONObject vehicleType = json.optJSONObject("type");
            type = vehicleType != null && !vehicleType.isNull("code") ? vehicleType.getString("code") : "TRUCK";
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getRegistrationState() {
        return registrationState;
    }

    public void setRegistrationState(String registrationState) {
        this.registrationState = registrationState;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getEngineNumber() {
        return engineNumber;
    }

    public void setEngineNumber(String engineNumber) {
        this.engineNumber = engineNumber;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    /**
     * Equality rests only on id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Vehicle vehicle = (Vehicle) o;
        // Every vehicle not yet stored has id 0, so any two of them are equal however their other
        // fields differ.
        return id == vehicle.id;
    }

    @Override
    public int hashCode() {
        // Returning id keeps hash and equality in step: equal vehicles always share a hash.
        return id;
    }

    @Override
    public String toString() {
        return "Vehicle{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", registration='" + registration + '\'' +
                ", externalId='" + externalId + '\'' +
                '}';
    }
}
