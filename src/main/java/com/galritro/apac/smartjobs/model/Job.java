package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A job of a runsheet (a pickup, a delivery, a depot visit or an adhoc task), a row of the Jobs
 * table. Jobs added on the device have ids below 0; once the server knows such a job,
 * adhocRemoteId holds its server id. createdAt, the foreign keys and adhocRemoteId are stored
 * but never serialized. The attributes, attachments and items are not stored: callers fill them
 * in before the job is serialized into an event.
 */
@TableName("Jobs")
public class Job {
    /**
     * setStatus looks names up with valueOf. Renaming or removing a constant makes the old name
     * throw IllegalArgumentException.
     */
    public enum Status {
        CREATED, SELECTED, STARTED, ARRIVED, DEPARTED, HELD, COMPLETED, UNABLE_TO_COMPLETE,
        CANCELLED, FINISHED, ATTACHMENT, OVERSTAY, RESET, ETA
    }

    /**
     * The first four come from the server's runsheets, the others are the adhoc tasks a driver
     * can add.
     */
    public enum Type {
        /**
         * getTypeFromName relies on these spellings: a type of several words joins them with
         * underscores, as in FUEL_STOP for "Fuel Stop".
         */
        PICKUP, DELIVERY, DEPOT, WAYPOINT, CHEP_PICKUP, REST_BREAK, BANKING, FUEL_STOP,
        CUSTOMER_FEEDBACK, OTHER, ADHOC;

        /**
         * Takes a constant's name or the words the workflow shows for it, ignoring case: "Rest
         * Break" and "REST_BREAK" both give REST_BREAK. A name that matches no type gives OTHER.
         */
        public static Type getTypeFromName(String name) {
            // name must not be null, because trim would throw NullPointerException. Only spaces
            // become underscores: "  Fuel Stop " gives "Fuel_Stop" and so FUEL_STOP, but
            // "Fuel-Stop" gives OTHER.
            String constant = name.trim().replace(' ', '_');
            // The constant names differ even when case is ignored, so at most one can match.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(constant)) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    /**
     * This is 0 when built without an id. equals and hashCode use only this field, so two copies
     * of a job with different status or times are equal.
     */
    @Persistent @PrimaryKey private int id;
    /**
     * This stays 0 until setAdhocRemoteId runs.
     */
    @JsonIgnore
    @Persistent private int adhocRemoteId;
    @Persistent private int companyId;
    @JsonIgnore
    @Persistent private Integer runsheetId;
    @Persistent private int seq;
    @JsonIgnore
    @Persistent private int stopId;
    @Persistent private Type type;
    @Persistent private Status status;
    /**
     * The times are set only from ISO 8601 strings; createdAt alone also takes a Date. A Date
     * keeps the instant, not the offset: 10:00 at +10:00 and 00:00 at UTC give the same value.
     */
    @Persistent private Date startAt;
    @Persistent private Date endAt;
    @Persistent private Date actualStartAt;
    @Persistent private Date actualEndAt;
    @JsonIgnore
    @Persistent private Date createdAt;
    @Persistent private Date updatedAt;
    @Persistent private String instructions;
    /**
     * A new Job holds 0.0 here, not NaN, until setAmount is called.
     */
    @Persistent private double amount;
    @Persistent private String orderNumber;
    @Persistent private String customerOrderNumber;
    @Persistent private String customerName;
    @Persistent private String externalId;
    @Persistent private String notes;
    @Persistent private String contactName;
    @Persistent private String contactNumber;

    /**
     * These three lists are null on every construction path here until a caller sets them.
     */
    private List<JobAttribute> attributes;
    private List<JobAttachment> jobAttachments;
    private List<JobItem> jobItems;

    public Job() {
        super();
    }

    /**
     * A null id leaves the id to the insert.
     */
    public Job(Integer id) {
        // The check is needed because unboxing a null Integer would throw NullPointerException.
        this.id = id == null ? 0 : id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAdhocRemoteId() {
        return adhocRemoteId;
    }

    public void setAdhocRemoteId(int adhocRemoteId) {
        this.adhocRemoteId = adhocRemoteId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public Integer getRunsheetId() {
        return runsheetId;
    }

    public void setRunsheetId(Integer runsheetId) {
        this.runsheetId = runsheetId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getStopId() {
        return stopId;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }

    public Type getType() {
        return type;
    }

    /**
     * Takes the constant's name. A null clears the type, and any other name than a Type constant's
     * makes valueOf throw IllegalArgumentException.
     */
    public void setType(final String name) {
        type = name == null ? null : Type.valueOf(name);
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Takes the constant's name, like setType.
     */
    public void setStatus(final String name) {
        status = name == null ? null : Status.valueOf(name);
    }

    public Date getStartAt() {
        return startAt;
    }

    /**
     * Parses an ISO 8601 string with Joda DateTime.parse, honouring any offset in it. A malformed
     * string throws IllegalArgumentException, and a null clears the time. The other times are
     * set the same way.
     */
    public void setStartAt(String startAt) {
        this.startAt = startAt == null ? null : DateTime.parse(startAt).toDate();
    }

    public Date getEndAt() {
        return endAt;
    }

    public void setEndAt(String endAt) {
        this.endAt = endAt == null ? null : DateTime.parse(endAt).toDate();
    }

    public Date getActualStartAt() {
        return actualStartAt;
    }

    public void setActualStartAt(String actualStartAt) {
        this.actualStartAt = actualStartAt == null ? null : DateTime.parse(actualStartAt).toDate();
    }

    public Date getActualEndAt() {
        return actualEndAt;
    }

    public void setActualEndAt(String actualEndAt) {
        this.actualEndAt = actualEndAt == null ? null : DateTime.parse(actualEndAt).toDate();
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * With two overloads, setCreatedAt(null) will not compile because the call is ambiguous. A
     * caller passing null must cast it to String or Date.
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt == null ? null : DateTime.parse(createdAt).toDate();
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt == null ? null : DateTime.parse(updatedAt).toDate();
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    /**
     * NaN when the server sent no amount.
     */
    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getCustomerOrderNumber() {
        return customerOrderNumber;
    }

    public void setCustomerOrderNumber(String customerOrderNumber) {
        this.customerOrderNumber = customerOrderNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public List<JobAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<JobAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Serialized as "jobAttachments", each with its "attachment": the attachment event puts the
     * photo's bytes at that path.
     */
    public List<JobAttachment> getJobAttachments() {
        return jobAttachments;
    }

    public void setJobAttachments(List<JobAttachment> jobAttachments) {
        this.jobAttachments = jobAttachments;
    }

    public List<JobItem> getJobItems() {
        return jobItems;
    }

    public void setJobItems(List<JobItem> jobItems) {
        this.jobItems = jobItems;
    }

    /**
     * Equality rests only on id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared, so a subclass instance never equals a Job.
        if (o == null || getClass() != o.getClass()) return false;
        Job job = (Job) o;
        return id == job.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Job{" +
                "id=" + id +
                ", runsheetId=" + runsheetId +
                ", seq=" + seq +
                ", type=" + type +
                ", status=" + status +
                ", externalId='" + externalId + '\'' +
                ", customerName='" + customerName + '\'' +
                '}';
    }
}
