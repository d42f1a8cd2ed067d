/*
 * Holds the shared string values used as Intent actions, Intent extra keys, status codes and
 * setting keys. Each value is a literal or is joined from a private prefix when the class loads.
 * Components match on the exact strings, so changing a value breaks any code that still uses the
 * old one. Most actions follow the pattern "com.galritro.<feature>.<event>".
 */
package com.galritro.apac.common.settings;

public class Constants {
    /**
     * The generic alert actions are written out in full, with accept and cancel under
     * "generic.alert" beside the notification action.
     */
    public static final String ACTION_GENERIC_ALERT_NOTIFICATION        = "com.galritro.generic.alert.notification";
    public static final String ACTION_GENERIC_ALERT_NOTIFICATION_ACCEPT = "com.galritro.generic.alert.accept";
    public static final String ACTION_GENERIC_ALERT_NOTIFICATION_CANCEL = "com.galritro.generic.alert.cancel";
    public static final String ACTION_SHELL_NOTIFICATION = "com.galritro.shell.notification";
    public static final String ACTION_SHELL_AUTO_REMOVE_NOTIFICATION_DELAY = "com.galritro.shell.auto.remove.notification.delay";
    public static final String ACTION_SHELL_REMOVE_NOTIFICATION = "com.galritro.shell.remove.notification";
    /**
     * Sits under the "com.galritro.apac" namespace, unlike the other actions.
     */
    public static final String ACTION_COMMON_SETTINGS_CHANGED   = "com.galritro.apac.settings.action.changed";
    /**
     * The EWD actions share the "com.galritro.ewd" namespace but are written as literals, so
     * renaming it means editing each one.
     */
    public static final String ACTION_EWD_NOTIFICATION = "com.galritro.ewd.notification";
    public static final String ACTION_EWD_NOTIFICATION_DISMISS = "com.galritro.ewd.dismiss";
    public static final String ACTION_EWD_SENDING_MODE = "com.galritro.ewd.sending.mode";
    public static final String ACTION_EWD_LOCK_DOWN_HOME_EXIT = "com.galritro.ewd.lock.mode";
    /**
     * The extra key is namespaced under "ewd.extra", separate from the sending-mode action string
     * above it.
     */
    public static final String EXTRA_EWD_SENDING_MODE = "com.galritro.ewd.extra.sending.mode";
    /**
     * Private prefix for the Easy Docs actions: ACTION_EASY_DOCS_NOTIFICATION_ACKNOWLEDGE becomes
     * "com.galritro.easy.docs.ack".
     */
    private static final String ACTION_EASY_DOCS_PREFIX = "com.galritro.easy.docs";
    public static final String ACTION_EASY_DOCS_NOTIFICATION_ACKNOWLEDGE = ACTION_EASY_DOCS_PREFIX + ".ack";
    /**
     * Written out in full rather than built from ACTION_EASY_DOCS_PREFIX, so changing that prefix
     * does not rename this key.
     */
    public static final String EXTRA_EASY_DOCS_NOTIFICATION_ID = "com.galritro.easy.docs.notification.id";
    public static final String ACTION_EASY_DOCS_NOTIFICATION_CANCEL = ACTION_EASY_DOCS_PREFIX + ".cancel";
    public static final String ACTION_EASY_DOCS_NOTIFICATION = ACTION_EASY_DOCS_PREFIX + ".notification";
    /**
     * Private prefix shared by geofence actions and extras; changing it renames all of them at
     * once, e.g. ACTION_GEOFENCE_NOTIFICATION_ACKNOWLEDGE is "com.galritro.geofence.ack".
     */
    private static final String ACTION_GEOFENCE_PREFIX = "com.galritro.geofence";
    public static final String ACTION_GEOFENCE_NOTIFICATION = ACTION_GEOFENCE_PREFIX + ".notification";
    /**
     * Extras reuse the action prefix, so geofence actions and extra keys share one namespace.
     * Suffixes must stay unique across both kinds.
     */
    public static final String EXTRA_GEOFENCE_NOTIFICATION_ID = ACTION_GEOFENCE_PREFIX + ".notification.id";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_MESSAGE = ACTION_GEOFENCE_PREFIX + ".notification.message";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_REQUIRES_ACK = ACTION_GEOFENCE_PREFIX + ".requires.ack";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_DOCUMENT_REF = ACTION_GEOFENCE_PREFIX + ".document.ref";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_PRETRIP_REF = ACTION_GEOFENCE_PREFIX + ".pretrip.ref";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_CREATE_AT = ACTION_GEOFENCE_PREFIX + ".notification.created.at";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_LAT = ACTION_GEOFENCE_PREFIX + ".lat";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_LNG = ACTION_GEOFENCE_PREFIX + ".lng";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_INTERVAL = ACTION_GEOFENCE_PREFIX + ".interval";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_NAVIGATE = ACTION_GEOFENCE_PREFIX + ".navigate";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_EXTRA_DATA = ACTION_GEOFENCE_PREFIX + ".extra.data";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_ONLY_ON_IGNITION = ACTION_GEOFENCE_PREFIX + ".only.on.ignition";
    public static final String ACTION_GEOFENCE_NOTIFICATION_DISMISS = ACTION_GEOFENCE_PREFIX + ".dismiss";
    public static final String ACTION_GEOFENCE_NOTIFICATION_ACKNOWLEDGE = ACTION_GEOFENCE_PREFIX + ".ack";
    /**
     * The messaging actions and extra are literals under "com.galritro.messaging" and use no
     * shared prefix.
     */
    public static final String ACTION_MESSAGING_NOTIFICATION = "com.galritro.messaging.notification";
    public static final String EXTRA_MESSAGING_NOTIFICATION_ID = "com.galritro.messaging.notification.id";
    public static final String ACTION_MESSAGING_NOTIFICATION_OK = "com.galritro.messaging.ok";
    public static final String ACTION_MESSAGING_NOTIFICATION_ROUTE_TO = "com.galritro.messaging.route.to";
    public static final String ACTION_MESSAGING_NOTIFICATION_REPLY = "com.galritro.messaging.reply";
    public static final String ACTION_MESSAGING_NOTIFICATION_DISMISS = "com.galritro.messaging.dismiss";
    public static final String ACTION_MESSAGING_NOTIFICATION_ACKNOWLEDGE = "com.galritro.messaging.ack";
    /**
     * The SmartNav and IAP actions each pair a notification action with a dismiss action. IAP also
     * has a declare action.
     */
    public static final String ACTION_SMARTNAV_NOTIFICATION = "com.galritro.smartnav.notification";
    public static final String ACTION_SMARTNAV_NOTIFICATION_DISMISS = "com.galritro.smartnav.dismiss";
    public static final String ACTION_IAP_NOTIFICATION = "com.galritro.iap.notification";
    public static final String ACTION_IAP_NOTIFICATION_DISMISS = "com.galritro.iap.dismiss";
    public static final String ACTION_IAP_NOTIFICATION_DECLARE = "com.galritro.iap.declare";
    /**
     * These keys do not start with "com.galritro"; code that builds keys from a common
     * prefix will not match them.
     */
    public static final String LOGIN_EXTRA_DIRECT_VEHICLE_SELECTION = "login.direct.vehicle.selection";
    public static final String EXTRA_NOTIFICATION_IS_FORCE_LOGOFF = "galritro.notification.is.force.logoff";
    public static final String EXTRA_NOTIFICATION_IS_NEW_INIT = "galritro.notification.is.new.init";
    public static final String EXTRA_NOTIFICATION_HAS_SOUND = "galritro.notification.has.sound";
    public static final String EXTRA_NOTIFICATION_DISMISS_TIMER = "galritro.notification.dismiss.timer";
    public static final String EXTRA_NOTIFICATION_TEXT_TO_SPEECH = "galritro.notification.text.to.speech";
    public static final String EXTRA_NOTIFICATION_READ_MESSAGE = "galritro.notification.read.message";
    /**
     * Unlike the "galritro.notification" keys around it, this key carries the full "com.galritro"
     * prefix.
     */
    public static final String EXTRA_NOTIFICATION_DATA = "com.galritro.notification.data";
    /**
     * A bare key with no vendor namespace.
     */
    public static final String EXTRA_DOCUMENT_ID = "extra.document.id";
    /**
     * The notification dialog actions sit under "com.galritro.notification" and are not tied to a
     * feature namespace.
     */
    public static final String ACTION_NOTIFICATION_DIALOG_DISMISS = "com.galritro.notification.dialog.dismiss";
    public static final String ACTION_NOTIFICATION_DIALOG_COUNTDOWN_FINISH = "com.galritro.notification.dialog.countdown.finish";
    /**
     * Each Wi-Fi status value equals its constant's own name.
     */
    public static final String WIFI_CONNECTION_REQUESTED = "WIFI_CONNECTION_REQUESTED";
    public static final String WIFI_ALREADY_CONNECTED = "WIFI_ALREADY_CONNECTED";
    public static final String WIFI_UNABLE_TO_FIND_SECURITY_TYPE = "WIFI_UNABLE_TO_FIND_SECURITY_TYPE";
    public static final String WIFI_SSID_NOT_FOUND = "WIFI_SSID_NOT_FOUND";
    /**
     * The name of a setting key, not the password itself.
     */
    public static final String ADMIN_PASSWORD = "admin.password";
    public static final String DEFAULT_ADMIN_PASSWORD = "423876278";
    public static final String MODE_EDL = "EDL";
    /**
     * The stored key reads "account_is_currently_logged". Anything reading it must use this value,
     * not a form guessed from the constant's name.
     */
    public static final String ACCOUNT_IS_CURRENT_LOGGED_KEY = "account_is_currently_logged";
}
