/*
 * Watches GPS fixes against registered points, polygons and odometer distances and broadcasts an
 * event when a watched condition is met. All state is static: the add and remove methods fill
 * three lists, and the callback built by initLocationCallback stores each fix and odometer
 * reading, then checks every entry. Inside entries fire when the fix is within DISTANCE_THRESHOLD
 * metres of the point or inside its polygon; outside entries fire when it is beyond that range or
 * outside the polygon. Distance entries fire once the odometer has advanced past a configured
 * amount since registration. A per-entry status makes each location entry fire once.
 */
package com.galritro.apac.smartjobs.workflow;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.location.GPSListener;
import com.galritro.apac.common.location.LocationUpdateCallback;
import com.galritro.apac.smartjobs.model.Geofence;
import com.galritro.apac.smartjobs.utils.SJSettingsProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.opengts.util.GeoPoint;

import timber.log.Timber;

public class LocationMonitor {

    /**
     * Entries that raise location.inside; ids are unique within the list because the add methods
     * skip duplicates.
     */
    private static List<LocationToMonitor> monitorTriggerInside = new ArrayList<LocationToMonitor>();
    /**
     * Entries that raise location.outside; these are separate objects from the inside list, so one
     * id can sit in both with independent status.
     */
    private static List<LocationToMonitor> monitorTriggerOutside = new ArrayList<LocationToMonitor>();
    /**
     * Last fix received; null until the first update with a location.
     */
    private static Location currentLocation = null;
    /**
     * -1 means no odometer reading yet; addMonitorDistance registers nothing until a reading has
     * arrived.
     */
    private static long currentOdo = -1;
    /**
     * Distance entries, each holding the odometer value at the time it was added.
     */
    private static List<Distance> monitorDistance = new ArrayList<Distance>();

    /**
     * Radius in metres for entries without a geofence, shared by both lists and changeable at run
     * time through setDistanceThreshold.
     */
    private static int DISTANCE_THRESHOLD = 300; // meters

