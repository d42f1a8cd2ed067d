package com.galritro.apac.smartjobs.model;

/**
 * The device an event comes from, for the event JSON: the workflow sets the device id it gets
 * from the workflow API.
 */
public class Device {
    /**
     * A String, unlike Company's int id, and null until the workflow sets it.
     */
    private String id;

    public Device() {
        super();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
