package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

/**
 * A photo or signature taken for a job, a row of the JobAttachments table. notes holds the photo's
 * notes, or for a signature (POD) the signer's name, "DRIVER" when the driver signed. The id is the
 * row id the insert returns. jobId and createdAt are stored but never serialized; the attachment
 * itself is a row of its own.
 */
@TableName("JobAttachments")
public class JobAttachment {
    /**
     * setType looks names up with valueOf. Renaming a constant makes the old name throw
     * IllegalArgumentException.
     */
    public enum Type {PHOTO, BINS, POD}

    /**
     * This is a long, unlike the int ids of Job and Item, and it is 0 until the insert. There is
     * no equals or hashCode override, so two instances are equal only when they are the same
     * object.
     */
    @Persistent @PrimaryKey private long id;
    @JsonIgnore
    @Persistent private int jobId;
    @Persistent private Type type;
    @Persistent private String notes;
    @JsonIgnore
    @Persistent private Date createdAt;

    /**
     * This is not stored with this row and stays null until setAttachment runs.
     */
    private Attachment attachment;

    public JobAttachment() {
        super();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public Type getType() {
        return type;
    }

    /**
     * Takes the constant's name; null clears it, and an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    public void setType(final String name) {
        type = name == null ? null : Type.valueOf(name);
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

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }
    @Override
    public String toString() {
        // The attachment is left out, so logging this never prints its contents.
        return "JobAttachment{" +
                "id=" + id +
                ", jobId=" + jobId +
                ", type=" + type +
                ", notes='" + notes + '\'' +
                '}';
    }
}
