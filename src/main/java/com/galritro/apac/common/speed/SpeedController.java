package com.galritro.apac.common.speed;

import android.os.Handler;
import android.util.Log;

import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.gps.GpsNotify;
import com.galritro.apac.common.gps.MovementData;
import com.galritro.apac.common.speed.SpeedEvent.EventType;

/**
 * This class will contain base speed functionalities
 */
public class SpeedController implements GpsNotify {
    /**
     * Reports speed bands in km/h. The status moves NORMAL, then OVERSPEED, then
     * OVER_OFFSET_SPEED, then ALARM after the time frame; an invalid fix or a settings change can
     * reset it to UNKNOWN.
     */
    private static final String LOG_TAG = "SpeedController";
    protected float speedLimit;
    protected float speedLimitOffset;
    protected int defaultSpeedLimit;
    protected int fixedMaxSpeedLimit;
    protected long overSpeedTimeFrame;
    protected GpsData latestGpsData;

    /**
     * -1 until the first valid fix. After that it holds the km/h value of the last valid fix, and
     * keeps it through invalid fixes because onGPS returns before updating it.
     */
    private float currentSpeed = -1;        // cached current speed value
    private float lastValidSetCurrentSpeed = -1; //cached last Valid Current Speed value

    private boolean isValid;                  // whether the last update was valid, i.e. GPS/speed available

    private boolean preciseSpeed;

    private String updateAction;

    public String speedLimitOrigin; //this has speed limit origin

    // Status Information
    Status currentStatus = Status.NORMAL;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs the controller. Both the alarm and all listener callbacks run on that thread.
     */
    Handler handler = new Handler();
    /**
     * Promotes to ALARM only if the status is still OVER_OFFSET_SPEED and the last processed speed
     * is still at or above limit plus offset. Any status change before it runs, such as a limit
     * change resetting to UNKNOWN, makes it do nothing.
     */
    Runnable alarmRunner = new Runnable() {
        public void run() {
            Log.v(LOG_TAG, "Alarm Time exceed. Checking the current speed before setting alarm status.");
            if (currentStatus == Status.OVER_OFFSET_SPEED) {
                if (currentSpeed >= (speedLimit + speedLimitOffset)) {
                    Log.v(LOG_TAG, "Alarm Time exceed. Still over the offset speed. Setting the status to Alarm");
                    // Sends no event itself; SPEED_AND_TIME_EXCEED goes out with the next fix that
                    // is still over limit plus offset.
                    setStatus(Status.ALARM);
                }
            }
        }
    };
    protected SpeedChangeListener speedListener;
    // whether if the speed controller should maintain its Status even when GPS is not available
    private boolean maintainStatus;

    // Controller to determine speed controller state
    public enum Status {
        UNKNOWN,
        NORMAL,
        OVERSPEED,
        OVER_OFFSET_SPEED,
        ALARM
    }

    /**
     * Construct a speed controller object that will receive speed updates.
     *
     * @param maintainStatus if true, an alarm status is kept when GPS is lost and the status is not reset
     *                       on speed limit or time frame changes.
     * @param preciseSpeed   if true the speed is not truncated to whole km/h.
     */
    public SpeedController(float speedLimit, float offset, long overSpeedTimeFrame, SpeedChangeListener mListener,
                           boolean maintainStatus, boolean preciseSpeed, String speedLimitOrigin) {
        this.speedLimit = speedLimit;
        this.speedLimitOffset = offset;
        this.overSpeedTimeFrame = overSpeedTimeFrame;
        this.speedListener = mListener;
        // Integer.MAX_VALUE means no cap until setFixedMaxLimit is called.
        this.fixedMaxSpeedLimit = Integer.MAX_VALUE;
        this.isValid = false;
        this.maintainStatus = maintainStatus;
        this.preciseSpeed = preciseSpeed;
        this.speedLimitOrigin = speedLimitOrigin;
    }

