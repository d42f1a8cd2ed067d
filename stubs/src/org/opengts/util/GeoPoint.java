/*
 * Stand-in for GeoPoint of the OpenGTS utility library, which no registry serves here: a latitude
 * and longitude in degrees, and the great-circle distance to another point (the haversine formula
 * on a sphere of the earth's mean radius). Only the members the project calls.
 */
package org.opengts.util;

import java.io.Serializable;

public class GeoPoint implements Serializable {
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    final double latitude;
    final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double metersToPoint(GeoPoint other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double sinHalfDLat = Math.sin((lat2 - lat1) / 2);
        double sinHalfDLon = Math.sin(Math.toRadians(other.longitude - longitude) / 2);
        double a = sinHalfDLat * sinHalfDLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfDLon * sinHalfDLon;
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
