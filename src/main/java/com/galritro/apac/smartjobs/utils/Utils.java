package com.galritro.apac.smartjobs.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import au.net.welnorix.cbor.model.ArrayItem;
import au.net.welnorix.cbor.model.CborItem;
import au.net.welnorix.cbor.model.DoubleItem;
import au.net.welnorix.cbor.model.MapItem;
import au.net.welnorix.cbor.model.NumberItem;
import au.net.welnorix.cbor.model.SimpleItem;
import au.net.welnorix.cbor.model.StringItem;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galritro.apac.common.camera_legacy.Photo;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.Address;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.Stop;
import com.galritro.apac.smartjobs.model.User;
import com.galritro.apac.smartjobs.model.VarianceCode;
import com.galritro.apac.smartjobs.model.Vehicle;
import com.samskivert.mustache.Mustache;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Static helpers of the SmartJobs screens, the request builder and the workflow: display
 * templates, variance codes from config, the string lists passed through intent extras, dates,
 * numbers and the photo and signature rows.
 */
public class Utils {

    /** Separator of the string lists in intent extras, as the workflow writes them: "a,b,c". */
    private static final String LIST_SEPARATOR = ",";

    /**
     * Only static helpers; never instantiated.
     */
    private Utils() {
    }

    // ------------------------------------------
    // Text
    // ------------------------------------------

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Also true for text of white space only.
     */
    public static boolean isBlank(String value) {
        // trim also strips control characters, so they count as blank; a non-breaking space does
        // not.
        return value == null || value.trim().length() == 0;
    }

