package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A site (a customer, a depot), a row of the Locations table. type is the location type's name,
 * else its code, e.g. "JOB". addressId and createdAt are stored but never serialized, and the
 * geofences are not stored here (they are rows of their own).
 */
@TableName("Locations")
public class Location {
    /**
     * This is 0 when built with no id. equals and hashCode use only this field.
     */
    @Persistent @PrimaryKey private int id;
    @Persistent private int companyId;
    @JsonIgnore
    @Persistent private int addressId;
    @Persistent private String name;
    @Persistent private String status;
    @Persistent private String type;
    @Persistent private String externalId;
    @Persistent private String siteNotes;
    @Persistent private double latitude;
    @Persistent private double longitude;
    @JsonIgnore
    @Persistent private Date createdAt;

    /**
     * There is no getter for this list. The JSON constructor leaves it null; only setGeofences
     * fills it.
     */
    private List<Geofence> geofences;

    public Location() {
        super();
    }

    /**
     * A null id leaves the id to the insert.
     */
    public Location(Integer id) {
        this.id = id == null ? 0 : id;
    }

    /**
     * From the server's location JSON, read as the importer reads it, without storing the address
     * or the geofences: missing strings become "", a missing or non-numeric companyId -1, a
     * missing address -1, and a type with neither name nor code "JOB". The position is in "GPS"
     * as "Lat" and "Lng".
     */
    public Location(JSONObject json) throws JSONException {
        // "id" is required: getInt throws JSONException if it is missing or not numeric. The other
        // keys fall back to defaults.
        id = json.getInt("id");
        companyId = json.optInt("companyId", -1);
        JSONObject address = json.optJSONObject("address");
        addressId = address != null ? address.optInt("id", -1) : -1;
        name = json.optString("name");
        // Unlike the other strings, a missing status stays null rather than "".
        status = json.optString("status", null);
        // isNull is true for a missing key too, so a missing or null "type" leaves type null. Only
        // a "type" that is present but has neither name nor code, or is not an object, becomes
        // "JOB".
        if (!json.isNull("type")) {
            JSONObject locationType = json.optJSONObject("type");
            // name wins over code: {"name": "Depot", "code": "DEP"} gives "Depot".
            if (locationType != null && !locationType.isNull("name")) {
                type = locationType.getString("name");
            } else {
                type = locationType != null && !locationType.isNull("code") ? locationType.getString("code") : "JOB";
            }
        }
        externalId = json.optString("externalId");
        siteNotes = json.optString("siteNotes");
        // Without "GPS" the position stays 0.0, 0.0, as it does when Lat or Lng is missing or not
        // numeric.
        JSONObject gps = json.optJSONObject("GPS");
        if (gps != null) {
            latitude = gps.optDouble("Lat", 0.0);
            longitude = gps.optDouble("Lng", 0.0);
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

    public int getAddressId() {
        return addressId;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getSiteNotes() {
        return siteNotes;
    }

    public void setSiteNotes(String siteNotes) {
        this.siteNotes = siteNotes;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    public void setGeofences(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    /**
     * Equality rests only on id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Location location = (Location) o;
        return id == location.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Location{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", externalId='" + externalId + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
