/*
 * Central table of constants shared by the workflow screens. It holds the action strings that
 * route intents, the string keys under which extras and configuration flags are stored and read,
 * and the integer result codes a screen hands back to say which button or outcome ended it. Sender
 * and receiver agree only through these values, so both sides must use the constant rather than a
 * retyped literal. Every field of an interface is implicitly public static final, and each one
 * here is a compile-time constant copied into the classes that read it, so changing a value means
 * recompiling those classes. Several names share a value, and those pairs are noted where they
 * appear.
 */
package com.galritro.apac.smartjobs.workflow;

/**
 * Has no methods, so implementing it only brings these names into scope without qualification; all
 * values are fixed at compile time and there is no state to initialise or order calls around.
 */
public interface WorkflowConstants {
	/**
	 * INTENT_WORKFLOW and INTENT_WORKFLOW_RECEIVE are ACTION plus a suffix: ACTION + ".PROCESS"
	 * gives INTENT_WORKFLOW, and ACTION + ".RECEIVE" gives the next one.
	 */
	String INTENT_WORKFLOW = "com.galritro.apac.smartjobs.workflow.action.PROCESS";
	String INTENT_WORKFLOW_RECEIVE = "com.galritro.apac.smartjobs.workflow.action.RECEIVE";
	/**
	 * Shares the ACTION prefix but adds the lower-case ".dialog.finish", so a filter matching only
	 * the upper-case PROCESS and RECEIVE suffixes does not receive it.
	 */
	String INTENT_DIALOG_FINISH = "com.galritro.apac.smartjobs.workflow.action.dialog.finish";
	
	/**
	 * Common prefix of the three action strings above, and itself begins with the value of
	 * SMARTJOBS_PACKAGE.
	 */
	String ACTION = "com.galritro.apac.smartjobs.workflow.action";
	
	// directive to come back to the view jobs activity
	String BACK_TO = "back.to";
	
	/**
	 * Key whose value is one of the MODE_* strings below; receivers compare the stored string with
	 * equals, so an unknown or missing value matches none of them.
	 */
	String MODE = "mode";
	// default mode
	String MODE_STANDARD = "mode_standard";
	// mode viewing run, but in progress running the run
	String MODE_READONLY = "mode_readonly";
	// mode for doing the run, but cancelling the runsheet
	String MODE_CANCEL_RUNSHEET = "mode_cancel_runsheet";
	// mode for doing the run, but changing the current job to another job
	String MODE_CHANGE_JOB = "mode_change_job";
	/**
	 * Another value for the MODE key, written under MODE the same way as the modes around it.
	 */
	String MODE_EDITABLE = "mode_editable";
	// mode to display runsheet remarks
	String MODE_RUNSHEET_NOTES = "mode_runsheet_notes";
	
	/**
	 * Keys for a progress message and a timeout passed between workflow and screen; the type of
	 * the stored value is decided by whoever puts it.
	 */
	String PROGRESS_MSG = "progress.msg";
	String TIMEOUT = "timeout";
	/**
	 * Upper-case keys here and elsewhere hold their own constant name as text, for example
	 * VIEW_JOB_BUTTONS holds "VIEW_JOB_BUTTONS"; dotted lower-case keys do not follow that
	 * pattern, so a key's text cannot be derived from its name.
	 */
	String VIEW_JOB_BUTTONS = "VIEW_JOB_BUTTONS";
	String VIEW_JOB_MAX_BUTTONS_PER_ROW = "VIEW_JOB_MAX_BUTTONS_PER_ROW";
	String VARIANCE_CODES_KEY = "variance.codes.key"; 
	String CODES_KEY = "codes.key";
	String CANCELLATION_CODES_KEY = "cancellation.codes.key";
	
	// labels
	String NEW_JOB_TEXT = "new.job.text";
	// constants for view all screen
	String MODE_DETAILED = "mode_detailed";
	/**
	 * Values describing how the run view is opened; each is compared as an exact string.
	 */
	String EXTRA_VIEW_RUN_MODE_VIEWALL = "mode_viewall";
	String EXTRA_VIEW_RUN_MODE_INPROGRESS = "mode_inprogress";
	/**
	 * Holds "mode_readonly", the same text as MODE_READONLY, so a receiver comparing with equals
	 * cannot tell which of the two constants the sender used.
	 */
	String EXTRA_VIEW_RUN_MODE_READONLY = "mode_readonly";
	String EXTRA_VIEW_RUN_MODE_PREPARE = "mode_prepare";
	/**
	 * Its value is spelled "mode_finishrn", so only a comparison against this constant, not a
	 * retyped "mode_finishrun", will match.
	 */
	String EXTRA_VIEW_RUN_MODE_FINISH_RUN = "mode_finishrn";
	String EXTRA_VIEW_RUN_MODE_START_RUN = "mode_startrun";
	String EXTRA_VIEW_RUN_MODE_SUMMARY = "mode_summary";
	String EXTRA_VIEW_RUN_MODE_DETAILED_SUMMARY = "mode_detailed_summary";
	/**
	 * Flags for the run view; "hide_startrun" uses an underscore while the others use dots, so
	 * each must be read with its own constant.
	 */
	String EXTRA_VIEW_RUN_HIDE_START = "hide_startrun";
	String EXTRA_VIEW_RUN_HIDE_SUMMARY = "hide.summary";
	String EXTRA_VIEW_RUN_SHOW_ADHOC = "show.adhoc";
	String EXTRA_VIEW_JOBS_SHOW_BOTH_CUST_AND_ORDER = "view.jobs.show.both.cust.and.order";
	
	/**
	 * Configuration flag keys, each holding its own name as text.
	 */
	String SHOW_CANCELED_JOBS_IN_VIEW_ALL = "SHOW_CANCELED_JOBS_IN_VIEW_ALL";
	String SHOW_FUTURE_JOB_ALERT = "SHOW_FUTURE_JOB_ALERT";
	String SHOW_TIME_LABEL = "SHOW_TIME_LABEL";
	String SHOW_SUMMARY_BTN = "SHOW_SUMMARY_BTN";
	String SHOW_RED_SUMMARY_BTN = "SHOW_RED_SUMMARY_BTN";
	
