/*
 * Carries one attribute as mutable state through plain getters and setters, with Persistent
 * marking every field as a column. The JsonIgnore marks keep runsheetId and createdAt out of
 * Jackson output, so serialized attributes hold only id, key and value.
 */
package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

/**
 * A key/value pair attached to a runsheet, a row of the RunsheetAttributes table. The id is the
 * row id the insert returns.
 */
@TableName("RunsheetAttributes")
public class RunsheetAttribute {
    @Persistent @PrimaryKey private long id;
    @JsonIgnore
    @Persistent private int runsheetId;
    @Persistent private String key;
    @Persistent private String value;
    @JsonIgnore
    @Persistent private Date createdAt;

    /**
     * Leaves every field at its default: 0 for id and runsheetId, and null for key, value and
     * createdAt.
     */
    public RunsheetAttribute() {
        super();
    }

    /**
     * Sets only the pair; id and runsheetId stay 0 and createdAt stays null until they are set.
     */
    public RunsheetAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRunsheetId() {
        return runsheetId;
    }

    public void setRunsheetId(int runsheetId) {
        this.runsheetId = runsheetId;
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

    @Override
    public String toString() {
        // Leaves out createdAt, so two attributes that differ only in creation time print alike.
        return "RunsheetAttribute{" +
                "id=" + id +
                ", runsheetId=" + runsheetId +
                ", key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
