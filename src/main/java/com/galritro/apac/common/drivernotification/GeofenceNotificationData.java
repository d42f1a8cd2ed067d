/*
 * Holds the content and display settings of one geofence notification as a plain mutable bean that
 * Java serialization can write whole. Every field can be read and written through its accessor, or
 * directly by code in the same package, since the fields have package access. Nothing here checks
 * the values, converts them or ties them to each other, so any such rules belong to the code that
 * fills or reads the object.
 */
package com.galritro.apac.common.drivernotification;

import java.io.Serializable;
import java.util.Date;

/**
 * Class for storing the data of a geofence notification
 */
public class GeofenceNotificationData implements Serializable {
    String id;
    String message;
    String title;
    String titleHint;
    String documentRef;
    String ptcRef;
    /**
     * Latitude and longitude are kept as text, and nothing here parses or range-checks them.
     */
    String lat;
    String lng;
    boolean navigate;
    boolean requiresAck;
    /**
     * An int with no unit stated; it is 0 until it is set.
     */
    int interval;
    boolean onlyOnIgnition;
    /**
     * No check keeps the start before the end, and either date may be null.
     */
    Date activePeriodStart;
    Date activePeriodEnd;
    /**
     * Free-form text stored as given.
     */
    String extraData;

    public GeofenceNotificationData() {
    }

    // === Getters / Setters ===

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleHint() {
        return titleHint;
    }

    public void setTitleHint(String titleHint) {
        this.titleHint = titleHint;
    }

    public String getDocumentRef() {
        return documentRef;
    }

    public void setDocumentRef(String documentRef) {
        this.documentRef = documentRef;
    }

    public String getPtcRef() {
        return ptcRef;
    }

    public void setPtcRef(String ptcRef) {
        this.ptcRef = ptcRef;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    /**
     * Its name says Lon, but it writes the lng field that getLng returns.
     */
    public void setLon(String lng) {
        this.lng = lng;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isNavigate() {
        return navigate;
    }

    /**
     * The argument is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setNavigate(Boolean navigate) {
        this.navigate = navigate;
    }

    public boolean isRequiresAck() {
        return requiresAck;
    }

    public void setRequiresAck(boolean requiresAck) {
        this.requiresAck = requiresAck;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isOnlyOnIgnition() {
        return onlyOnIgnition;
    }

    public void setOnlyOnIgnition(boolean onlyOnIgnition) {
        this.onlyOnIgnition = onlyOnIgnition;
    }

    public Date getActivePeriodStart() {
        return activePeriodStart;
    }

    public void setActivePeriodStart(Date activePeriodStart) {
        this.activePeriodStart = activePeriodStart;
    }

    public Date getActivePeriodEnd() {
        return activePeriodEnd;
    }

    public void setActivePeriodEnd(Date activePeriodEnd) {
        this.activePeriodEnd = activePeriodEnd;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
