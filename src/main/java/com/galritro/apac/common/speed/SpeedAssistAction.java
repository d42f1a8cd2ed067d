/*
 * Action and extra name strings for geofence entry and exit, geofence speed limits and speed-limit
 * modes; each is a plain literal, so a sender and receiver match only when both use the identical
 * string.
 */
package com.galritro.apac.common.speed;

/**
 * This class contains action intents that will be use for communicating between services
 */
public class SpeedAssistAction {
    public static final String ACTION_GEOFENCE_INSIDE = "action.geofence.inside";
    public static final String ACTION_GEOFENCE_OUTSIDE = "action.geofence.outside";
    public static final String ACTION_GEOFENCE_SPEED_LIMIT = "action.geofence.speed.limit";
    public static final String EXTRA_GEOFENCE_SPEED_LIMIT = "extra.geofence.speed.limit";

    public static final String ACTION_SPEED_LIMIT_2 = "action.speed.limit.2";

    public static final String ACTION_SPEED_LIMIT_MANUAL_MODE = "action.speed.limit.manual.mode";

    public static final String ACTION_SPEED_LIMIT_AUTOMATIC_MODE = "action.speed.limit.automatic.mode";
}