    /**
     * Construct a speed controller object that will receive speed updates.
     */
    public SpeedController(float speedLimit, float offset, long overSpeedTimeFrame, SpeedChangeListener mListener, String speedLimitOrigin) {
        // Defaults: status is maintained across GPS loss and setting changes, and speed is
        // truncated to whole km/h.
        this(speedLimit, offset, overSpeedTimeFrame, mListener, true, false, speedLimitOrigin);
    }


    private synchronized void setStatus(Status newStatus) {
        currentStatus = newStatus;
    }

    /**
     * Reset the controller's status to UNKNOWN
     */
    public void resetStatus() {
        if (!maintainStatus)
            setStatus(Status.UNKNOWN);
    }

    /**
     * Get the controller's current status
     *
     * @return Status
     */
    public Status getStatus() {
        return currentStatus;
    }

    public void start() {
    }

    public void stop() {
    }

    @Override
    public void onMovement(MovementData move) {
    }

    // update speed on the onChanged event
    @Override
    public void onGPS(GpsData gps) {
        // Stored before the validity check, so getLatestGpsData may return an invalid fix.
        latestGpsData = gps;

        // An invalid fix cancels a pending alarm and reports unavailable. With maintainStatus an
        // ALARM survives; every other status becomes UNKNOWN, so the time frame starts again from
        // the next over-offset fix.
        if (!gps.isValid()) {
            Log.i(LOG_TAG, "Invalid speed");
            handler.removeCallbacks(alarmRunner); // speed unavailable
            if (currentStatus != Status.ALARM || !maintainStatus)
                setStatus(Status.UNKNOWN);
            isValid = false;
            triggerEvent(gps, EventType.SPEED_UNAVAILABLE);
            return;
        }

        if (!isValid) isValid = true;

        // Convert the GPS speed to km/h, truncated to an integer unless precise speed is used
        float gpsSpeed = !preciseSpeed ? Float.valueOf(gps.getSpeed() * GpsData.MPS_TO_KMH).intValue() : gps.getSpeed() * GpsData.MPS_TO_KMH;

        // Zero or below means no limit, so the status is NORMAL whatever the speed. Bands for
        // limit 60 and offset 5: up to 60 is NORMAL, above 60 and below 65 is OVERSPEED, 65 and up
        // is OVER_OFFSET_SPEED. With offset 0 there is no OVERSPEED band and exactly 60 already
        // counts as over offset.
        if (speedLimit <= 0) {
            Log.i(LOG_TAG, "No speedLimit Set. sending Normal_Speed");
            setStatus(Status.NORMAL);
            triggerEvent(gps, EventType.SPEED_NORMAL);
        } else if ((gpsSpeed <= speedLimit && speedLimitOffset != 0) || (gpsSpeed < speedLimit && speedLimitOffset == 0)) {

            // in Normal range
            Log.i(LOG_TAG, "Has SpeedLimit and speed under the Limit. sending Normal_Speed");
            setStatus(Status.NORMAL);
            handler.removeCallbacks(alarmRunner);
            triggerEvent(gps, EventType.SPEED_NORMAL);

        } else if (gpsSpeed < (speedLimit + speedLimitOffset) && speedLimitOffset != 0) {

            // in observation offSet zone.
            Log.i(LOG_TAG, "Has SpeedLimit. Speed exceed and within threshold limit.");
            // No timer in this band; this also cancels a timer started while the speed was higher.
            setStatus(Status.OVERSPEED);
            handler.removeCallbacks(alarmRunner);
            triggerEvent(gps, EventType.SPEED_EXCEED);

        } else if (gpsSpeed >= (speedLimit + speedLimitOffset)) {
            // over the OffSetSpeed

            Log.i(LOG_TAG, "SpeedLimit Set. Speed exceed by overSpeedOffset.");
            // The timer is posted only when entering the band. Later fixes while OVER_OFFSET_SPEED
            // or ALARM must not post it again, or a second runner would be queued.
            if (currentStatus != Status.ALARM && currentStatus != Status.OVER_OFFSET_SPEED) {
                Log.i(LOG_TAG, "SpeedLimit Set. Speed exceed by overSpeedOffset. starting the alarmRunner");
                setStatus(Status.OVER_OFFSET_SPEED);
                long timeoutMs = overSpeedTimeFrame;
                // A frame of zero or below skips the timer and raises ALARM on this fix.
                if (timeoutMs > 0) {
                    // Fire the alarm one second early when the time frame is longer than a second
                    if (overSpeedTimeFrame > 1000) {
                        // Example: a 10000 ms frame posts the alarm after 9000 ms; an 800 ms frame
                        // stays 800 ms.
                        timeoutMs = overSpeedTimeFrame - 1000;
                    } else {
                        timeoutMs = overSpeedTimeFrame;
                    }

                    handler.postDelayed(alarmRunner, timeoutMs);
                    triggerEvent(gps, EventType.SPEED_EXCEED);
                } else {
                    // set notification immediately
                    Log.v(LOG_TAG, "Alarm Time exceed when triggered. Setting the status to Alarm");
                    setStatus(Status.ALARM);
                    triggerEvent(gps, EventType.SPEED_AND_TIME_EXCEED);
                }
            } else if (currentStatus == Status.ALARM) {
                Log.i(LOG_TAG, "SpeedLimit Set. Speed exceed by overSpeedOffset and alarm condition also met. Sending SPEED_AND_TIME_EXCEED");
                triggerEvent(gps, EventType.SPEED_AND_TIME_EXCEED);
            } else {
                Log.i(LOG_TAG, "SpeedLimit Set. Speed exceed by overSpeedOffset. waiting for timer to expire");
                triggerEvent(gps, EventType.SPEED_EXCEED);
            }

        }

        // Updated after the status decision, so alarmRunner compares against the most recent valid
        // speed.
        currentSpeed = gpsSpeed;
        lastValidSetCurrentSpeed = currentSpeed;
    }