	String VIEW_BACK_BTN_TEXT = "VIEW_BACK_BTN_TEXT";

	// List of job items
	String JOB_ITEMS = "job.items";
	/**
	 * Identifier keys; several come in pairs, an internal id and an external id (BRANCH_ID and
	 * BRANCH_EXT_ID, USER_ID and USER_EXT_ID), and the receiver must read the one the sender
	 * filled.
	 */
	String SPEAK_MSG = "speak.msg";
	String RUNSHEET_ID = "runsheet.id";
	String JOB_ID = "job.id";
	String JOBITEM_ID = "jobitem.id";
	String ITEM_ID = "item.id";
	/**
	 * Bare "id", shorter than the dotted id keys around it, so it is easy to collide with any
	 * other key also named "id" in the same bundle.
	 */
	String EXTRA_ID = "id";
	String EXTERNAL_ID = "external.id";
	String BRANCH_ID = "branch.id";
	String BRANCH_EXT_ID = "branch.ext.id";
	String USER_ID = "user.id";
	String USER_EXT_ID = "user.ext.id";
	/**
	 * The key text is "uom", not "unit".
	 */
	String UNIT = "uom";
	/**
	 * Keys read together when updating a job: the status to set and whether the job's items should
	 * also be updated.
	 */
	String INTENDED_STATUS_FOR_UPDATE = "intended.status.for.update";
	String SHOULD_UPDATE_JOB_ITEMS = "should.update.job.items";
	
	// config flags
	String GO_TO_SUMMARY_IF_ALL_JOBS_FINISHED = "GO_TO_SUMMARY_IF_ALL_JOBS_FINISHED";
	/**
	 * Lower-case dotted key placed among upper-case config flags, so it does not hold its own name
	 * as text.
	 */
	String COMPANY_WORKFLOW_VERSION = "company.workflow.version";
	String VIEW_ITEMS_BTN_TEXT = "VIEW_ITEMS_BTN_TEXT";
	String VIEW_ITEMS_BTN_ALIGN_LEFT = "VIEW_ITEMS_BTN_ALIGN_LEFT";
	String VIEW_ALL_BTN_ALIGN_LEFT = "VIEW_ALL_BTN_ALIGN_LEFT";
	/**
	 * Keys naming which quantity field to use for loaded, unloaded and original quantities.
	 */
	String LOADED_QTY_FIELD = "LOADED_QTY_FIELD";
	String UNLOADED_QTY_FIELD = "UNLOADED_QTY_FIELD";
	String ORIGINAL_QTY_FIELD = "ORIGINAL_QTY_FIELD";
	String DISPLAY_TEMPLATE = "DISPLAY_TEMPLATE";
	String DISPLAY_TEMPLATE_POPUP_JOB = "DISPLAY_TEMPLATE_POPUP_JOB";
	String ALLOW_QTY_TO_GO_OVER_LOADED_QTY = "ALLOW_QTY_TO_GO_OVER_LOADED_QTY";

	/**
	 * Keys configuring vehicle confirmation; VEHICLE_REG further down carries the chosen
	 * registration.
	 */
	String CONFIRM_VEHICLE_MODE = "CONFIRM_VEHICLE_MODE";
	String CONFIRM_VEHICLE_LOAD_NUMBER = "CONFIRM_VEHICLE_LOAD_NUMBER";
	String CONFIRM_VEHICLE_LOOKUP_DIRECTION = "CONFIRM_VEHICLE_LOOKUP_DIRECTION";
	String CONFIRM_VEHICLE_USE_VEHICLE_NAME_AS_REGO = "CONFIRM_VEHICLE_USE_VEHICLE_NAME_AS_REGO";
	String CONFIRM_VEHICLE_USE_SMARTJOBS_REGO = "CONFIRM_VEHICLE_USE_SMARTJOBS_REGO";
	String CONFIRM_VEHICLE_AUTOCOMPLETE = "CONFIRM_VEHICLE_AUTOCOMPLETE";
	String SELECTED_REASON = "selected.reason";
	
	String SMARTJOBS = "SMARTJOBS";
	/**
	 * Same text as the leading part of ACTION, making it the common prefix of every action string
	 * above.
	 */
	String SMARTJOBS_PACKAGE = "com.galritro.apac.smartjobs";
	
	/**
	 * EXIT is 0 and the error codes run from 1 upward, so any non-zero value here means the
	 * workflow did not exit normally.
	 */
	int EXIT = 0;
	int ERROR_CODE_NO_WORKFLOW = 1;
	int ERROR_CODE_WORKFLOW_LOAD_FAIL = 2;
	int ERROR_CODE_ENGINE_FAIL = 3;
	int ERROR_CODE_ENGINE_TIMEOUT = 4;
	int ERROR_CODE_ENGINE_ON_RESUME_FAIL = 5;
	/**
	 * Holds 6, as does the next constant, so the two cannot both be case labels in one switch and
	 * a received 6 does not say which handler failed.
	 */
	int ERROR_CODE_ENGINE_ON_RECEIVE_FAIL = 6;
	int ERROR_CODE_ENGINE_ON_ACTIVITY_RESULT_FAIL = 6;
	
	// result code for closing the HomeActivity
	int GENERIC_RESULT_EXIT = 2091;
	
	int GENERIC_RESULT_FINISH = 2000;
	
	// types of dialogs to show
	String DIALOG_TYPE_CONFIRM = "confirm";
	String DIALOG_TYPE_INFO = "info";
	String DIALOG_TYPE_CHOICE = "choice";
	String DIALOG_TYPE_MULTIPLE_CHOICE = "multiple.choice";
	String DIALOG_TYPE_PROGRESS = "progress";
	
	String DIALOG_UI_POPUP = "popup";
	