    /**
     * The callback reads the static lists on every fix, so entries added or removed later are
     * picked up on the next update. Location broadcasts go through listener.getCtx(), while the
     * settings lookup and distance broadcasts use ctx.
     */
    public static GPSListener initLocationCallback(final Context ctx){

        GPSListener listener = new GPSListener(ctx);

        listener.setCallback(new LocationUpdateCallback() {
            // Updates with no data or no location are ignored entirely, leaving the stored
            // location, odometer and all statuses unchanged.
            @Override
            public void locationUpdated(GpsData data) {

               if(data != null && data.getLocation() != null){
                   currentLocation = data.getLocation();
                   currentOdo = data.getOdometer();

                   for(LocationToMonitor loc : monitorTriggerInside){

                       // Without a geofence, the test is straight-line distance from the
                       // registered lat/lon.
                       if(loc.geofence == null) {
                           GeoPoint a = new GeoPoint(loc.lat, loc.lon);
                           GeoPoint b = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                           double distFromCurrentLoc = a.metersToPoint(b);
                           // With the default 300 m, a fix 250 m or exactly 300 m away counts as
                           // inside, while 301 m does not.
                           if (distFromCurrentLoc <= DISTANCE_THRESHOLD) {
                               // Status conditions
                               Timber.d("LOCATION Found INSIDE id: %s", loc.id);
                               // This loop is the only writer of inside-entry status and only ever
                               // writes INSIDE, so each entry fires on the first fix that finds it
                               // inside and not again unless removed and re-added.
                               if (loc.currentStatus == null || loc.currentStatus == LocationToMonitor.Status.OUTSIDE) {
                                   triggerInside(listener.getCtx(), loc, TriggerType.LOCATION);
                               } else {
                                   Timber.d("Not Triggering Inside (already inside): %s", loc.id);
                               }

                               loc.currentStatus = LocationToMonitor.Status.INSIDE;
                           }
                       } else {
                           // Geofence Calculation
                           if (loc.geofence.getGeoPolygon().isPointInside(new GeoPoint(
                                   currentLocation.getLatitude(), currentLocation.getLongitude())
                           )) {
                               // With a geofence the polygon alone decides; the registered lat/lon
                               // play no part in the test.
                               Timber.d("GEOFENCE Found INSIDE id: %s", loc.id);
                               if (loc.currentStatus == null || loc.currentStatus == LocationToMonitor.Status.OUTSIDE) {
                                   triggerInside(listener.getCtx(), loc, TriggerType.GEOFENCE);
                               }else {
                                   Timber.d("Not Triggering Inside (already inside): %s", loc.id);
                               }

                               loc.currentStatus = LocationToMonitor.Status.INSIDE;
                           }
                       }

                   }

                   for(LocationToMonitor loc : monitorTriggerOutside){

                       GeoPoint a = new GeoPoint(loc.lat, loc.lon);

                       if(loc.geofence == null) {
                           GeoPoint b = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                           double distFromCurrentLoc = a.metersToPoint(b);
                           // Strictly greater than, so a fix exactly at the threshold never counts
                           // as outside.
                           if (distFromCurrentLoc > DISTANCE_THRESHOLD) {
                               Timber.d("Found OUTSIDE id: %s", loc.id);

                               // Mirrors the inside loop: status here only ever becomes OUTSIDE,
                               // so an outside entry fires at most once after registration.
                               if (loc.currentStatus == null || loc.currentStatus == LocationToMonitor.Status.INSIDE) {
                                   triggerOutside(listener.getCtx(), loc, TriggerType.LOCATION);
                               } else {
                                   Timber.d("Not Triggering Outside (already outside): %s", loc.id);
                               }

                               loc.currentStatus = LocationToMonitor.Status.OUTSIDE;
                           }
                       } else {
                           // Geofence calculation
                           if (!loc.geofence.getGeoPolygon().isPointInside(new GeoPoint(
                                   currentLocation.getLatitude(), currentLocation.getLongitude())
                           )) {
                               Timber.d("GEOFENCE Found OUTSIDE id: %s", loc.id);
                               if (loc.currentStatus == null || loc.currentStatus == LocationToMonitor.Status.INSIDE) {
                                   triggerOutside(listener.getCtx(), loc, TriggerType.GEOFENCE);
                               } else {
                                   Timber.d("Not Triggering Outside (already outside): %s", loc.id);
                               }

                               loc.currentStatus = LocationToMonitor.Status.OUTSIDE;
                           }
                       }
                   }

                   // DISTANCE
                   for (Distance dist : monitorDistance){
                       // The travel threshold is read from settings for each entry on every fix,
                       // so a changed setting applies on the next fix.
                       SJSettingsProvider stProvider = new SJSettingsProvider(ctx);
                       int distVal = stProvider.getInt("unconfirmed.auto.event.travel.distance", "SMARTJOBS");

                       // Example: an entry registered at odometer 1000 with a setting of 500 fires
                       // at 1501 but not at 1500. The entry stays listed, so the test repeats on
                       // each later fix until removeMonitorDistance or clear drops it.
                       if( (currentOdo - dist.initialOdo) > distVal) {
                           triggerDistance(ctx, dist.id, dist.isArrived);
                       }
                   }
               }
            }
        });

        return listener;
    }

    public static void setDistanceThreshold(int threshold){
        Timber.d("Overriding Trigger threshold to: %s meters", threshold);
        // Applies from the next fix to every radius-based entry, including ones whose status is
        // already set.
        DISTANCE_THRESHOLD = threshold;
    }


    /**
     * The first registration for an id wins; later calls with the same id are ignored even if
     * coordinates differ. Double.parseDouble throws on null or non-numeric text, so bad
     * coordinates add nothing.
     */
    public static void addMonitorTriggerInside(String ident, String lat, String lon){
        // Skip duplicates
        for(LocationToMonitor i : monitorTriggerInside){
            if(i.id.equals(ident)){
                Timber.d("NOT Adding Trigger Inside: %s Already Present!", ident);
                return;
            }
        }
        Timber.d("Adding Trigger Inside: %s, %s, %s", ident, lat, lon);
        monitorTriggerInside.add(
               new LocationToMonitor(ident, Double.parseDouble(lat), Double.parseDouble(lon))
        );
    }