    /**
     * The event is built now from this fix, but the callback is posted and runs later on the
     * handler thread, in the order events were triggered. Nothing is sent when there is no
     * listener.
     */
    private void triggerEvent(final GpsData gps, final SpeedEvent.EventType etype) {
        if (speedListener != null) {

            final SpeedEvent event = new SpeedEvent(gps, etype, speedLimitOrigin);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (etype) {
                        case SPEED_AND_TIME_EXCEED:
                            speedListener.onOverSpeedTimeExceed(event);
                            break;
                        case SPEED_EXCEED:
                            speedListener.onOverSpeed(event);
                            break;
                        case SPEED_NORMAL:
                            speedListener.onSpeedUnderLimit(event);
                            break;
                        case SPEED_UNAVAILABLE:
                            speedListener.onSpeedUnavailable();
                            break;
                    }


                }
            });
        }
    }

    /**
     * Get speed limit
     *
     * @return 0 if there is no applicable speed limit
     */
    public float getSpeedLimit() {
        return speedLimit;
    }

    /**
     * Set speed limit. This method performs actions relating to speed limit change.
     * 1. Cap it at {@link #fixedMaxSpeedLimit}
     * 2. Set status to unknown if the limit changed and the status is not maintained
     *
     * @param speedLimit new speed limit
     */
    public synchronized void setSpeedLimit(float speedLimit) {
        Log.d(LOG_TAG, "Setting speed limit: " + speedLimit);

        float oldSpeedLimit = this.speedLimit;
        // Keeps the current origin; only a null origin is replaced by the empty string.
        this.speedLimitOrigin = this.speedLimitOrigin == null ? "" : this.speedLimitOrigin;

        // Cap example: a fixed max of 110 and a requested 130 gives 110. The int cap is compared
        // as a float.
        this.speedLimit = speedLimit >= fixedMaxSpeedLimit ? fixedMaxSpeedLimit : speedLimit;

        // Status resets only when the stored value changes, so resending the same limit keeps an
        // ongoing timer or alarm.
        if (oldSpeedLimit != this.speedLimit)
            if (!maintainStatus) {
                handler.removeCallbacks(alarmRunner);
                setStatus(Status.UNKNOWN);
            }
    }

    /**
     * Set speed limit. This method performs actions relating to speed limit change.
     * 1. Cap it at {@link #fixedMaxSpeedLimit}
     * 2. Set status to unknown if the limit changed and the status is not maintained
     *
     * @param speedLimit       new speed limit
     * @param speedLimitOrigin origin of the speed limit
     */
    public synchronized void setSpeedLimit(float speedLimit, String speedLimitOrigin) {
        Log.d(LOG_TAG, "Setting Speed limit: " + speedLimit + " Origin: " + speedLimitOrigin);

        float oldSpeedLimit = this.speedLimit;
        // Unlike the one-argument form, a null origin is stored as null.
        this.speedLimitOrigin = speedLimitOrigin;
        this.speedLimit = speedLimit >= fixedMaxSpeedLimit ? fixedMaxSpeedLimit : speedLimit;

        if (oldSpeedLimit != this.speedLimit) {
            if (!maintainStatus) {
                handler.removeCallbacks(alarmRunner);
                setStatus(Status.UNKNOWN);
            }
        }
    }

    /**
     * Get current applicable speed offset
     */
    public float getSpeedLimitOffset() {
        return speedLimitOffset;
    }

    /**
     * Set the default speed limit
     */
    public synchronized void setDefaultSpeedLimit(int limit) {

        this.defaultSpeedLimit = limit;
    }

    /**
     * Get the default speed limit
     */
    public int getDefaultSpeedLimit() {
        return defaultSpeedLimit;
    }

    /**
     * Set speed offset. Speeds at or above the speed limit plus this offset start the over speed timer.
     */
    public void setSpeedLimitOffset(float offset) {
        // Does not reset the status; the new offset applies from the next fix.
        this.speedLimitOffset = offset;
    }

    /**
     * Get fixed max speed limit.
     */
    public int getFixedMaxLimit() {
        return this.fixedMaxSpeedLimit;
    }

    /**
     * Set fixed max speed limit.
     */
    public void setFixedMaxLimit(int limit) {
        // Does not re-cap the current limit; the cap applies from the next setSpeedLimit call.
        this.fixedMaxSpeedLimit = limit;
    }

    /**
     * Get time frame over which the status is evaluated
     */
    public long getOverSpeedTimeFrame() {
        return overSpeedTimeFrame;
    }

    /*
     * Set speed time frame
     */
    public void setOverSpeedTimeFrame(long speedTimeFrame) {
        // A changed frame does not reschedule an alarm already posted; it applies to the next
        // timer started.
        long oldSpeedTimeFrame = this.overSpeedTimeFrame;
        this.overSpeedTimeFrame = speedTimeFrame;
        if (oldSpeedTimeFrame != speedTimeFrame) {
            if (!maintainStatus) {
                setStatus(Status.UNKNOWN);
            }
        }
    }

    /**
     * Get the last speed update value. Pay attention to when it was updated.
     */
    public int getSpeed() {
        // Truncates toward zero; returns -1 before any valid fix.
        return (int) currentSpeed;
    }

    /*
    * Get last Valid Current Speed
    * @Return current speed
    *
     */
    public int getLastValidSetCurrentSpeed() {
        return (int) lastValidSetCurrentSpeed;
    }

    /**
     * Return true is the last speed reading is valid
     */
    public boolean getIsValid() {
        // False before the first fix and after any invalid fix.
        return isValid;
    }

    public GpsData getLatestGpsData() {
        return latestGpsData;
    }
}