	String MESSAGE = "message";
	String TITLE = "title";
	String TYPE = "type";
	String DESCRIPTION = "description";
	String HEADER = "header";
	String DEVICE_TYPE = "device.type";
	/**
	 * Keys for button captions and styles; BUTTON_PREVIOUS holds "button.back", so the key text
	 * does not match the constant name.
	 */
	String ACTION_TEXTS = "action.texts";
	String BUTTON_OK = "button.ok";
	String BUTTON_CANCEL = "button.cancel";
	String BUTTON_PREVIOUS = "button.back"; 
	String BUTTON_NEXT = "button.next";
	String BUTTON_SELECTED = "button.selected";
	String BUTTON_STYLE_BLUE = "button.style.blue";
	String BUTTON_STYLE_YELLOW = "button.style.yellow";
	String BUTTON_STYLE_RED = "button.style.red";
	String BUTTON_STYLE_GREEN = "button.style.green";
	/**
	 * Plain alignment words "left", "middle" and "right", matched exactly, case included.
	 */
	String BUTTON_ALIGN_LEFT = "left";
	String BUTTON_ALIGN_MIDDLE = "middle";
	String BUTTON_ALIGN_RIGHT = "right";
	
	/**
	 * Codes returned from the delay screen.
	 */
	int DELAY_RESULT_ACCEPT = 2097;
	int DELAY_RESULT_BACK = 2098;
	
	String IGNORE_ITEMS_OF_TYPE = "IGNORE_ITEMS_OF_TYPE";
	String USE_SEQ_FOR_JOBS_ORDER = "USE_SEQ_FOR_JOBS_ORDER";
	String SHOW_OUT_OF_ORDER_JOB_WARNING = "SHOW_OUT_OF_ORDER_JOB_WARNING";
	String OUT_OF_ORDER_JOB_ALLOWED = "OUT_OF_ORDER_JOB_ALLOWED";
	/**
	 * The key text is "OUT_OF_ORDER_JOB" without the "_ID" of the constant name, and
	 * NEXT_ORDER_JOB_ID likewise holds "NEXT_ORDER_JOB".
	 */
	String OUT_OF_ORDER_JOB_ID = "OUT_OF_ORDER_JOB";
	String NEXT_ORDER_JOB_ID = "NEXT_ORDER_JOB";
	
	/* DialogActivity */
	// dialog types 
	String EXTRA_DIALOG_TYPE = "dialog_type";
	String EXTRA_DIALOG_INPUT_HINTS = "dialog_input_hints";
	String DIALOG_INPUT_RESULT_CODE = "input.result.code";
	String DIALOG_INPUT_RESULT_DESCRIPTION = "input.description";
	String DIALOG_INPUT_RESULT_COMMENTS = "input.comments";
	String DIALOG_INPUT_RESULTS = "input.results";
	String EXTRA_TIME_DURATION_IN_SEC = "EXTRA_TIME_DURATION_IN_SEC";
	String EXTRA_DIALOG_TIMEOUT = "dialog_timeout";
	String EXTRA_DIALOG_MESSAGE = "dialog_message";
	String EXTRA_DIALOG_TITLE = "dialog_title";
	String EXTRA_DIALOG_OKBTN = "dialog_okBtn";
	String EXTRA_DIALOG_CANCELBTN = "dialog_cancelBtn";
	
	/**
	 * Fixed dialog outcomes numbered 2001 to 2004 in a row.
	 */
	int DIALOG_RESULT_OK = 2001;
	int DIALOG_RESULT_CANCEL = 2002;
	int DIALOG_RESULT_TIMEOUT = 2003;
	int DIALOG_RESULT_FINISH = 2004;
	/**
	 * Worked example: choosing the action at index 3 returns 10003, and subtracting this value
	 * gives back 3; every other int here is below 10000, so a code of 10000 or more can only be an
	 * action choice.
	 */
	int DIALOG_RESULT_ACTIONS = 10000; // add this value to actual action which was selected
	
	/**
	 * Codes returned from the time-duration screen, read together with EXTRA_TIME_DURATION_IN_SEC.
	 */
	int TIME_DURATION_RESULT_OK = 2094;
	int TIME_DURATION_RESULT_BACK = 2095;
	
	/* ConfirmVehicleActivity */
	String VEHICLE_REG = "vehicle.reg";
	
	/**
	 * Request code for a download, with the pair of broadcast names marking when a sync starts and
	 * ends.
	 */
	int DOWNLOAD_REQUEST = 2108;
	String BROADCAST_START_SYNC = "start.update";
	String BROADCAST_END_SYNC = "end.update";
	
	/**
	 * CONFIRM_VEHICLE_RESULT_BACK holds 2074, the same as VIEW_RUN_RESULT_HOLD_RUNSHEET, so a
	 * handler receiving results from both screens must first know which screen replied.
	 */
	int CONFIRM_VEHICLE_RESULT_CONTINUE = 2006;
	int CONFIRM_VEHICLE_RESULT_SUMMARY = 2005;
	int CONFIRM_VEHICLE_RESULT_BACK = 2074;
	int CONFIRM_VEHICLE_RESULT_LOGOUT = 2109;
	
	int CONFIRM_USER_LOGIN = 2039;
	
	int SELECT_BRANCH_RESULT_CONTINUE = 2041;
	int SELECT_BRANCH_RESULT_BACK = 2042;
	
	/* ViewRunActivity */
	String JOB_TEXT = "JOB_TEXT";
	String RUNSHEET_TEXT = "RUNSHEET_TEXT";
	String NO_JOBS_MSG = "NO_JOBS_MSG";
	String SHOW_DEPOT_JOB = "SHOW_DEPOT_JOB";
	String SHOW_BACK_RUN_BTN = "SHOW_BACK_RUN_BTN";
	String SHOW_SYNC_BTN = "SHOW_SYNC_BTN";
	String ADHOC_BTN_TEXT = "ADHOC_BTN_TEXT";
	String FINISH_RUN_BTN_TEXT = "FINISH_RUN_BTN_TEXT";
	String SUMMARY_BTN_TEXT = "SUMMARY_BTN_TEXT";
	String BTN_TEXT_SIZE = "BTN_TEXT_SIZE";
	
