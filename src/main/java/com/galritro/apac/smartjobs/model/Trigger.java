package com.galritro.apac.smartjobs.model;

/**
 * What set off an event, for the event JSON: the workflow passes on the "trigger" of a location
 * broadcast, LOCATION or GEOFENCE.
 */
public class Trigger {
    /**
     * Null until setType is called; nothing here checks that it is LOCATION or GEOFENCE.
     */
    private String type;

    public Trigger() {
        super();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
