package com.galritro.apac.smartjobs.model;

import java.util.Date;

/**
 * One heating or circulation run of a load: its type and when it started and finished.
 */
public class HeatingInfo {
    /**
     * All three fields are final and set only in the constructor. The Date objects are kept as
     * passed, not copied.
     */
    private final String type;
    private final Date startTime;
    private final Date finishTime;

    public HeatingInfo(String type, Date startTime, Date finishTime) {
        this.type = type;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }

    public String getType() {
        return type;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }
}
