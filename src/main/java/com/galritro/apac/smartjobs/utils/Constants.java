/*
 * String keys shared across the app: web service setting and resource names, dotted configuration
 * keys, session parameter keys, intent extra names, activity mode values and file name prefixes.
 * As interface fields they are implicitly public static final. Callers match on the string values,
 * so changing a value breaks every reader and writer that uses it, while renaming a constant does
 * not.
 */
package com.galritro.apac.smartjobs.utils;

public interface Constants {

    public static final String SERVICE_CODE = "SMARTJOBS";

    /**
     * This is a key name, not an address. The actual URL is looked up under it.
     */
    public static final String WEBSERVICE_URL = "WebServiceURL";

    /**
     * Resource names used with the web service.
     */
    public static final String WEBSERVICE_RESOURCE_RUNSHEETS = "runsheets";
    public static final String WEBSERVICE_RESOURCE_VEHICLES = "vehicles";
    public static final String WEBSERVICE_RESOURCE_LOCATIONS = "locations";

    public static final String SMARTJOBS_REASONS_LIST = "reasons_list";

    /**
     * Dotted keys for numeric settings. Units and defaults come from the code that reads them.
     */
    public static final String SMARTJOBS_STALE_DATA_THRESHOLD = "stale.data.threshold";
    public static final String SMARTJOBS_GEOFENCE_RADIUS = "geofence.radius";
    public static final String SMARTJOBS_VARIANCE_DELAY_PICKUP = "variance.pickup.delay";
    public static final String SMARTJOBS_VARIANCE_DELAY_DELIVERY = "variance.delivery.delay";
    public static final String SMARTJOBS_OVERSTAY_DURATION = "overstay.duration";


    /**
     * Key for a travel distance setting tied to unconfirmed automatic events.
     */
    public static final String SMARTJOBS_UNCONFIRMED_AUTO_EVENT_TRAVEL_DISTANCE = "unconfirmed.auto.event.travel.distance";

    /**
     * Key names differ from constant names here. Runsheet cancel codes sit under
     * "variance.runsheet.reject", while the other stages add ".cancellation" to their stage key.
     */
    public static final String SMARTJOBS_RUNSHEET_CANCEL_CODES = "variance.runsheet.reject";
    public static final String SMARTJOBS_PICKUP_CANCEL_VARIANCE_CODES = "variance.pickup.cancellation";
    public static final String SMARTJOBS_LOAD_CANCEL_VARIANCE_CODES = "variance.load.cancellation";
    public static final String SMARTJOBS_DELIVERY_CANCEL_VARIANCE_CODES = "variance.delivery.cancellation";

    /**
     * Per-stage variance code lists. Each is the prefix of its cancellation key above, except
     * adhoc, which has no cancellation key.
     */
    public static final String SMARTJOBS_PICKUP_VARIANCE_CODES = "variance.pickup";
    public static final String SMARTJOBS_LOAD_VARIANCE_CODES = "variance.load";
    public static final String SMARTJOBS_ADHOC_VARIANCE_CODES = "variance.adhoc";
    public static final String SMARTJOBS_DELIVERY_VARIANCE_CODES = "variance.delivery";

    /**
     * Key for the list of workflow ids.
     */
    public static final String SMARTJOBS_WORKFLOW_IDS = "workflow.ids";

    /**
     * The values carry a "WORKFLOW_PARAMS_" prefix even though the constants are named
     * SESSION_PARAMS.
     */
    public static final String SESSION_PARAMS_KEY_SELECTED_RUNSHEET_ID = "WORKFLOW_PARAMS_SELECTED_RUNSHEET_ID";
    public static final String SESSION_PARAMS_KEY_SELECTED_VEHICLE_ID = "WORKFLOW_PARAMS_SELECTED_VEHICLE_ID";
    public static final String SESSION_PARAMS_KEY_SELECTED_WORKFLOW_ID = "WORKFLOW_PARAMS_SELECTED_WORKFLOW_ID";
    public static final String SESSION_PARAMS_KEY_SELECTED_JOB_ID = "WORKFLOW_PARAMS_SELECTED_JOB_ID";
    public static final String SESSION_PARAMS_KEY_SELECTED_BRANCH_ID = "WORKFLOW_PARAMS_SELECTED_BRANCH_ID";

    /**
     * Session key for a change list, with the same prefix as the selection keys.
     */
    public static final String SESSION_PARAMS_KEY_CHANGE_LIST = "WORKFLOW_PARAMS_CHANGE_LIST";