	/**
	 * VIEW_RUN_RESULT_START_RUN holds 2009, equal to SELECT_RUNSHEET_RESULT_VIEW, and
	 * VIEW_RUN_RESULT_ADHOC holds 2060, equal to HOME_RESULT_REFRESH.
	 */
	int VIEW_RUN_RESULT_SUMMARY = 2008;
	int VIEW_RUN_RESULT_START_RUN = 2009;
	int VIEW_RUN_RESULT_BACK = 2010;
	int VIEW_RUN_RESULT_NEXT_JOB = 2011;
	int VIEW_RUN_RESULT_VIEW_ALL = 2012;
	int VIEW_RUN_RESULT_RETURN = 2038;
	int VIEW_RUN_RESULT_CONTINUE = 2040;
	int VIEW_RUN_RESULT_BACK_TO_RUNSHEET_SELECTION = 2045;
	int VIEW_RUN_RESULT_BACK_TO_RUNSHEET_INPROGRESS = 2046;
	int VIEW_RUN_RESULT_ADHOC = 2060;
	int VIEW_RUN_RESULT_FEEDBACK = 2063;
	int VIEW_RUN_RESULT_FINISH = 2064;
	int VIEW_RUN_RESULT_CLOSE_JOB = 2067;
	int VIEW_RUN_RESULT_VIEW_ITEMS = 2068;
	int VIEW_RUN_RESULT_HOME = 2072;
	/**
	 * Holds 2073, equal to NON_DELIVERY_RESULT_VARIANCE; the next constant holds 2074, equal to
	 * CONFIRM_VEHICLE_RESULT_BACK.
	 */
	int VIEW_RUN_RESULT_CANCEL_RUNSHEET = 2073;
	int VIEW_RUN_RESULT_HOLD_RUNSHEET = 2074;
	int VIEW_RUN_RESULT_VIEW_ALL_ITEMS = 2075;
	int VIEW_RUN_RESULT_SYNC = 2090;
	
	int VIEW_ALL_JOBS_RESULT_BACK = 2043;
	
	/* ViewJobsActivity */
	int VIEW_JOBS_RESULT_BACK = 2016;
	int VIEW_JOBS_RESULT_SUMMARY = 2017;
	int VIEW_JOBS_RESULT_NOTES = 2018;
	int VIEW_JOBS_RESULT_START = 2019;
	int VIEW_JOBS_RESULT_HOLD = 2020;
	int VIEW_JOBS_RESULT_DEMURRAGE = 2021;
	int VIEW_JOBS_RESULT_HEATING = 2022;
	int VIEW_JOBS_RESULT_FINISH = 2023;
	int VIEW_JOBS_RESULT_CONTINUE = 2024;
	int VIEW_JOBS_RESULT_TEMPERATURE = 2025;
	int VIEW_JOBS_RESULT_QUANTITY = 2026;
	int VIEW_JOBS_RESULT_POD_SIGN = 2047;
	int VIEW_JOBS_RESULT_POD_PHOTO = 2050;
	int VIEW_JOBS_RESULT_CANCEL = 2058;
	int VIEW_JOBS_RESULT_SELECT = 2070;
	int VIEW_JOBS_RESULT_HOME = 2071;
	int VIEW_JOBS_RESULT_DEPART = 2086;
	int VIEW_JOBS_RESULT_REJECT_RUNSHEET = 2089;
	int VIEW_JOBS_RESULT_ARRIVE = 2092;
	int VIEW_JOBS_RESULT_POD = 2093;
	int VIEW_JOBS_RESULT_NOTIFY_DELAY = 2096;
	int VIEW_JOBS_RESULT_CHANGE_JOB = 2100;
	int VIEW_JOBS_RESULT_SKIP = 2101;
	int VIEW_JOBS_RESULT_NAVIGATE_TO = 2102;
	int VIEW_JOBS_RESULT_FEEDBACK = 2103;
	/**
	 * Holds 2104, as does the next constant, so a switch over job-screen results cannot use both
	 * as case labels.
	 */
	int VIEW_JOBS_RESULT_PACK_WONT_SCAN = 2104;
	int VIEW_JOB_RESULT_CODE_AUTO_ARRIVE = 2104;
	
	/* HomeActivity */
	int HOME_RESULT_CLOSE = 2013;
	int HOME_RESULT_FINISH_RUN = 2014;
	int HOME_RESULT_RETURN = 2015;
	int HOME_RESULT_REFRESH = 2060;
	int HOME_RESULT_ADHOC = 2080;
	int HOME_RESULT_HOLD = 2103;
	
	/**
	 * Extras configuring the home screen's buttons, title and what it shows.
	 */
	String EXTRA_HOME_REVERSE_RIGHT_BUTTONS = "home.reverse.right.buttons";
	String EXTRA_HOME_FINISH_BTN_TEXT = "finish.btn.txt";
	String EXTRA_HOME_RETURN_BTN_TEXT = "return.btn.txt";
	String EXTRA_HOME_TITLE = "home.title";
	String EXTRA_HOME_SHOW_LOGOUT = "show.logout";
	String EXTRA_HOME_INFO = "home.info";
	String EXTRA_HOME_SHOW_FINISH_RUN = "show.finish.run";
	String EXTRA_HOME_SHOW_HOLD_RUN = "show.hold.run";
	String EXTRA_HOME_SHOW_FINISH_RUN_EVEN_IF_JOBS_NOT_FINISHED = "show.forced.finish.run";
	String EXTRA_HOME_IS_TRADELINK_OR_MICONZ = "home.is.tradelink.or.miconz";
	String EXTRA_HOME_HIDE_USER_INFO = "home.hide.user.info";
	
	/**
	 * Odometer reading keys, one general and one for the start of a run.
	 */
	String EXTRA_ODOMETER = "odometer";
	String EXTRA_ODOMETER_START_RUN = "odometer_start_run";

	/** Consignment Notes **/
	String EXTRA_NOTES_SHOW_ACK = "extra.notes.ack";
	
	/**
	 * Codes returned from the consignment notes screen, numbered 2027 to 2030 in a row.
	 */
	int NOTES_RESULT_BACK = 2027;
	int NOTES_RESULT_ACK = 2028;
	int NOTES_RESULT_CANCEL = 2029;
	int NOTES_RESULT_ADD = 2030;
	