    /**
     * Same rules as the inside version, applied to the outside list only.
     */
    public static void addMonitorTriggerOutside(String ident, String lat, String lon){
        for(LocationToMonitor i : monitorTriggerOutside){
            if(i.id.equals(ident)){
                Timber.d("NOT Adding Trigger Outside: %s Already Present!", ident);
                return;
            }
        }
        Timber.d("Adding Trigger Outside %s, %s, %s", ident, lat, lon);
        monitorTriggerOutside.add(
                new LocationToMonitor(ident, Double.parseDouble(lat), Double.parseDouble(lon))
        );
    }

    /**
     * The duplicate check runs before the geofence text is parsed; a null or empty geofence string
     * leaves the entry radius-based.
     */
    public static void addMonitorTriggerInside(String ident, String lat, String lon, String geofence){
        // Skip duplicates
        for(LocationToMonitor i : monitorTriggerInside){
            if(i.id.equals(ident)){
                Timber.d("NOT Adding Trigger Inside: %s Already Present!", ident);
                return;
            }
        }
        Timber.d("Adding Trigger Inside WITH GEOFENCE: %s, %s, %s GEO: %s",
                ident, lat, lon, geofence);
        LocationToMonitor monitorLoc = new LocationToMonitor(ident, Double.parseDouble(lat), Double.parseDouble(lon));
        if(geofence != null && geofence.length() > 0) {
            monitorLoc.geofence = new Geofence(geofence);
            // The polygon is generated once here, while the callback calls getGeoPolygon on every
            // fix.
            monitorLoc.geofence.generateGeoPolygon();
        }
        monitorTriggerInside.add(monitorLoc);
    }

    /**
     * Outside counterpart of the geofence overload, with the same duplicate and empty-geofence
     * rules.
     */
    public static void addMonitorTriggerOutside(String ident, String lat, String lon, String geofence){
        for(LocationToMonitor i : monitorTriggerOutside){
            if(i.id.equals(ident)){
                Timber.d("NOT Adding Trigger Outside: %s Already Present!", ident);
                return;
            }
        }
        Timber.d("Adding Trigger Outside WITH GEOFENCE: %s, %s, %s GEO: %s",
                ident, lat, lon, geofence);
        LocationToMonitor monitorLoc = new LocationToMonitor(ident, Double.parseDouble(lat), Double.parseDouble(lon));
        if(geofence != null && geofence.length() > 0) {
            monitorLoc.geofence = new Geofence(geofence);
            monitorLoc.geofence.generateGeoPolygon();
        }
        monitorTriggerOutside.add(monitorLoc);
    }

    /**
     * The current odometer becomes the baseline. Duplicate ids are rejected first, and if no
     * reading has arrived yet the call only logs, so a fix must come before registration.
     */
    public static void addMonitorDistance(String ident, boolean isArrived){
        for(Distance i : monitorDistance){
            if(i.id.equals(ident)){
                Timber.d("NOT Adding Distance: %s Already Present!", ident);
                return;
            }
        }
        Timber.d("Adding Distance %s %d", ident, currentOdo);
        if(currentOdo > -1) {
            monitorDistance.add(new Distance(ident, currentOdo, isArrived));
        }
    }


    /**
     * Empties all three lists but keeps the last location, odometer and threshold.
     */
    public static void clear(){
        Timber.d("Clearing Outside: %s", monitorTriggerOutside.size());
        Timber.d("Clearing Inside: %s", monitorTriggerInside.size());
        monitorTriggerInside.clear();
        monitorTriggerOutside.clear();
        monitorDistance.clear();
    }

    /**
     * ident must not be null because equals is called on it; at most one entry can match since
     * adds skip duplicate ids.
     */
    public static void removeMonitorTriggerInside(String ident){
        Timber.d("Removing Trigger Inside: %s", ident);
        LocationToMonitor toRem = null;
        for(LocationToMonitor i : monitorTriggerInside){
            if(ident.equals(i.id)){
                toRem = i;
                break;
            }
        }
        if(toRem != null){
            monitorTriggerInside.remove(toRem);
        }
    }

