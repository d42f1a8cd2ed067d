/*
 * Holds one GPS reading as nullable Double fields and maps them to short JSON keys such as "Lat",
 * "Lng" and "HDOP" through Jackson's @JsonProperty on each getter. Equality and hashing cover all
 * seven readings, so two instances match only when every field matches, nulls included.
 * getPosition derives a Position from latitude and longitude on each call and is kept out of JSON.
 */
package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * GPS
 */
public class Gps {
    /**
     * Every reading is a boxed Double, so a value that was never set stays null instead of
     * defaulting to 0.0.
     */
    private Double latitude;
    private Double longitude;

    private Double speed;
    private Double direction;
    private Double numSatellites;
    private Double altitude;
    private Double hdop;

    /**
     * @return latitude
     */
    @JsonProperty("Lat")
    public Double getLatitude() {
        return latitude;
    }

    /**
     * Setters store the value as given; no range check is made on latitude, longitude or any other
     * reading.
     */
    public void setLatitude(final Double latitude) {
        this.latitude = latitude;
    }

    /**
     * @return longitude
     */
    @JsonProperty("Lng")
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(final Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Speed, direction, satellite count, altitude and HDOP follow the same pattern: a short JSON
     * key on the getter and a plain setter.
     */
    @JsonProperty("Spd")
    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(final Double speed) {
        this.speed = speed;
    }

    @JsonProperty("Dir")
    public Double getDirection() {
        return direction;
    }

    public void setDirection(final Double direction) {
        this.direction = direction;
    }

    @JsonProperty("NSat")
    public Double getNumSatellites() {
        return numSatellites;
    }

    public void setNumSatellites(final Double numSatellites) {
        this.numSatellites = numSatellites;
    }

    @JsonProperty("Alt")
    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(final Double altitude) {
        this.altitude = altitude;
    }

    @JsonProperty("HDOP")
    public Double getHdop() {
        return hdop;
    }

    public void setHdop(final Double hdop) {
        this.hdop = hdop;
    }

    /**
     * get location
     */
    @JsonIgnore
    public Position getPosition() {
        // A new Position is built on every call from the two coordinates, null ones included;
        // @JsonIgnore stops Jackson from writing it as a "position" key.
        return new Position(getLatitude(), getLongitude());
    }

    /**
     * Each field is compared null-safely with Double.equals, so NaN matches NaN but 0.0 and -0.0
     * differ, unlike a comparison with ==.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Gps gps = (Gps) o;

        if (altitude != null ? !altitude.equals(gps.altitude) : gps.altitude != null)
            return false;
        if (direction != null ? !direction.equals(gps.direction) : gps.direction != null)
            return false;
        if (hdop != null ? !hdop.equals(gps.hdop) : gps.hdop != null)
            return false;
        if (latitude != null ? !latitude.equals(gps.latitude) : gps.latitude != null)
            return false;
        if (longitude != null ? !longitude.equals(gps.longitude) : gps.longitude != null)
            return false;
        if (numSatellites != null ? !numSatellites.equals(gps.numSatellites) : gps.numSatellites != null)
            return false;
        if (speed != null ? !speed.equals(gps.speed) : gps.speed != null)
            return false;

        return true;
    }

    /**
     * Folds the same seven fields as equals, each null counted as 0, with the usual 31 multiplier,
     * so equal instances always hash alike.
     */
    @Override
    public int hashCode() {
        int result = latitude != null ? latitude.hashCode() : 0;
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (speed != null ? speed.hashCode() : 0);
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        result = 31 * result + (numSatellites != null ? numSatellites.hashCode() : 0);
        result = 31 * result + (altitude != null ? altitude.hashCode() : 0);
        result = 31 * result + (hdop != null ? hdop.hashCode() : 0);
        return result;
    }

    /**
     * Only latitude, longitude and altitude appear in the text; speed, direction, satellite count
     * and HDOP are left out.
     */
    @Override
    public String toString() {
        return "latitude: " + latitude + "longitude: " + longitude + "altitude:" + altitude;
    }
}
