package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A driver's runsheet, a row of the Runsheets table. The runsheet selection screen also reads the
 * server's runsheet JSON straight into the fields, so the field names are the JSON keys and
 * unknown keys are ignored; the attributes and jobs are never read from JSON (callers fill them
 * in), only written. The foreign keys are stored but never serialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@TableName("Runsheets")
public class Runsheet {
    public enum Status {
        CREATED, OPENED, LOAD_STARTED, LOAD_VERIFIED, MANIFEST_REQUEST, RESET, HELD, COMPLETED,
        CANCELLED
    }

    /**
     * This is 0 when built without an id. equals and hashCode use only this field, so two
     * runsheets with the same id are equal whatever their status or jobs.
     */
    @Persistent @PrimaryKey private int id;
    @Persistent private int companyId;
    /**
     * userId, deviceId, vehicleId and locationId are ignored by JSON both ways. Reading runsheet
     * JSON leaves all four at 0 until their setters run.
     */
    @JsonIgnore
    @Persistent private int userId;
    @JsonIgnore
    @Persistent private int deviceId;
    @JsonIgnore
    @Persistent private int vehicleId;
    @JsonIgnore
    @Persistent private int locationId;
    @Persistent private String name;
    @Persistent private String externalId;
    @Persistent private Status status;
    @Persistent private String notes;
    @Persistent private Date createdAt;
    @Persistent private Date updatedAt;
    @Persistent private String externalReference;
    @Persistent private String tripType;

    /**
     * READ_ONLY means the list is written when the runsheet is serialized but skipped when JSON is
     * read. After a read, attributes and jobs are null, not empty.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private List<RunsheetAttribute> attributes;
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private List<Job> jobs;

    public Runsheet() {
        super();
    }

    /**
     * A null id leaves the id to the insert.
     */
    public Runsheet(Integer id) {
        // The check is needed because unboxing a null Integer would throw NullPointerException.
        this.id = id == null ? 0 : id;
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

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Takes the constant's name. A null clears the status, and any other name than a Status
     * constant's makes valueOf throw IllegalArgumentException.
     */
    public void setStatus(final String name) {
        status = name == null ? null : Status.valueOf(name);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Parses an ISO 8601 string with Joda DateTime.parse, honouring any offset in it. A malformed
     * string throws IllegalArgumentException, and a null clears the time.
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt == null ? null : DateTime.parse(updatedAt).toDate();
    }

    public String getExternalReference() {
        return externalReference;
    }

    public void setExternalReference(String externalReference) {
        this.externalReference = externalReference;
    }

    /**
     * Copied from the runsheet's "TripType" attribute, e.g. "LineHaul".
     */
    public String getTripType() {
        return tripType;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }

    public List<RunsheetAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<RunsheetAttribute> attributes) {
        this.attributes = attributes;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    /**
     * Equality rests only on id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared, so a subclass instance never equals a Runsheet.
        if (o == null || getClass() != o.getClass()) return false;
        Runsheet runsheet = (Runsheet) o;
        return id == runsheet.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Runsheet{" +
                "id=" + id +
                ", externalId='" + externalId + '\'' +
                ", name='" + name + '\'' +
                ", status=" + status +
                ", tripType='" + tripType + '\'' +
                '}';
    }
}
