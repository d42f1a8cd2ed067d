/*
 * Carries one speed notification: the GPS reading, its speed in km/h, the event type and the speed
 * limit origin. SpeedController builds one for each triggered event, and the Parcelable methods
 * write and read the fields in one fixed order so it can travel inside a Parcel.
 */
package com.galritro.apac.common.speed;

import android.os.Parcel;
import android.os.Parcelable;

import com.galritro.apac.common.gps.GpsData;

import java.io.Serializable;

/**
 * Event structure sent out by the speed controller
 * Include a GpsData object when available to last the timestamp of the event
 */
public class SpeedEvent implements Parcelable {

    /**
     * Types of event sent out by speed controller
     */

    public enum EventType implements Serializable {
        /**
         * Each type carries an int code from -1 to 2, returned by getIntvalue.
         */
        SPEED_UNAVAILABLE(-1),
        SPEED_NORMAL(0),
        SPEED_EXCEED(1),
        SPEED_AND_TIME_EXCEED(2);

        /**
         * The initial 1 is always overwritten by the constructor.
         */
        int type = 1;

        EventType(int type) {
            this.type = type;
        }

        public int getIntvalue() {
            return this.type;
        }
    }

    public GpsData gps;
    public float speed;
    public EventType eventType;
    public String speedEventOrigin;

    public SpeedEvent(GpsData gps, EventType type, String speedEventOrigin) {
        this.gps = gps;
        this.speedEventOrigin = speedEventOrigin;
        try {
            // Converted without truncation, even when the controller truncates to whole km/h; a
            // null gps throws here and leaves speed at -1.
            speed = gps.getSpeed() * GpsData.MPS_TO_KMH;
        } catch (Exception e) {
            speed = -1;
        }
        eventType = type;
    }

    protected SpeedEvent(Parcel in) {
        gps = in.readParcelable(GpsData.class.getClassLoader());
        speed = in.readFloat();
        speedEventOrigin = in.readString();
        // Reads follow the writeToParcel order exactly: gps, speed, origin, then event type.
        eventType = (EventType) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(gps, flags);
        dest.writeFloat(speed);
        dest.writeString(speedEventOrigin);
        dest.writeSerializable(eventType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public GpsData getGPS() {
        return gps;
    }

    public float getSpeed() {
        return speed;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getSpeedEventOrigin() {
        return speedEventOrigin;
    }

    /**
     * Rebuilds events through the protected Parcel constructor.
     */
    public static final Creator<SpeedEvent> CREATOR = new Creator<SpeedEvent>() {
        @Override
        public SpeedEvent createFromParcel(Parcel in) {
            return new SpeedEvent(in);
        }

        @Override
        public SpeedEvent[] newArray(int size) {
            return new SpeedEvent[size];
        }
    };
}