	String EXTRA_IS_MOVE_ITEM_TO_BOTTOM_SUPPORTED = "is_move_item_to_bottom_supported";
	String EXTRA_IS_SCAN_SUPPORTED = "is_scan_supported";
	String EXTRA_USE_BLANK_UNCHECKED_ICON = "use.blank.unchecked.icon";
	String EXTRA_USE_EXTERNAL_REF = "use.external.reference";
	String EXTRA_ADHOC_HIDE_TASK_TYPE_SPINNER = "adhoc.hide.task.type";
	String EXTRA_ADHOC_REASON_SPINNER_TITLE = "adhoc.reason.spinner.title";
	String EXTRA_ADHOC_DESC = "adhoc_desc";
	String EXTRA_ADHOC_JOB_EXTERNAL_ID = "adhoc.job.external.id";
	/**
	 * Key for the elapsed-time threshold of a job; the unit of the stored number is set by whoever
	 * puts it.
	 */
	String EXTRA_JOB_ELAPSED_TIME_THRESHOLD = "job.elapsed.threshold";
	String EXTRA_JOB_DATA = "EXTRA_JOB_DATA";
	String EXTRA_JOB_DATA_TITLE = "EXTRA_JOB_DATA_TITLE";
	String EXTRA_JOB_FIRST_PICKUP = "first.pickup";
	String EXTRA_JOB_ATTRIB_KEYS = "job.attrib.keys";
	String EXTRA_JOB_ATTRIB_VALUES = "job.attrib.values";
	String EXTRA_IS_ARRIVED = "is.arrived";
	String EXTRA_DOCKET_ITEM = "docket.number";
	/**
	 * Generic data slots whose meaning is agreed between the particular sender and receiver.
	 */
	String EXTRA_DATA_1 = "EXTRA_DATA_1";
	String EXTRA_DATA_2 = "EXTRA_DATA_2";
	String EXTRA_LAST_ACTION_TIME = "last.action.time";
	String EXTRA_LAST_ACTION_LOCATION = "last.action.location";

	/**
	 * Checklist outcomes in the 1000 range, apart from the 2000-range screen codes.
	 */
	int RESULT_CODE_CHECKLIST_PASS = 1001;
	int RESULT_CODE_CHECKLIST_FAIL = 1002;
	
	String PALLET_HEADER = "PALLET_HEADER";
	String PALLET_TYPES = "PALLET_TYPES";
	String EXTRA_PALLET_DATA = "PALLET_DATA";

	/* ADHOC */
	String EXTRA_ADHOC_TYPES = "adhoc_types";
	String EXTRA_ADHOC_TIMER_START = "adhoc_timer_start";
	String EXTRA_ADHOC_TIMER_END = "adhoc_timer_end";
	String EXTRA_ADHOC_STANDALONE = "adhoc_standalone";
	String EXTRA_ADHOC_RESUME_TIMER_TYPE = "adhoc_resume_type";
	String EXTRA_ADHOC_ITEMS = "adhoc.items";
	String EXTRA_ADHOC_ATTRIB_KEYS = "adhoc.attrib.keys";
	String EXTRA_ADHOC_ATTRIB_VALUES = "adhoc.attrib.values";
	String EXTRA_ADHOC_START = "adhoc.start";
	String EXTRA_ADHOC_END = "adhoc.end";
	String EXTRA_ADHOC_CUSTOMER = "adhoc.customer";
	String EXTRA_ADHOC_CONTACT_NAME = "adhoc.contact.name";
	String EXTRA_ADHOC_ORDER_NUMBER = "adhoc.order.no";
	String EXTRA_ADHOC_COMMENTS_MANDATORY = "adhoc.notes.mandatory";
	String EXTRA_ADHOC_REASON_REQUIRED = "adhoc.reason.required";
	String EXTRA_ADHOC_REASON_CODE = "adhoc.reason.code";
	String EXTRA_ADHOC_REASON_COMMENT = "adhoc.reason.comment";
	String EXTRA_ADHOC_SKIP_WARNINGS =  "adhoc.skip.warnings";
	String EXTRA_ADHOC_ALLOW_EMPTY_VALUES = "adhoc_allow_empty_values";
	String EXTRA_ADHOC_JOB_PARENT_ID = "adhoc.job.parent.id";
	String EXTRA_ADHOC_JOB_ATTRIB_ID = "adhoc.job.attrib.id";
	/**
	 * Outcomes of the ad hoc screen.
	 */
	int ADHOC_RESULT_ACCEPT = 2061;
	int ADHOC_RESULT_BACK = 2062;

	/* GenericInputActivity */
	String EXTRA_DIALOG_INPUT_MODE_REASON_DIALOG = "dialog_input_mode_reason_dialog";

	/* USER */
	String EXTRA_USER_SELECTION_MODE_AUTOCOMPLETE = "mode_user_autocomplete";

	/* COMMS EVENT */
	String EXTRA_COMMS_EVENT_ROUTE = "comms.event.route";
	String EXTRA_COMMS_EVENT_CONTENT = "comms.event.content";
	String EXTRA_USER_SELECTION_USE_BRANCH_ID = "use.branch.id";
	String EXTRA_USER_SELECTION_USE_EXT_ID = "use.ext.id";
	String EXTRA_USER_SELECTION_MSG = "user.selection.msg";

	/* HOME */
	String LINE_HAUL_VALUE = "LineHaul";

	/* RUNSHEET SELECTION */
	String RUNSHEET_SELECTION_MODE_AUTO_SELECT_FIRST_RUNSHEET = "RUNSHEET_SELECTION_MODE_AUTO_SELECT_FIRST_RUNSHEET";
	String RUNSHEET_SELECTION_MODE_ONLY_TOP_RUNSHEET_AVAILABLE = "RUNSHEET_SELECTION_MODE_ONLY_TOP_RUNSHEET_AVAILABLE";
	String RUNSHEET_SELECTION_MODE_SHOW_FROM_DB = "RUNSHEET_SELECTION_MODE_SHOW_FROM_DB";
	String RUNSHEET_SELECTION_SHOW_CURRENT_DRIVER = "RUNSHEET_SELECTION_SHOW_CURRENT_DRIVER";
	String RUNSHEET_SELECTION_SHOW_LOGOUT_BTN = "RUNSHEET_SELECTION_SHOW_LOGOUT_BTN";
	String RUNSHEET_SELECTION_SHOW_REFRESH = "RUNSHEET_SELECTION_SHOW_REFRESH";
	String RUNSHEET_SELECTION_SHOW_DELIVERY_DETAIL = "RUNSHEET_SELECTION_SHOW_DELIVERY_DETAIL";
	String RUNSHEET_SELECTION_SUM_BTN_TEXT = "RUNSHEET_SELECTION_SUM_BTN_TEXT";
	String RUNSHEET_SELECTION_USE_CUSTOM_TITLE_BAR = "RUNSHEET_SELECTION_USE_CUSTOM_TITLE_BAR";
	String RUNSHEET_SELECTION_HIDE_VIEW_RUN = "RUNSHEET_SELECTION_HIDE_VIEW_RUN";
	String EXTRA_RUNSHEET_SELECTION_SYNC_OTHER = "sync_other_runsheets";
	String EXTRA_RUNSHEET_SELECTION_MODE_MANUAL = "mode_runsheet_manual_input";
	String RUNSHEET_SELECTION_SHOW_SELECT_OTHER = "RUNSHEET_SELECTION_SHOW_SELECT_OTHER";
	String RUNSHEET_SELECTION_USE_DROPDOWN = "use.drop.down";

