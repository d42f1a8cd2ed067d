package com.galritro.apac.smartjobs.model;

import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

/**
 * A row of the Audits table, which nothing writes yet; the stale-data cleanup removes rows by
 * createdAt.
 */
@TableName("Audits")
public class Audit {
    @Persistent @PrimaryKey private int id;
    /**
     * The only column besides the id, and the one the cleanup compares with its cutoff.
     */
    @Persistent private Date createdAt;

    public Audit() {
        super();
    }
}