    /**
     * Intent extra names. Sender and receiving screen must use the same constant for a value to
     * arrive.
     */
    public static final String INTENT_EXTRA_SELECTED_JOB_INDEX = "SELECTED_JOB_INDEX";
    public static final String INTENT_EXTRA_RUNSHEET_MODEL_ID = "RUNSHEET_MODEL_ID";
    public static final String INTENT_EXTRA_JOBITEM_CHANGE_LIST="JOBITEM_CHANGE_LIST";
    public static final String INTENT_EXTRA_SPECIAL_NOTES_OH = "SPECIAL_NOTES_OH";
    public static final String INTENT_EXTRA_SPECIAL_NOTES = "SPECIAL_NOTES";
    public static final String INTENT_EXTRA_COD_AMOUNT = "COD_AMOUNT";
    public static final String INTENT_EXTRA_ACTIVITY_MODE = "ACTIVITY_MODE";
    public static final String INTENT_EXTRA_SELECTED_ORDER = "SELECTED_ORDER";
    public static final String INTENT_EXTRA_JOB_SIGNATURE_NAME = "JOB_SIG_NAME";
    public static final String INTENT_EXTRA_JOB_ATTACHMENTS_NUMBER = "ATTACHMENTS_NUMBER";
    /**
     * Activity mode values are all distinct strings. A new mode needs a value not already used, or
     * two modes could not be told apart.
     */
    public static final String ACTIVITY_MODE_VIEW_RUN_FIRST_TIME = "VIEWRUN_FIRST_TIME";
    public static final String ACTIVITY_MODE_VIEW_RUN_ALL = "VIEWRUN_ALL";
    public static final String ACTIVITY_MODE_VIEW_READONLY_NOTES = "VIEW_READONLY_NOTES";
    public static final String ACTIVITY_MODE_VIEW_RUN_IN_PROGRESS = "VIEWRUN_INPROGRESS";
    public static final String ACTIVITY_MODE_VIEW_RUN_READ_ONLY = "VIEWRUN_READONLY";


    public static final String ACTIVITY_MODE_VIEW_ITEMS_PICKUP = "VIEWITEMS_PICKUP";
    public static final String ACTIVITY_MODE_VIEW_ITEMS_DELIVERY = "VIEWITEMS_DELIVERY";
    public static final String ACTIVITY_MODE_VIEW_ITEMS_ALL = "VIEWITEMS_ALL";
    public static final String ACTIVITY_MODE_VIEW_ADD_NOTES = "VIEW_ADD_NOTES";
    public static final String ACTIVITY_MODE_VIEW_ADD_NOTES_JOB = "VIEW_ADD_NOTES_JOB";
    public static final String ACTIVITY_MODE_ADD_NOTES_RUNSHEET = "ADD_NOTES_RUNSHEET";
    /**
     * The three non-delivery modes share a "NON_DELIVERY_" prefix and differ only in the suffix.
     */
    public static final String ACTIVITY_MODE_NON_DELIVERY_UNLOADED = "NON_DELIVERY_UNLOADED";
    public static final String ACTIVITY_MODE_NON_DELIVERY_LOADED = "NON_DELIVERY_LOADED";
    public static final String ACTIVITY_MODE_NON_DELIVERY_JOB_CANCELLED = "NON_DELIVERY_JOB_CANCELLED";

    /**
     * Extra names for ignoring notes, job info and a cancelled job id.
     */
    public static final String INTENT_EXTRA_JOB_IGNORE_NOTES = "JOB_IGNORE_NOTES";

    public static final String INTENT_EXTRA_JOB_INFO = "JOB_INFO";

    public static final String INTENT_EXTRA_CANCELLED_JOB_ID = "CANCELLED_JOB_ID";

    /**
     * File name prefixes for proof-of-delivery photos, bin photos and signatures.
     */
    public static final String PHOTO_FILE_PREFIX = "PODPhoto";
    public static final String BINS_PHOTO_FILE_PREFIX = "BinsPhoto";
    public static final String SIGNATURE_FILE_PREFIX = "PODSignature";

    /**
     * Extra name that carries a comms event's content.
     */
    public static final String EXTRA_COMMS_EVENT_CONTENT = "CommsEventContent";

    /**
     * Dotted configuration keys for signature rules.
     */
    public static final String SMARTJOBS_SIGN_REQUIRED = "sign.required";
    public static final String SMARTJOBS_SIGN_ALLOW_DRIVER_SIGNATURE = "sign.allow.driver.signature";

    /**
     * Photo count limits are two separate keys, so min and max are read independently.
     */
    public static final String SMARTJOBS_POD_PHOTO_MIN = "pod.photo.min";
    public static final String SMARTJOBS_POD_PHOTO_MAX = "pod.photo.max";

    /**
     * Configuration key for the trailer number maximum.
     */
    public static final String SMARTJOBS_TRAILER_NUMBER_MAX = "trailer.number.max";
}
