package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

/**
 * The file of a photo or signature, a row of the Attachments table: its name, its bytes (a BLOB)
 * and the orientation it was taken in. It belongs to the JobAttachment row jobAttachmentId. The id
 * is the row id the insert returns. jobAttachmentId and createdAt are stored but never
 * serialized.
 */
@TableName("Attachments")
public class Attachment {
    @Persistent @PrimaryKey private long id;
    @JsonIgnore
    @Persistent private long jobAttachmentId;
    @Persistent private String name;
    /**
     * The whole file is held in memory and stored in one BLOB.
     */
    @Persistent private byte[] content;
    @Persistent private int orientation;
    @JsonIgnore
    @Persistent private Date createdAt;

    public Attachment() {
        super();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getJobAttachmentId() {
        return jobAttachmentId;
    }

    public void setJobAttachmentId(long jobAttachmentId) {
        this.jobAttachmentId = jobAttachmentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getContent() {
        // Returns the array itself, so a change to it changes this attachment. setContent likewise
        // keeps the caller's array.
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    @Override
    public String toString() {
        // Prints the size of content rather than the bytes; a null content shows size 0.
        return "Attachment{" +
                "id=" + id +
                ", jobAttachmentId=" + jobAttachmentId +
                ", name='" + name + '\'' +
                ", size=" + (content == null ? 0 : content.length) +
                ", orientation=" + orientation +
                '}';
    }
}