	/**
	 * SELECT_RUNSHEET_RESULT_VIEW holds 2009, equal to VIEW_RUN_RESULT_START_RUN, and
	 * SELECT_RUNSHEET_RESULT_BACK holds 3007, outside the 2000 range used by the other screen
	 * codes.
	 */
	int SELECT_RUNSHEET_RESULT_CONTINUE = 2099;
	int SELECT_RUNSHEET_RESULT_OTHER = 2083;
	int SELECT_RUNSHEET_RESULT_OTHER_BACK = 2084;
	int SELECT_RUNSHEET_RESULT_REJECT = 2085;
	int SELECT_RUNSHEET_RESULT_SUMMARY = 2007;
	int SELECT_RUNSHEET_RESULT_VIEW = 2009;
	int SELECT_RUNSHEET_RESULT_BACK = 3007;
	/**
	 * Holds "show.job.numbers", the same text as DISABLE_QUANTITY_INPUT_ON_UNSELECT, so reading
	 * either key returns whatever was stored under the other.
	 */
	String SHOW_JOB_NUMBERS = "show.job.numbers";

	/* no jobs */
	String SHOW_CANCEL_RUN_BTN = "SHOW_CANCEL_RUN_BTN";
	String SHOW_HOLD_RUN_BTN = "SHOW_HOLD_RUN_BTN";

	/* POD PHOTO */
	String EXTRA_PHOTO_TYPE = "EXTRA_PHOTO_TYPE";
	/**
	 * Values for EXTRA_PHOTO_TYPE: "BINS" or "PHOTO".
	 */
	String EXTRA_PHOTO_TYPE_BINS = "BINS";
	String EXTRA_PHOTO_TYPE_POD_PHOTO = "PHOTO";
	/**
	 * Photo count limits; delivery and pickup minimums are separate keys, and the delivery key
	 * text is "pod.photo.min" without a delivery suffix.
	 */
	String EXTRA_POD_PHOTO_MAX = "pod.photo.max";
	String EXTRA_POD_PHOTO_MIN_DELIVERY = "pod.photo.min";
	String EXTRA_POD_PHOTO_MIN_PICKUP = "pod.photo.min.pickup";

	int PHOTO_RESULT_BACK = 2051;
	int PHOTO_RESULT_ACCEPT = 2052;
	int PHOTO_RESULT_NOTES = 2053;

	/**
	 * Keys for attachment photos: names, notes, the current count and index, and the maximum
	 * count.
	 */
	String EXTRA_ATTACHMENT_PHOTO_CHECK_NOTES_SUPPLIED = "attachment.photo.check.notes.supplied";
	String EXTRA_ATTACHMENT_PHOTO_NAMES = "attachment.photo.names";
	String EXTRA_ATTACHMENT_PHOTO_NOTES = "attachment.photo.notes";
	String EXTRA_ATTACHMENT_PHOTO_COUNT = "attachment.photo.current.count";
	String EXTRA_ATTACHMENT_PHOTO_MAX_COUNT = "attachment.photo.max.count";
	String EXTRA_ATTACHMENT_PHOTO_INDEX = "attachment.photo.current.index";
	String EXTRA_ATTACHMENT_PHOTO_BINS_NOTES_DISABLED = "attachment.photo.bins.notes";

	int ATTACHMENT_NOTES_RESULT_ACCEPT = 2054;
	int ATTACHMENT_NOTES_RESULT_CANCEL = 2055;

	String EXTRA_BINS_PHOTO_CAPTURED = "bins.photo.captured";

	/* SIG */
	String EXTRA_SIGN_REQUIRED_PICKUP = "sign.required.pickup";
	String EXTRA_SIGN_REQUIRED_DELIVERY = "sign.required";
	String EXTRA_SIGN_MODE_POST_RUN = "sign.mode.postrun";
	String EXTRA_SIGN_DELETABLE = "sign.deletable";
	String EXTRA_SIGN_ALLOW_DRIVER_SIGNATURE = "sign.allow.driver.signature";
	String EXTRA_SIGN_DRIVER_RATING_ENABLED = "sign.allow.driver.rating";
	String EXTRA_SIGN_DRIVER_RATING_INSTRUCTION = "sign.driver.rating.instruction";
	String EXTRA_SIGN_DRIVER_SCORE_REASON = "sign.driver.score.reason";
	String EXTRA_SIGN_DRIVER_SCORE = "sign.driver.score";
	String EXTRA_SIGN_DRIVER_ALREADY_RATED = "sign.driver.already.rated";
	String EXTRA_SIGN_DRIVER_RATED_MSG = "sign.driver.rating.msg";
	String EXTRA_SIGN_LOW_RATING_REASONS = "sign.low.rating.reasons";
	String EXTRA_SIGN_SHOW_LOW_RATING_DIALOG = "sign.show.low.rating.dialog";
	String EXTRA_SIGN_HIDE_CHEP_INFO = "sign.hide.chep.info";
	String EXTRA_SIGN_CAPTURED_LOCK_ITEMS = "sign.captured.lock.items";

