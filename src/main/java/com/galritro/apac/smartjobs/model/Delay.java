package com.galritro.apac.smartjobs.model;

import java.util.Date;

/**
 * One demurrage delay: when it started and finished, and its reason and sub-reason.
 */
public class Delay {
    private final Date startTime;
    private final Date finishTime;
    /**
     * reason and subreason have no getters; only the times are read back from a Delay.
     */
    private final String reason;
    private final String subreason;

    /**
     * The fields are final, so a delay can't change once made.
     */
    public Delay(Date startTime, Date finishTime, String reason, String subreason) {
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.reason = reason;
        this.subreason = subreason;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }
}