    /**
     * Same lookup and rules as removeMonitorTriggerInside, on the outside list.
     */
    public static void removeMonitorTriggerOutside(String ident){
        Timber.d("Removing Trigger Outside:%s", ident);
        LocationToMonitor toRem = null;
        for(LocationToMonitor i : monitorTriggerOutside){
            if(ident.equals(i.id)){
                toRem = i;
                break;
            }
        }
        if(toRem != null){
            monitorTriggerOutside.remove(toRem);
        }
    }

    /**
     * Removes the distance entry with this id, if any; ident must not be null.
     */
    public static void removeMonitorDistance(String ident){
        Timber.d("Removing Distance:%s", ident);
        Distance toRem = null;
        for(Distance i : monitorDistance){
            if(ident.equals(i.id)){
                toRem = i;
                break;
            }
        }
        if(toRem != null){
            monitorDistance.remove(toRem);
        }
    }

    /**
     * All three broadcasts share the action JobProgressUpdater also uses; "receive.action"
     * distinguishes the event and "trigger" carries the TriggerType name.
     */
    private static void triggerInside(Context ctx, LocationToMonitor loc, TriggerType triggerType){
        Timber.d("Triggered Inside by %s: %s", triggerType.name(), loc.id);
        Intent intent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
        intent.putExtra("receive.action", "location.inside");
        intent.putExtra("id", loc.id);
        intent.putExtra("trigger", triggerType.name());
        ctx.sendBroadcast(intent);
    }

    private static void triggerOutside(Context ctx, LocationToMonitor loc, TriggerType triggerType){
        Timber.d("Triggered Outside by %s: %s", triggerType.name(), loc.id);
        Intent intent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
        intent.putExtra("receive.action", "location.outside");
        intent.putExtra("id", loc.id);
        intent.putExtra("trigger", triggerType.name());
        ctx.sendBroadcast(intent);
    }

    /**
     * The is.arrived flag is passed through unchanged from addMonitorDistance.
     */
    private static void triggerDistance(Context ctx, String ident, boolean isArrived){
        Timber.d("Triggered Distance");
        Intent intent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
        intent.putExtra("receive.action", "location.distance");
        intent.putExtra("id", ident);
        intent.putExtra("is.arrived", isArrived);
        ctx.sendBroadcast(intent);
    }

    // ------------------------------------------
    // Getters and Setters
    // ------------------------------------------
    public static int getDISTANCE_THRESHOLD() {
        return DISTANCE_THRESHOLD;
    }

    /**
     * Null until the first fix with a location.
     */
    public static Location getCurrentLocation(){
        return currentLocation;
    }

    // --------------------------------------------
    // Models
    // --------------------------------------------
    private static class LocationToMonitor implements Serializable {
        /**
         * currentStatus starts null, which lets the first matching fix fire.
         */
        public String id;
        public double lat, lon;
        /**
         * When set, the polygon test replaces the radius test for this entry.
         */
        public Geofence geofence;
        public Status currentStatus;

        public LocationToMonitor(String id, double lat, double lon){
            this.id = id;
            this.lat = lat;
            this.lon = lon;

        }

        public LocationToMonitor(String id, double lat, double lon, Geofence geofence){
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.geofence = geofence;
        }

        enum Status {
            INSIDE,
            OUTSIDE
        }
    }

    /**
     * Name sent in the "trigger" extra: LOCATION for radius checks, GEOFENCE for polygon checks.
     */
    enum TriggerType {
        LOCATION,
        GEOFENCE
    }


    // distance
    private static class Distance implements Serializable{
        public String id;
        /**
         * Odometer value when the entry was added; travel is measured from here.
         */
        public long initialOdo;
        /**
         * Returned unchanged in the distance broadcast.
         */
        public boolean isArrived;
        public Distance(String id, long oDo, boolean isArrived){
            this.id = id;
            this.initialOdo = oDo;
            this.isArrived = isArrived;
        }

    }

}