	/**
	 * Signature outcomes; the post-run pair uses 2110 and 2111, separate from the in-run 2048 and
	 * 2049.
	 */
	int SIGNATURE_BACK = 2048;
	int SIGNATURE_ACCEPT = 2049;
	int SIGNATURE_BACK_POST_RUN = 2110;
	int SIGNATURE_ACCEPT_POST_RUN = 2111;

	/* POD PHOTO */
	String EXTRA_POD_PHOTO_MANDATORY_WHEN_DRIVER_SIGNED = "pod.photo.mandatory.when.driver.signed";

	/* DEPOT SCAN */
	String EXTRA_DEPOT_ITEMS_SCANNED = "depot.items.scanned";
	/**
	 * Holds "items.not.scanned" without the "depot." prefix of the previous key.
	 */
	String EXTRA_DEPOT_ITEMS_NOT_SCANNED = "items.not.scanned";
	String EXTRA_SCANNED_ITEMS = "scanned_items";

	/* CHEP */
	String EXTRA_CHEP_PALLETS_PICKED = "chep.pallets.picked";
	String EXTRA_CHEP_PALLETS_UNLOADED = "chep.pallets.unloaded";
	String EXTRA_CHEP_PALLETS_LEFT = "chep.pallets.left";
	String EXTRA_IS_CHEP_PALLET_ONLY = "is.chep.pallet.only";

	/* QUANTITY */
	String EXTRA_QUANTITY = "quantity";
	String EXTRA_QUANTITY_VARIANCE_PERCENTAGE = "quantity.variance.percentage";
	String EXTRA_ITEMS_QTY_CHANGED = "items.qty.changed";
	String EXTRA_ITEMS_QTY_CHANGED_QTY = "items.qty.changed.qty";
	String EXTRA_ITEMS_QTY_CHANGED_REASON = "items.qty.changed.reason";
	String EXTRA_ITEMS_QTY_NOT_CHANGED = "items.qty.not.changed";

	/* RUNSHEET CANCEL */
	String EXTRA_NON_DELIVERED_MODE_RUNSHEET_CANCELLED = "non.delivered.mode.runsheet.cancelled";
	String EXTRA_NON_DELIVERED_JOB_ITEMS = "non.delivered.items";
	String EXTRA_NON_DELIVERED_SHOW_COMMENTS = "non.delivered.show.notes";
	String EXTRA_NON_DELIVERED_BACK_TO_JOB = "non.delivered.back.to.job";
	String EXTRA_NON_DELIVERED_CODES = "non.delivered.codes";
	String EXTRA_NON_DELIVERED_COMMENTS_MANDATORY = "non.delivered.notes.mandatory";
	String EXTRA_NON_DELIVERED_COMMENTS = "non.delivered.notes";
	String EXTRA_NON_DELIVERED_BACK_TO_SIGN = "non.delivered.back.to.sign";
	String EXTRA_NON_DELIVERED_MODE_JOB_CANCELLED = "non.delivered.mode.job.cancelled";
	String EXTRA_NON_DELIVERED_MODE_MULTIPLE_JOBS_CANCELLED = "non.delivered.mode.multiple.jobs.cancelled";
	String EXTRA_NON_DELIVERED_MODE_VARIANCE_PERCENTAGE = "non.delivered.mode.variance.percentage";
	String EXTRA_JOBS_CANCELLED = "jobs.cancelled";
	String EXTRA_JOBS_CANCELLED_REASON = "jobs.cancelled.reason";
	String EXTRA_RUNSHEET_STARTED = "runsheet.started";
	String EXTRA_SHOULD_SHOW_HELD_UI = "should.show.held.ui";
	String SHOW_RESTRAINED_MSG = "show.restrained.msg";

	/**
	 * NON_DELIVERY_RESULT_VARIANCE holds 2073, equal to VIEW_RUN_RESULT_CANCEL_RUNSHEET.
	 */
	int NON_DELIVERY_RESULT_ACCEPT = 2056;
	int NON_DELIVERY_RESULT_BACK = 2057;
	int NON_DELIVERY_RESULT_CANCEL_JOB = 2059;
	int NON_DELIVERY_RESULT_VARIANCE = 2073;
	int NON_DELIVERY_RESULT_REJECT_ACCEPT = 2087;
	int NON_DELIVERY_RESULT_REJECT_BACK = 2088;

	String EXTRA_CURRENT_LOCATION = "current.location";
	/**
	 * Vehicle selection and change configuration keys.
	 */
	String VEHICLE_LOCATION_TO_REQUEST = "VEHICLE_LOCATION_TO_REQUEST";
	String VEHICLE_TYPE_TO_REQUEST = "VEHICLE_TYPE_TO_REQUEST";
	String VEHICLE_SELECTION_HINT = "VEHICLE_SELECTION_HINT";
	String SHOW_VEHICLE_CHANGE_MSG = "SHOW_VEHICLE_CHANGE_MSG";
	String IS_CONFIRM_VEHICLE = "IS_CONFIRM_VEHICLE";
	String NO_SELECTED_VEHICLE_MSG = "NO_SELECTED_VEHICLE_MSG";
	String NO_SELECTED_VEHICLE_ERROR = "NO_SELECTED_VEHICLE_ERROR";
	String VEHICLE_CHANGE_MSG = "VEHICLE_CHANGE_MSG";

    /* ITEM DETAILS DIALOG */
	String TITLE_TEXT = "TITLE_TEXT";
    String DESC_TEXT = "DESC_TEXT";
    String ITEM_DETAILS_MODE = "ITEM_DETAILS_MODE";
    String ITEM_DETAILS_TEMPLATE = "ITEM_DETAILS_TEMPLATE";

	String DATE_FORMAT = "DATE_FORMAT";
	String DECIMAL_PLACES_FOR_QTY = "DECIMAL_PLACES_FOR_QTY";

	/**
	 * The only negative code here, so it cannot equal any of the positive result codes.
	 */
	int CONFIRM_IFACE_USER_LOGIN = -1;

	String HELD_STATUS_TEXT = "HELD_STATUS_TEXT";

	String RUNSHEET_LIST = "runsheet.list";

	int SELECT_PICKUP_RESULT_CONTINUE = 2081;
	int SELECT_PICKUP_RESULT_BACK = 2082;

	int CONFIRM_CHEP_PALLETS_ON_BOARD = 2044;

