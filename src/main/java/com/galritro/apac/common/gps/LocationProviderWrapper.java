/*
 * Reads the latest position from a content provider and turns it into GpsData. getGpsData queries
 * a fixed URI, copies the first row's columns into a new Location, and passes the HDOP and
 * satellite count to the GpsData constructor, which decides validity. When there is no cursor or
 * no row, it returns a GpsData with no location, which is always invalid. getFullLocationJSON
 * passes that result straight to GpsData.createLocationJSON.
 */
package com.galritro.apac.common.gps;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProviderWrapper {

    // === constants ===
    private static final String uri = "content://com.tracking.gpslib.locationprovider/location";

    public static GpsData getGpsData(Context context) {
        // run query
        Cursor locationCursor = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
        // A null cursor, returned when the query cannot be served, falls through to the invalid
        // result.
        if (locationCursor != null) {
            try {
                // Only the first row is read; an empty cursor also falls through to the invalid
                // result.
                if (locationCursor.moveToFirst()) {
                    // extract data
                    Location location = new Location("WelnorixGpsLib");
                    location.setLatitude(locationCursor.getDouble(locationCursor.getColumnIndex("lat")));
                    location.setLongitude(locationCursor.getDouble(locationCursor.getColumnIndex("lon")));
                    // The speed is stored as given, and GpsData treats it as metres per second.
                    location.setSpeed(locationCursor.getFloat(locationCursor.getColumnIndex("speed")));
                    location.setBearing(locationCursor.getFloat(locationCursor.getColumnIndex("heading")));
                    location.setAltitude(locationCursor.getDouble(locationCursor.getColumnIndex("altitude")));
                    location.setTime(locationCursor.getLong(locationCursor.getColumnIndex("timestamp")));
                    float hdop = locationCursor.getFloat(locationCursor.getColumnIndex("hdop"));
                    int numSatellites = locationCursor.getInt(locationCursor.getColumnIndex("sats"));

                    // create data
                    return new GpsData(location, numSatellites, hdop);
                }
            } finally {
                // Runs on the early return too, so the cursor is closed on every path that opened
                // it.
                locationCursor.close();
            }
        }

        // failed to get data from cursor
        return new GpsData(null, 0, GpsData.HDOP_INVALID);
    }

    /**
     * JSON for the current provider position, with nulls and -1 wherever there is no fix.
     */
    public static JSONObject getFullLocationJSON(Context context) throws JSONException {
        return GpsData.createLocationJSON(getGpsData(context));
    }

}