    /**
     * The string resource whose name is the key ("cust_order", "start_btn", ...), or the key
     * itself when there is none, so labels the workflow passes as plain text stay as they are.
     * Null stays null.
     */
    public static String generateResourceIdFromString(Context context, String key) {
        if (isEmpty(key)) {
            return key;
        }
        // 0 means there is no string resource of that name.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }

    public static String getNewlines(int count) {
        StringBuilder newlines = new StringBuilder();
        // A count of zero or less gives "".
        for (int i = 0; i < count; i++) {
            newlines.append("\n");
        }
        return newlines.toString();
    }

    /**
     * The parts of the text between the separators, or defaultValue when there is no text.
     */
    public static String[] getStringArray(String value, String separator, String[] defaultValue) {
        // separator is a regular expression, so "." or "|" must be quoted; the -1 limit keeps
        // trailing empty parts, e.g. "a,b," gives three.
        return isEmpty(value) ? defaultValue : value.split(separator, -1);
    }

    /**
     * The text with every occurrence of target in the colour.
     */
    public static Spanned changeTargetTextColor(String text, String target, int color) {
        // Null text gives an empty result.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (!isEmpty(target)) {
            // The search resumes after each match, so matches never overlap: "aa" in "aaa" is
            // coloured once. The match is case-sensitive.
            for (int at = spannable.toString().indexOf(target); at >= 0; at = spannable.toString().indexOf(target, at + target.length())) {
                // A new span each time: setting one span object again moves it instead of adding a
                // second.
                spannable.setSpan(new ForegroundColorSpan(color), at, at + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * True when the text view's text doesn't fit its lines and ends in an ellipsis.
     */
    public static boolean isEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        // There is no layout before the first layout pass, so this is false until the view is
        // measured.
        if (layout == null) {
            return false;
        }
        for (int line = 0; line < layout.getLineCount(); line++) {
            if (layout.getEllipsisCount(line) > 0) {
                return true;
            }
        }
        return false;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Unregisters the receiver; a null receiver or one that is not registered is left alone.
     */
    public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        try {
            // Throws IllegalArgumentException for a receiver that is not registered, e.g. on a
            // second call.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Timber.w("Receiver was not registered: %s", receiver);
        }
    }

    // ------------------------------------------
    // String lists in intent extras
    // ------------------------------------------

    /**
     * The items joined by commas, the form in which screens and the workflow pass lists (a null
     * item is written "null"). decodeToStringArray gives the same items back, as long as no item
     * holds a comma; an empty list gives "".
     */
    public static String encodeStringArray(String[] items) {
        return items == null ? "" : encodeStringArray(Arrays.asList(items));
    }

    public static String encodeStringArray(List<String> items) {
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; items != null && i < items.size(); i++) {
            // The separator goes only between items. A list of one empty item also gives "", which
            // decodes back as no items.
            encoded.append(i > 0 ? LIST_SEPARATOR : "").append(items.get(i));
        }
        return encoded.toString();
    }

    /**
     * The items of a comma-separated list, empty ones included ("a,,b" gives three); null or ""
     * gives none.
     */
    public static String[] decodeToStringArray(String encoded) {
        // The comma has no special meaning in a regular expression, so split takes it literally.
        return isEmpty(encoded) ? new String[0] : encoded.split(LIST_SEPARATOR, -1);
    }

    public static List<String> decodeToStringList(String encoded) {
        // Copied because Arrays.asList is fixed in size; callers may add and remove.
        return new ArrayList<>(Arrays.asList(decodeToStringArray(encoded)));
    }

    // ------------------------------------------
    // Dates and durations
    // ------------------------------------------

    /**
     * The SimpleDateFormat pattern of the dates in job and run displays.
     */
    public static String getDateFormat() {
        return "dd/MM/yyyy HH:mm";
    }

    /**
     * The date and time as the region writes them: month first in the US ("01/31/2025 14:05"),
     * day first elsewhere ("31/01/2025 14:05"). No date gives "".
     */
    public static String formatDate(Date date, String region) {
        if (date == null) {
            return "";
        }
        return regionDateFormat(region).format(date);
    }

    private static SimpleDateFormat regionDateFormat(String region) {
        // A new format per call, as SimpleDateFormat is not thread-safe. Region is matched
        // ignoring case; null or any other region is day first.
        return new SimpleDateFormat("US".equalsIgnoreCase(region) ? "MM/dd/yyyy HH:mm" : getDateFormat(), Locale.getDefault());
    }

    /**
     * True when the date falls on a day after today.
     */
    public static boolean isDateAfterToday(Date date) {
        if (date == null) {
            return false;
        }
        // End of today in the device's time zone; a date at exactly 23:59:59.999 today is not
        // after it.
        Calendar endOfToday = Calendar.getInstance();
        endOfToday.set(Calendar.HOUR_OF_DAY, 23);
        endOfToday.set(Calendar.MINUTE, 59);
        endOfToday.set(Calendar.SECOND, 59);
        endOfToday.set(Calendar.MILLISECOND, 999);
        return date.after(endOfToday.getTime());
    }

    /**
     * A duration in milliseconds as hours and minutes, e.g. "2h 05m" (every caller shows both).
     */
    public static String formatDuration(long millis, boolean showHours, boolean showMinutes) {
        // Negative durations show as "0h 00m"; seconds are cut, not rounded: 119999 ms gives "0h
        // 01m". Hours have no cap: 90000000 ms gives "25h 00m".
        long minutes = Math.max(millis, 0) / 60000;
        return String.format(Locale.US, "%dh %02dm", minutes / 60, minutes % 60);
    }

    /**
     * A timer's seconds as "HH:mm:ss", e.g. 3725 gives "01:02:05".
     */
    public static String convertSecondsToString(int seconds) {
        // Hours grow past two digits: 360000 gives "100:00:00". Locale.US keeps ASCII digits
        // whatever the device's language.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    // ------------------------------------------
    // Decimal quantities
    // ------------------------------------------

    /**
     * A format with exactly that many decimals, e.g. 2 gives "0.00".
     */
    public static DecimalFormat getDecimalFormat(int decimals) {
        // Zero or fewer decimals gives "0", whole numbers. Rounding and separator follow
        // DecimalFormat's defaults for the device locale: half-even, and a comma where the locale
        // writes one.
        StringBuilder pattern = new StringBuilder("0");
        for (int i = 0; i < decimals; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        return new DecimalFormat(pattern.toString());
    }

    /**
     * A decimal quantity as a whole number of its smallest unit: "1.5" with 2 decimals gives 150.
     */
    public static int getIntFromDecimal(String value, int decimals) {
        // Digits past the decimals are cut, not rounded: "1.519" with 2 gives 151. The text needs
        // a point as separator; other text throws NumberFormatException and null throws
        // NullPointerException. A result past the int range wraps silently.
        return new BigDecimal(value).movePointRight(decimals).intValue();
    }

    /**
     * The reverse of getIntFromDecimal: 151 with 2 decimals gives "1.51".
     */
    public static String getDecimalString(int value, int decimals) {
        // Keeps the scale and never uses an exponent: 5 with 2 gives "0.05", -151 gives "-1.51".
        return BigDecimal.valueOf(value, decimals).toPlainString();
    }

    // ------------------------------------------
    // Display templates
    // ------------------------------------------

    /**
     * Renders a display template, a Mustache template with HTML ({{job.customerName}},
     * {{#address.suburb}}...{{/address.suburb}}, {{^...}}...{{/...}}), over the named objects, and
     * reads the HTML. Missing values render as nothing and empty text counts as false; dates are
     * written with dateFormat and decimal numbers with decimalFormat when given.
     */
    private static CharSequence render(String template, Map<String, Object> context, final DateFormat dateFormat, final DecimalFormat decimalFormat) {
        if (template == null) {
            return "";
        }
        String html = Mustache.compiler()
                .defaultValue("")
                .emptyStringIsFalse(true)
                .withFormatter(value -> {
                    // Only Date, Double and Float are reformatted, and only when their format is
                    // given; integers, BigDecimal and the rest go through String.valueOf.
                    if (value instanceof Date && dateFormat != null) {
                        return dateFormat.format((Date) value);
                    } else if ((value instanceof Double || value instanceof Float) && decimalFormat != null) {
                        return decimalFormat.format(value);
                    }
                    return String.valueOf(value);
                })
                .compile(template)
                .execute(context);
        // The compiler HTML-escapes {{...}} values by default, so markup in data shows as text and
        // only the template's own tags take effect. Line breaks need <br>, as plain newlines
        // collapse to a space.
        return Html.fromHtml(html);
    }

    /**
     * A runsheet for lists and titles, from a template over runsheet, location, user and vehicle
     * (any of them may be null); dates as formatDate writes them for the region.
     */
    public static CharSequence formatRun(String template, Runsheet runsheet, Location location, User user, Vehicle vehicle, String region) {
        // These keys are the names templates use; a renamed key renders as nothing rather than
        // failing, as missing values default to "".
        Map<String, Object> context = new HashMap<>();
        context.put("runsheet", runsheet);
        context.put("location", location);
        context.put("user", user);
        context.put("vehicle", vehicle);
        // Decimal numbers are written as String.valueOf gives them.
        return render(template, context, regionDateFormat(region), null);
    }

    /**
     * A job for lists and details, from a template over the job and its stop, location and
     * address, read from the database; dates in the given format.
     */
    public static CharSequence formatFullJob(String template, Job job, SimpleDateFormat dateFormat, String region) {
        Map<String, Object> context = new HashMap<>();
        context.put("job", job);
        // Each lookup needs the one before; a missing stop leaves location and address null too,
        // and their sections render empty.
        Stop stop = job == null ? null : SmartJobsDao.find(Stop.class).findById(String.valueOf(job.getStopId()));
        Location location = stop == null ? null : SmartJobsDao.find(Location.class).findById(String.valueOf(stop.getLocationId()));
        Address address = location == null ? null : SmartJobsDao.find(Address.class).findById(String.valueOf(location.getAddressId()));
        context.put("stop", stop);
        context.put("location", location);
        context.put("address", address);
        return render(template, context, dateFormat, null);
    }

    /**
     * A job item, from a template over jobItem and item.
     */
    public static CharSequence formatItem(String template, JobItem jobItem, Item item) {
        // Dates and decimals are written as String.valueOf gives them.
        return render(template, itemContext(jobItem, item), null, null);
    }

    /**
     * As formatItem, with the tank number and the flags of what the item holds for the template's
     * sections: tankNumber, hasQuantityAndTemp, hasQuantityOrTemp, hasQuantity and hasTemp.
     */
    public static CharSequence formatItem(String template, JobItem jobItem, Item item, String tankNumber,
            boolean hasQuantityAndTemp, boolean hasQuantityOrTemp, boolean hasQuantity, boolean hasTemp) {
        return render(template, itemContext(jobItem, item, tankNumber, hasQuantityAndTemp, hasQuantityOrTemp, hasQuantity, hasTemp), null, null);
    }

    /**
     * As formatItem, with decimal numbers written with that many decimals.
     */
    public static CharSequence formatItemWithDecimal(String template, JobItem jobItem, Item item, int decimals) {
        return render(template, itemContext(jobItem, item), null, getDecimalFormat(decimals));
    }

    public static CharSequence formatItemWithDecimal(String template, JobItem jobItem, Item item, int decimals, String tankNumber,
            boolean hasQuantityAndTemp, boolean hasQuantityOrTemp, boolean hasQuantity, boolean hasTemp) {
        return render(template, itemContext(jobItem, item, tankNumber, hasQuantityAndTemp, hasQuantityOrTemp, hasQuantity, hasTemp), null, getDecimalFormat(decimals));
    }

    private static Map<String, Object> itemContext(JobItem jobItem, Item item) {
        Map<String, Object> context = new HashMap<>();
        context.put("jobItem", jobItem);
        context.put("item", item);
        return context;
    }

    private static Map<String, Object> itemContext(JobItem jobItem, Item item, String tankNumber,
            boolean hasQuantityAndTemp, boolean hasQuantityOrTemp, boolean hasQuantity, boolean hasTemp) {
        Map<String, Object> context = itemContext(jobItem, item);
        context.put("tankNumber", tankNumber);
        context.put("hasQuantityAndTemp", hasQuantityAndTemp);
        context.put("hasQuantityOrTemp", hasQuantityOrTemp);
        context.put("hasQuantity", hasQuantity);
        context.put("hasTemp", hasTemp);
        return context;
    }

    // ------------------------------------------
    // Variance codes
    // ------------------------------------------

    /**
     * The codes of a SMARTJOBS setting, a JSON array of {"id", "code", "description"}. A setting
     * that is not set gives none; one that can't be read gives the codes before the fault.
     */
    public static List<VarianceCode> getVarianceCodes(Context context, String configKey) {
        List<VarianceCode> codes = new ArrayList<>();
        String config = ((SJApplication) context.getApplicationContext()).sjSettingsProvider.getString(configKey, Constants.SERVICE_CODE);
        // Also treats a null setting as not set.
        if (isBlank(config)) {
            return codes;
        }
        try {
            JSONArray array = new JSONArray(config);
            for (int i = 0; i < array.length(); i++) {
                codes.add(new VarianceCode(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Timber.e(e, "Bad variance codes in %s", configKey);
        }
        return codes;
    }

    /**
     * The codes for a job by its type: a runsheet's rejection codes, else a pickup's or a
     * delivery's (any other job's load) cancellation codes, delay codes for a change, or variance
     * codes.
     */
    public static List<VarianceCode> getVarianceCodes(Context context, Job job, boolean runsheetCancel, boolean jobCancel, boolean jobChange) {
        if (runsheetCancel) {
            // Wins over the job flags and needs no job.
            return getVarianceCodes(context, Constants.SMARTJOBS_RUNSHEET_CANCEL_CODES);
        }
        Job.Type type = job == null ? null : job.getType();
        String key;
        if (type == Job.Type.PICKUP) {
            // jobChange is checked before jobCancel, so with both set a pickup gets delay codes.
            key = jobChange ? Constants.SMARTJOBS_VARIANCE_DELAY_PICKUP
                    : jobCancel ? Constants.SMARTJOBS_PICKUP_CANCEL_VARIANCE_CODES : Constants.SMARTJOBS_PICKUP_VARIANCE_CODES;
        } else if (type == Job.Type.DELIVERY) {
            key = jobChange ? Constants.SMARTJOBS_VARIANCE_DELAY_DELIVERY
                    : jobCancel ? Constants.SMARTJOBS_DELIVERY_CANCEL_VARIANCE_CODES : Constants.SMARTJOBS_DELIVERY_VARIANCE_CODES;
        } else {
            // A null job or any other type lands here, where jobChange has no effect.
            key = jobCancel ? Constants.SMARTJOBS_LOAD_CANCEL_VARIANCE_CODES : Constants.SMARTJOBS_LOAD_VARIANCE_CODES;
        }
        return getVarianceCodes(context, key);
    }

    public static List<VarianceCode> getAdhocVarianceCodes(Context context) {
        return getVarianceCodes(context, Constants.SMARTJOBS_ADHOC_VARIANCE_CODES);
    }

    // ------------------------------------------
    // Events
    // ------------------------------------------

    /**
     * The object as event JSON (dates as DateSerializer writes them), or null when it can't be
     * written.
     */
    public static String convertToJsonStr(Object object) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JsonModule());
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            Timber.e(e, "Failed to write %s as JSON", object);
            // Callers must check for null.
            return null;
        }
    }

    /**
     * A JSON object as a CBOR map, with the same keys and values (whole numbers as integers).
     */
    public static MapItem convertToCBORmap(String json) {
        try {
            // toCbor turns a JSONObject into a MapItem, so the cast holds. Unreadable JSON gives
            // an empty map, not null.
            return (MapItem) toCbor(new JSONObject(json));
        } catch (JSONException e) {
            Timber.e(e, "Failed to read JSON for CBOR");
            return new MapItem();
        }
    }

    private static CborItem toCbor(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MapItem map = new MapItem();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toCbor(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayItem items = new ArrayItem();
            for (int i = 0; i < array.length(); i++) {
                items.add(toCbor(array.get(i)));
            }
            return items;
        } else if (value instanceof Integer || value instanceof Long) {
            return new NumberItem(((Number) value).longValue());
        } else if (value instanceof Number) {
            return new DoubleItem(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? SimpleItem.TRUE : SimpleItem.FALSE;
        } else if (value == null || value == JSONObject.NULL) {
            return SimpleItem.NULL;
        }
        return new StringItem(value.toString());
    }

    // ------------------------------------------
    // Photos and signatures
    // ------------------------------------------

    public static Bitmap getBitmap(byte[] bytes) {
        // decodeByteArray gives null for bytes that are not an image.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The bitmap as PNG bytes (a signature's file is a .png; PNG ignores the quality).
     */
    public static byte[] getBitmapBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, bytes);
        return bytes.toByteArray();
    }

    /**
     * A job attachment of the job for the photo, with the photo's notes, holding the attachment
     * with its name, bytes and orientation; neither is stored yet.
     */
    public static JobAttachment createAttachment(Context context, String jobId, Photo photo) {
        // One Date, so both rows carry the same createdAt.
        Date now = new Date();
        Attachment attachment = new Attachment();
        attachment.setName(photo.name);
        attachment.setContent(photo.content);
        attachment.setOrientation(photo.orientation);
        attachment.setCreatedAt(now);

        JobAttachment jobAttachment = new JobAttachment();
        // jobId must be a whole number in text; anything else throws NumberFormatException.
        jobAttachment.setJobId(Integer.parseInt(jobId));
        jobAttachment.setNotes(photo.notes);
        jobAttachment.setCreatedAt(now);
        jobAttachment.setAttachment(attachment);
        return jobAttachment;
    }

    /**
     * Stores the job's signature (a POD attachment) in place of the one it had.
     */
    public static void insertSignatureIntoDB(long jobId, JobAttachment jobAttachment, Attachment attachment) {
        insertAttachmentsIntoDB(jobId, JobAttachment.Type.POD, Collections.singletonList(jobAttachment), Collections.singletonList(attachment));
    }

    public static void deleteSignatureFromDB(long jobId) {
        deleteAttachments(jobId, JobAttachment.Type.POD);
    }

    /**
     * Stores the job's attachments of that type in place of those it had: each job attachment
     * with the attachment at the same position, linked to it.
     */
    public static void insertAttachmentsIntoDB(long jobId, JobAttachment.Type type, List<JobAttachment> jobAttachments, List<Attachment> attachments) {
        // Old rows go first, so a repeat call replaces rather than adds; empty lists just remove
        // them.
        deleteAttachments(jobId, type);
        Dao<JobAttachment> jobAttachmentDao = SmartJobsDao.find(JobAttachment.class);
        Dao<Attachment> attachmentDao = SmartJobsDao.find(Attachment.class);
        // attachments must hold at least as many entries as jobAttachments; extras are ignored.
        for (int i = 0; i < jobAttachments.size(); i++) {
            JobAttachment jobAttachment = jobAttachments.get(i);
            // An id beyond the int range does not survive this cast.
            jobAttachment.setJobId((int) jobId);
            jobAttachment.setType(type.name());
            // The job attachment is inserted first so its id can be linked from the attachment.
            jobAttachment.setId(jobAttachmentDao.insert(jobAttachment));
            Attachment attachment = attachments.get(i);
            attachment.setJobAttachmentId(jobAttachment.getId());
            attachment.setId(attachmentDao.insert(attachment));
            jobAttachment.setAttachment(attachment);
        }
    }

    private static void deleteAttachments(long jobId, JobAttachment.Type type) {
        Dao<JobAttachment> jobAttachmentDao = SmartJobsDao.find(JobAttachment.class);
        Dao<Attachment> attachmentDao = SmartJobsDao.find(Attachment.class);
        // Attachments go before their job attachment rows, which are needed to find them.
        for (JobAttachment old : jobAttachmentDao.get("jobId = ? AND type = ?", String.valueOf(jobId), type.name())) {
            attachmentDao.delete("jobAttachmentId = ?", String.valueOf(old.getId()));
        }
        jobAttachmentDao.delete("jobId = ? AND type = ?", String.valueOf(jobId), type.name());
    }
}
