/*
 * Holds the parts of one job event in a mutable bean: a no-argument constructor, and a getter and
 * setter for each of its fourteen fields, so a builder can fill it one field at a time. Nothing is
 * checked or derived. Each setter stores its argument as given and each getter returns the field,
 * so an object field that is never set stays null.
 */
package com.galritro.apac.smartjobs.comms;

import com.galritro.apac.smartjobs.model.Company;
import com.galritro.apac.smartjobs.model.Device;
import com.galritro.apac.smartjobs.model.Gps;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Trigger;
import com.galritro.apac.smartjobs.model.User;
import com.galritro.apac.smartjobs.model.Vehicle;

import java.util.Date;

/**
 * A job event as RequestBuilder.JobEventBuilder collects it; its JSON (Utils.convertToJsonStr) is
 * the body of the request, with the job under "job" and type the job status the event reports.
 */
public class JobEvent {
    private Job job;
    private Gps gps;
    /**
     * Boxed, so an event with no stop holds null here rather than 0.
     */
    private Long stop;
    private String description;
    private Trigger trigger;
    private Device device;
    private Company company;
    private Location location;
    private User user;
    private Vehicle vehicle;
    /**
     * Held by reference. setEventAt stores the caller's Date object itself, so changing that Date
     * later also changes this event.
     */
    private Date eventAt;
    private String driverId;
    /**
     * A primitive, so an event whose odometer is never set carries 0 rather than null.
     */
    private float odometer;
    /**
     * Kept as a free String, so nothing here checks it against the job statuses.
     */
    private String type;

    /**
     * The builder starts from this empty event and fills it through the setters.
     */
    public JobEvent() {
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public Gps getGPS() {
        return gps;
    }

    public void setGPS(Gps gps) {
        this.gps = gps;
    }

    public Long getStop() {
        return stop;
    }

    public void setStop(Long stop) {
        this.stop = stop;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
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

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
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
