/*
 * Models one stop with a sequence number, a status and arrival and departure times, tied to the
 * "Stops" table through the asd annotations and read from JSON by Jackson. Status, arrivedAt and
 * departedAt are set from strings: the enum by name, the times by Joda-Time parsing, and they are
 * then stored as Status and java.util.Date. The Location object is held apart from locationId and
 * is neither persisted nor hidden from JSON. Equality and hashing use id alone.
 */
package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@TableName("Stops")
public class Stop {
    public enum Status {CREATED, ARRIVED, DEPARTED, COMPLETED}

    @Persistent @PrimaryKey private int id;
    @Persistent private int seq;
    @JsonIgnore
    @Persistent private Date createdAt;
    @JsonIgnore
    @Persistent private int locationId;
    @Persistent private Date arrivedAt;
    @Persistent private Date departedAt;
    @Persistent private Status status;

    /**
     * Set only through setLocation, which leaves locationId unchanged.
     */
    private Location location;

    public Stop() {
        super();
    }

    /**
     * A null id (the importer's, for JSON without "id") leaves the id to the insert.
     */
    public Stop(Integer id) {
        // The explicit null check is needed because unboxing a null Integer would throw
        // NullPointerException.
        this.id = id == null ? 0 : id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(final String name) {
        // Status.valueOf is case-sensitive and throws IllegalArgumentException for any name other
        // than CREATED, ARRIVED, DEPARTED or COMPLETED; null clears the status.
        status = name == null ? null : Status.valueOf(name);
    }

    public Date getArrivedAt() {
        return arrivedAt;
    }

    public void setArrivedAt(String arrivedAt) {
        // DateTime.parse reads ISO-8601 text and throws IllegalArgumentException on anything else;
        // the offset in the text fixes the instant, and only that instant is kept in the Date.
        this.arrivedAt = arrivedAt == null ? null : DateTime.parse(arrivedAt).toDate();
    }

    public Date getDepartedAt() {
        return departedAt;
    }

    public void setDepartedAt(String departedAt) {
        // Parsed the same way as setArrivedAt, with null clearing the value.
        this.departedAt = departedAt == null ? null : DateTime.parse(departedAt).toDate();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Only id is compared, so two stops that both still hold the default id of 0 are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Stop stop = (Stop) o;
        return id == stop.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Leaves out createdAt and the Location object.
     */
    @Override
    public String toString() {
        return "Stop{" +
                "id=" + id +
                ", seq=" + seq +
                ", locationId=" + locationId +
                ", status=" + status +
                ", arrivedAt=" + arrivedAt +
                ", departedAt=" + departedAt +
                '}';
    }
}
