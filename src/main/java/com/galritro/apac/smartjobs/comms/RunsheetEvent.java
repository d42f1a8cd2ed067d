/*
 * Holds the parts of one runsheet event in a mutable bean with the same shape as JobEvent, but
 * without a stop, trigger or driver id. Each of its eleven fields has a getter and setter that
 * pass the value through unchanged. A field that is never set stays null, or 0 for the odometer.
 */
package com.galritro.apac.smartjobs.comms;

import com.galritro.apac.smartjobs.model.Company;
import com.galritro.apac.smartjobs.model.Device;
import com.galritro.apac.smartjobs.model.Gps;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.User;
import com.galritro.apac.smartjobs.model.Vehicle;

import java.util.Date;

/**
 * A runsheet event as RequestBuilder.RunsheetEventBuilder collects it; its JSON
 * (Utils.convertToJsonStr) is the body of the request, with the runsheet under "runsheet" and
 * type the runsheet status the event reports.
 */
public class RunsheetEvent {
    /**
     * The runsheet this event reports on.
     */
    private Runsheet runsheet;
    private Gps gps;
    private String description;
    private Device device;
    private Company company;
    private Location location;
    private User user;
    private Vehicle vehicle;
    /**
     * Held by reference, so a Date changed after setEventAt also changes this event.
     */
    private Date eventAt;
    /**
     * A primitive, so an odometer that is never set reads as 0, not null.
     */
    private float odometer;
    /**
     * A plain String with no check against the runsheet statuses.
     */
    private String type;

    /**
     * Lets the builder create an empty event and then fill it through the setters.
     */
    public RunsheetEvent() {
    }

    public Runsheet getRunsheet() {
        return runsheet;
    }

    public void setRunsheet(Runsheet runsheet) {
        this.runsheet = runsheet;
    }

    public Gps getGPS() {
        return gps;
    }

    public void setGPS(Gps gps) {
        this.gps = gps;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Date getEventAt() {
        return eventAt;
    }

    public void setEventAt(Date eventAt) {
        this.eventAt = eventAt;
    }

    public float getOdometer() {
        return odometer;
    }

    public void setOdometer(float odometer) {
        this.odometer = odometer;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
