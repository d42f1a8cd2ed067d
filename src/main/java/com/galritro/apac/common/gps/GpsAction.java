package com.galritro.apac.common.gps;

/**
 * Intent action names. Every value is built from PACKAGE, so changing it renames all actions, and
 * senders and receivers must agree.
 */
public class GpsAction {

    public final static String PACKAGE = "com.galritro.gps";
    /**
     * For example ACTION_POSITION_UPDATE is "com.galritro.gps.action.POSITION_UPDATE".
     */
    public final static String ACTION_PREFIX = PACKAGE + ".action.";
    public final static String EXTRA_PREFIX = PACKAGE + ".extra.";
    /**
     * Sends updated position information
     */
    public final static String ACTION_POSITION_UPDATE = ACTION_PREFIX + "POSITION_UPDATE";
    /**
     * Sends updated position information for demo purposes
     */
    public final static String ACTION_POSITION_UPDATE_DEMO = ACTION_PREFIX + "POSITION_UPDATE_DEMO";
    /**
     * Internal position update
     */
    public final static String ACTION_INTERNAL_POSITION_UPDATE = ACTION_PREFIX + "INTERNAL_POSITION_UPDATE";
    /**
     * Sends updates to moving / stationary change
     */
    public final static String ACTION_MOVEMENT_UPDATE = ACTION_PREFIX + "MOVEMENT_UPDATE";
    /**
     * Request the GPS manager to send position data (one off)
     */
    public final static String ACTION_SEND_PR = ACTION_PREFIX + "SEND_PR";
    /**
     * Request the GPS manager to turn on the GPS
     */
    public final static String ACTION_START_GPS = ACTION_PREFIX + "START_GPS";
    /**
     * Request the GPS manager to turn off the GPS
     */
    public final static String ACTION_STOP_GPS = ACTION_PREFIX + "STOP_GPS";
    /**
     * Request the GPS manager to turn the GPS on if off, or off if on
     */
    public final static String ACTION_TOGGLE_GPS = ACTION_PREFIX + "TOGGLE_GPS";

}
