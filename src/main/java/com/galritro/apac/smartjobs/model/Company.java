package com.galritro.apac.smartjobs.model;

/**
 * The company an event belongs to, for the event JSON, by the id the other models keep as
 * companyId.
 */
public class Company {
    /**
     * Left at 0 when never set, since an int can't be null.
     */
    private int id;

    public Company() {
        super();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
