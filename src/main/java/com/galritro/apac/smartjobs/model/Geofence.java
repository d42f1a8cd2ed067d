package com.galritro.apac.smartjobs.model;

import com.galritro.apac.smartjobs.utils.GeofenceConstants;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opengts.util.GeoPoint;
import org.opengts.util.GeoPolygon;

/**
 * A geofence of a location, a row of the Geofences table that keeps the server's JSON definition
 * as it came. Its id is the JSON "Id" (SQLite matches the column "Id" in any case). The area is a
 * circle (CircleLat and CircleLng in degrees, CircleRad in metres) or a polygon ("GFence", an
 * array of corners {"Lat": .., "Lng": ..}). generateGeoPolygon turns it into the polygon that
 * fixes are tested against; a circle becomes a polygon of 72 corners on it.
 */
@TableName("Geofences")
public class Geofence implements Serializable {
    /**
     * 72 corners put one every 5 degrees of bearing (360 / 72).
     */
    private static final int CIRCLE_CORNERS = 72;
    /**
     * The earth's mean radius. For example, a 500 m radius becomes an angle of about 7.85e-5
     * radians.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    @Persistent @PrimaryKey private int id;
    @Persistent private int locationId;
    @Persistent private String definition;
    @Persistent private Date createdAt;

    private GeoPolygon geoPolygon;

    public Geofence() {
        super();
    }

    /**
     * Without an "Id" the id is left to the insert.
     */
    public Geofence(JSONObject json) {
        // optInt gives 0 when "Id" is missing or not a number.
        id = json.optInt(GeofenceConstants.GEOFENCE_ID);
        // Keeps the whole object, including keys this class never reads.
        definition = json.toString();
    }

    /**
     * Text that is not a JSON object throws IllegalArgumentException.
     */
    public Geofence(String json) {
        this(parse(json));
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one, so callers need not catch it.
            throw new IllegalArgumentException("Not a geofence: " + json, e);
        }
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * A definition with neither a circle nor a polygon throws IllegalArgumentException.
     */
    public void generateGeoPolygon() {
        try {
            // Reparses the stored text on every call.
            JSONObject json = new JSONObject(definition);
            GeoPoint[] corners;
            // A radius wins, so a definition with both a radius and a GFence is treated as a
            // circle.
            if (json.has(GeofenceConstants.GEOFENCE_CIRCLE_RAD)) {
                // Radians, as Math's trigonometric functions expect.
                double lat = Math.toRadians(json.getDouble(GeofenceConstants.GEOFENCE_CIRCLE_LAT));
                double lng = Math.toRadians(json.getDouble(GeofenceConstants.GEOFENCE_CIRCLE_LNG));
                // The radius as an angle at the earth's centre
                double angle = json.getDouble(GeofenceConstants.GEOFENCE_CIRCLE_RAD) / EARTH_RADIUS_METERS;
                corners = new GeoPoint[CIRCLE_CORNERS];
                for (int i = 0; i < CIRCLE_CORNERS; i++) {
                    // The point at that distance from the centre on the bearing i * 5 degrees
                    double bearing = 2 * Math.PI * i / CIRCLE_CORNERS;
                    // The destination point on a sphere, given the centre, the angular distance
                    // and the bearing.
                    double cornerLat = Math.asin(Math.sin(lat) * Math.cos(angle)
                            + Math.cos(lat) * Math.sin(angle) * Math.cos(bearing));
                    double cornerLng = lng + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat),
                            Math.cos(angle) - Math.sin(lat) * Math.sin(cornerLat));
                    // Back to degrees, the unit the definition and GFence corners use.
                    corners[i] = new GeoPoint(Math.toDegrees(cornerLat), Math.toDegrees(cornerLng));
                }
            } else {
                // An empty GFence array gives a polygon with no corners.
                JSONArray points = json.getJSONArray(GeofenceConstants.GEOFENCE_GEO);
                corners = new GeoPoint[points.length()];
                for (int i = 0; i < corners.length; i++) {
                    JSONObject point = points.getJSONObject(i);
                    // The keys must be exactly "Lat" and "Lng"; a missing one throws
                    // JSONException.
                    corners[i] = new GeoPoint(point.getDouble("Lat"), point.getDouble("Lng"));
                }
            }
            // Assigned only after every corner is built, so a failed call leaves any earlier
            // polygon in place.
            geoPolygon = new GeoPolygon(corners);
        } catch (JSONException e) {
            // Also reached when a circle value or a corner value is missing or not a number.
            throw new IllegalArgumentException("Geofence " + id + " has neither a circle nor a polygon", e);
        }
    }

    /**
     * Null until generateGeoPolygon has run.
     */
    public GeoPolygon getGeoPolygon() {
        return geoPolygon;
    }

    @Override
    public String toString() {
        return "Geofence{" +
                "id=" + id +
                ", locationId=" + locationId +
                ", definition=" + definition +
                '}';
    }
}