	String EXTRA_BINS_DATA = "bins.data";

	int BINS_RESULT_COMPLETED = 2106;
	int BINS_RESULT_PHOTO = 2107;

	/**
	 * Item-details modes numbered 1 to 6 in a row; they share numbers with the error codes above,
	 * so read them only under ITEM_DETAILS_MODE.
	 */
	int ITEM_MODE_DETAILS_NOTES_READONLY = 1;
	int ITEM_MODE_DETAILS_NOTES_CHECKBOX_EDITABLE = 2;
	int ITEM_MODE_DETAILS_NOTES_CHECKBOX_QTY_EDITABLE = 3;
	int ITEM_MODE_DETAILS_NOTES_CHECKBOX_PALLETS_EDITABLE = 4;
	int ITEM_MODE_DETAILS_NOTES_CHECKBOX_PALLETS_READONLY = 5;
	int ITEM_MODE_DETAILS_NOTES_TEMPERATURE_AND_QUANTITY = 6;

	int NUMBER_RESULT_CANCEL = 2031;
	int NUMBER_RESULT_DONE = 2032;

	/**
	 * Arrival-time and trailer-selection outcomes, numbered 2112 to 2115.
	 */
	int ARRIVAL_TIME_RESULT_CONTINUE = 2112;
	int ARRIVAL_TIME_RESULT_BACK = 2113;

	int TRAILER_SELECTION_RESULT_CONTINUE = 2114;
	int TRAILER_SELECTION_RESULT_BACK = 2115;

	int HEATING_CIRC_RESULT_BACK = 2033;
	int HEATING_CIRC_RESULT_SUBMIT = 2034;

	/* DEMURRAGE */
	String EXTRA_DEMURRAGE_ATTRIBUTE_KEY = "demurrage.attrib.key";
	String EXTRA_DEMURRAGE_REASON_ONLY_MODE = "reason.only.mode";
	int DEMURRAGE_RESULT_BACK = 2035;
	int DEMURRAGE_RESULT_SUBMIT = 2036;

	/**
	 * ODOMETER_CANCEL is 2079 and ODOMETER_CONTINUE is 2069, so the pair is not numbered in a row.
	 */
	int ODOMETER_CANCEL = 2079;
	int ODOMETER_CONTINUE = 2069;

	int NOTIFICATION_RESULT_ACCEPT = 2037;

	int POST_RUN_RESULT_ACCEPT = 2065;
	int POST_RUN_RESULT_BACK = 2066;

	/* VERIFY LOAD */
	String VERIFY_LOAD_RESTRAINED_MSG = "restrained.msg";
	String VERIFY_LOAD_CHECK_MODE = "check.mode";
	String VERIFY_LOAD_ITEM_CHECKED_BY_DEFAULT = "item_checked_by_default";
	String VERIFY_LOAD_FILTER_JOBS_BY_TYPE = "filter.by.type";
	String VERIFY_LOAD_HIDE_CONTINUE = "hide.continue";
	String VERIFY_LOAD_DISABLE_JOB_CANCEL = "disable.job.cancel";
	int VERIFY_LOAD_RESULT_BACK = 2076;
	int VERIFY_LOAD_CONTINUE = 2077;
	int VERIFY_LOAD_NOTES = 2078;

	/* ACTIVITY RECEIVING */
	String ACTIVITY_CLOSE_RECEIVE_ACTION = "close.activity";
	String EXTRA_ACTIVITY_RECEIVE_FINISH_RESULT_CODE = "result.code";

	/**
	 * Keys of a received event: its action, trigger, data and timestamp; EXTRA_RECEIVE_ACTION
	 * holds one of the action values below.
	 */
	String EXTRA_RECEIVE_ACTION = "receive.action";
	String EXTRA_TRIGGER = "trigger";
	String EXTRA_RECEIVE_DATA = "data";
	String EXTRA_RECEIVE_TIMESTAMP = "timestamp";

	String EXTRA_RECEIVE_ADHOC_TYPE = "adhoc.type";

	/**
	 * Values of EXTRA_RECEIVE_ACTION, matched as exact strings.
	 */
	String EXTRA_RECEIVE_ACTION_INSIDE = "location.inside";
	String EXTRA_RECEIVE_ACTION_OUTSIDE = "location.outside";
	String EXTRA_RECEIVE_ACTION_DISTANCE = "location.distance";
	String EXTRA_RECEIVE_ACTION_OVERSTAY = "overstay";
	String EXTRA_RECEIVE_ACTION_NOTIFY = "notify";
	String EXTRA_RECEIVE_ACTION_ETA_UPDATE = "eta.update";
	String EXTRA_RECEIVE_ACTION_UPDATE_RUN = "update.run";
	String EXTRA_RECEIVE_ACTION_COMMENT_ADDED = "comment.added";
	String EXTRA_RECEIVE_ACTION_REASON_SELECTED = "reason.selected";
	String EXTRA_RECEIVE_ACTION_TIMER_START = "timer.start";
	String EXTRA_RECEIVE_ACTION_TIMER_END = "timer.end";

	/*
	* Declaration of workflow field keys.
	* */
	String SHOW_NOTES_ICON = "SHOW_NOTES_ICON";
	/**
	 * Holds "show.job.numbers", the same text as SHOW_JOB_NUMBERS, so both constants name one key.
	 */
	String DISABLE_QUANTITY_INPUT_ON_UNSELECT = "show.job.numbers";
	String SHOW_CANCEL_BTN = "SHOW_CANCEL_BTN";
	String HIDE_BACK_BTN = "HIDE_BACK_BTN";
	String CHANGE_TEXT_COLOR_WRT_START_DATE = "CHANGE_TEXT_COLOR_WRT_START_DATE";


	/**
	 * Nested enums in an interface are implicitly public and static; valueOf matches these names
	 * exactly, case included, and ordinal follows declaration order from 0 to 5, so inserting a
	 * member shifts the ordinals after it.
	 */
	enum ViewJobQuantityField {
		jobItemOriginalQty,
		jobItemLoadedQty,
		jobItemUnloadedQty,
		jobItemLoadedWeight,
		jobItemUnloadedWeight,
		itemWeight
	}
}
