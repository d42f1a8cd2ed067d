/*
 * Stand-in for GeoPolygon of the OpenGTS utility library, which no registry serves here: a
 * polygon of GeoPoints and whether a point lies inside it, by even-odd ray casting on latitude
 * and longitude (good for areas of geofence size that don't straddle the 180th meridian). Only
 * the members the project calls.
 */
package org.opengts.util;

import java.io.Serializable;

public class GeoPolygon implements Serializable {
    private final GeoPoint[] corners;

    public GeoPolygon(GeoPoint... corners) {
        this.corners = corners;
    }

    public boolean isPointInside(GeoPoint point) {
        boolean inside = false;
        for (int i = 0, j = corners.length - 1; i < corners.length; j = i++) {
            GeoPoint a = corners[i];
            GeoPoint b = corners[j];
            // Toggles for each edge that a ray from the point towards the east crosses.
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < a.longitude
                            + (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude)) {
                inside = !inside;
            }
        }
        return inside;
    }
}
