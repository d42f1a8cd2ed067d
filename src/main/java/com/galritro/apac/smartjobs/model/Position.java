package com.galritro.apac.smartjobs.model;

/**
 * A latitude and longitude pair, either of which may be null.
 */
public class Position {
    /**
     * Both are boxed so either can be null rather than default to 0.0.
     */
    private final Double latitude;
    private final Double longitude;

    public Position(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
