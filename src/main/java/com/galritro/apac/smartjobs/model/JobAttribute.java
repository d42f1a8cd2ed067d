/*
 * Plain bean whose @Persistent fields are the JobAttributes columns; Jackson writes id, key and
 * value, while jobId and createdAt stay out of JSON but are still stored.
 */
package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

/**
 * A key/value pair attached to a job, a row of the JobAttributes table. The id is the row id the
 * insert returns.
 */
@TableName("JobAttributes")
public class JobAttribute {
    /**
     * Stays 0 until setId is called, as nothing else here assigns it.
     */
    @Persistent @PrimaryKey private long id;
    @JsonIgnore
    @Persistent private int jobId;
    @Persistent private String key;
    @Persistent private String value;
    @JsonIgnore
    @Persistent private Date createdAt;

    public JobAttribute() {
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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Prints every field except createdAt.
     */
    @Override
    public String toString() {
        return "JobAttribute{" +
                "id=" + id +
                ", jobId=" + jobId +
                ", key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
