/*
 * Key names, record type codes and enumerations for geofence data. The string constants name
 * fields of geofence definitions, speed events, driver notifications and trigger states. The enums
 * list notification modes, weekday periods and event types. Some values repeat: GEOFENCE_ID and
 * GEOFENCE_NOTIFICATION_ID are both "Id", so matching by value alone cannot tell them apart.
 */
package com.galritro.apac.smartjobs.utils;

public class GeofenceConstants {

    /**
     * Command values for adding or deleting a geofence.
     */
    public static final String COMMAND_ADD = "ADD";
    public static final String COMMAND_DELETE = "DELETE";

    /**
     * Record type codes. Every one carries a "GEO-" prefix except RECORD_TYPE_IGN, whose value is
     * "IOR".
     */
    public static final String RECORD_TYPE_ENTRY = "GEO-EN";
    public static final String RECORD_TYPE_EXIT = "GEO-EX";
    public static final String RECORD_TYPE_OT = "GEO-OT";
    public static final String RECORD_TYPE_UT = "GEO-UT";
    public static final String RECORD_TYPE_SE = "GEO-SE";
    public static final String RECORD_TYPE_MFT = "GEO-MFT";
    public static final String RECORD_TYPE_NTF = "GEO-NTF";
    public static final String RECORD_TYPE_IGN = "IOR";

    /**
     * Field keys inside a geofence record, matched exactly and case-sensitively.
     */
    public static final String GEOFENCE_DUR = "Dur";
    public static final String GEOFENCE_GRP_ID = "GrpID";
    /**
     * Group id prefix for geofences. Speed events use "GSE", declared further down.
     */
    public static final String GEOFENCE_GRP_ID_PREFIX = "GEO";
    public static final String GEOFENCE_ID = "Id";
    public static final String GEOFENCE_ENTRY_TIME = "EntryDateTime";

    public static final String GEOFENCE_PLS = "Pls";
    public static final String GEOFENCE_ODO = "Odo";
    public static final String GEOFENCE_STATE = "State";
    public static final String GEOFENCE_TRIGGER = "Trig";
    /**
     * Trigger state strings, kept next to the "Trig" key.
     */
    public static final String GEOFENCE_TRIGGER_NORMAL = "Normal";
    public static final String GEOFENCE_TRIGGER_CREATED = "Created";
    public static final String GEOFENCE_TRIGGER_DELETED = "Deleted";
    public static final String GEOFENCE_TRIGGER_CHANGED = "Changed";
    /**
     * The odometer keys are spelled unevenly ("GPSOdoEnd" against "GPSOdoSt"), and the values must
     * be kept exactly as written.
     */
    public static final String GEOFENCE_ODO_END = "GPSOdoEnd";
    public static final String GEOFENCE_ODO_START = "GPSOdoSt";

    public static final String GEOFENCE_THRESHOLD = "Threshold";
    public static final String GEOFENCE_UNDERTIME = "Undertime";
    public static final String GEOFENCE_OVERTIME = "Overtime";

    public static final String GEOFENCE_NAME = "Name";
    public static final String GEOFENCE_NOTIFICATION = "DriverNotification";

    /**
     * Keys for the fields of a driver notification and its acknowledgement.
     */
    public static final String GEOFENCE_NOTIFICATION_PTC = "Ptc";
    public static final String GEOFENCE_NOTIFICATION_TRIGGER = "TriggerEvent";
    public static final String GEOFENCE_NOTIFICATION_MODE = "Mode";
    public static final String GEOFENCE_NOTIFICATION_INTERVAL = "RemindInterval";
    public static final String GEOFENCE_NOTIFICATION_ACTIVE_PRD = "ActivePeriods";
    public static final String GEOFENCE_NOTIFICATION_MSG = "Message";
    public static final String GEOFENCE_NOTIFICATION_DOC = "Document";
    /**
     * Same value as GEOFENCE_ID.
     */
    public static final String GEOFENCE_NOTIFICATION_ID = "Id";
    public static final String GEOFENCE_NOTIFICATION_ACK_MSG = "NtfMessage";
    public static final String GEOFENCE_NOTIFICATION_ACK_TIME = "AckTime";
    public static final String GEOFENCE_NOTIFICATION_TIME = "NtfTime";

    public static final String GEOFENCES = "Geofences";
    public static final String GEOFENCE_GEO = "GFence";
    public static final String GEOFENCE_DEF = "Def";
    public static final String GEOFENCE_VER = "Version";
    public static final String GEOFENCE_COMMAND = "Command";

    /**
     * Constant names map to the strings "DISMISS", "ACK" and "ACK_W_REMINDER" through name() and
     * valueOf.
     */
    public enum NotificationMode {
        DISMISS,
        ACK,
        ACK_W_REMINDER
    }

    /**
     * Unlike the other enums, these constants are mixed case, and valueOf is case-sensitive, so
     * valueOf("Monday") works but valueOf("MONDAY") throws IllegalArgumentException.
     */
    public enum NotificationPeriod {
        All,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
        Sunday
    }

    /**
     * Pattern with 24-hour hours and minutes, so times read like "07:30" or "19:05".
     */
    public static final String ACTIVE_PERIOD_FORMAT = "HH:mm";

    /**
     * Keys for a circular geofence's centre latitude, centre longitude and radius.
     */
    public static final String GEOFENCE_CIRCLE_LAT = "CircleLat";
    public static final String GEOFENCE_CIRCLE_LNG = "CircleLng";
    public static final String GEOFENCE_CIRCLE_RAD = "CircleRad";

    //Geofence category
    public static final String GEOFENCE_CATEGORY = "Category";

    //GeofenceEvent Types
    public enum EventType {
        /**
         * Ordinals follow declaration order. Inserting a constant shifts every later ordinal,
         * which matters wherever ordinals are stored.
         */
        ENTRY,
        EXIT,
        OVERTIME,
        UNDERTIME,
        MFT
    }

    //GeofenceSpeedEvent
    public static final String GEOFENCE_SPEED_EVENT = "SpeedEvent";
    /**
     * Speed keys use uneven abbreviations ("ThrsSpd" against "ThrshDur"). Values must be matched
     * exactly as spelled.
     */
    public static final String GEOFENCE_SPEED_THRS = "ThrsSpd";
    public static final String GEOFENCE_SPEED_THRS_DUR = "ThrshDur";
    public static final String GEOFENCE_SPEED_DUR = "SpdDur";
    public static final String GEOFENCE_SPEED_OFFSET = "OffsetSpd";
    /**
     * SE-prefixed variants of the speed threshold, duration and offset keys.
     */
    public static final String GEOFENCE_SE_THRS = "SEThrsSpd";
    public static final String GEOFENCE_SE_DUR = "SESpdDur";
    public static final String GEOFENCE_SE_OFFSET = "SEOffSetSpd";

    public static final String GEOFENCE_SE_GRP_ID_PREFIX = "GSE";
    public static final String GEOFENCE_SPEED_USE_IN_SPEED_ASSIST = "SpdAssist";
}
