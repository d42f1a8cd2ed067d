/*
 * Wraps one position fix (an Android Location plus satellite count and HDOP), decides at
 * construction whether the fix is valid, and carries an odometer value and two source tags.
 * Instances cross process boundaries as Parcelables: writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order. The object can be rendered as debug
 * text, as localized text with a speed unit chosen from the user's country, or as a JSON object
 * with short keys in which missing values become JSON null or -1.
 */
package com.galritro.apac.common.gps;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.galritro.apac.common.R;
import com.galritro.apac.common.device.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds GPS Information
 */
public class GpsData implements Parcelable {

    // === Constant ===
    public static String EXTRA_GALRITRO_GPS_DATA = "com.galritro.gpsdata";
    public static String EXTRA_GALRITRO_GPS_NMEA_DATA = "com.galritro.nmeadata";
    /**
     * Above MAX_VALID_HDOP, so any fix built with this value is marked invalid.
     */
    public static final float HDOP_INVALID = 99f;
    /**
     * Below MIN_VALID_SATELLITES, so a fix with this count is marked invalid.
     */
    public static final int NUM_SATELLITES_INVALID = 0;
    public static final float MAX_VALID_HDOP = 4f;
    public static final int MIN_VALID_SATELLITES = 4;
    /**
     * Speed conversion factors; Location speeds are metres per second, so 10 m/s gives 36 km/h or
     * about 22.4 mph.
     */
    public static final float KNOTS_TO_MPS = 0.514444f;
    public static final float MPS_TO_KMH = 3.6f;
    public static final float MPS_TO_MPH = 2.2369363f;
    public static final float MPS_TO_KNOTS = 1.9438444f;
    public static final float KMH_TO_MPS = 0.2777778f;
    /**
     * US symbols keep the decimal separator a dot, so the formatted text can be parsed back by
     * Double.valueOf whatever the device locale.
     */
    public static final DecimalFormat oneDecimalDigitFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
    public static final DecimalFormat twoDecimalDigitFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    /**
     * Rounds coordinates to six decimals; for example 52.1234567 becomes "52.123457".
     */
    public static final DecimalFormat sixDecimalDigitFormat = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));

    public static final String SOURCE_STANDALONE = "SOURCE_STANDALONE";
    public static final String SOURCE_TRACKING = "SOURCE_TRACKING";

    public static final String EXT_SOURCE_UNKNOWN = "UNKNOWN";
    public static final String EXT_SOURCE_QUBE = "QUBE";
    public static final String EXT_SOURCE_IVU_DS = "IVU_DS";
    public static final String EXT_SOURCE_IVU_UPR = "IVU_UPR";

    // === Internal Data ===

    /** Who sent this update - either SOURCE_STANDALONE or SOURCE_TRACKING */
    public String source;

    /** External source id of the GPS engine. Default is EXT_SOURCE_UNKNOWN */
    public String externalSource = EXT_SOURCE_UNKNOWN;

    private Location location;
    private int numSatellites;
    private float hdop;
    private boolean isValid;
    private long odometer;
    /**
     * Uses the device locale; only toString(Context) uses it.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.getDefault());

    /**
     * Instantiate gps data. Data will be marked as invalid if location is null or satellite data is
     * below thresholds; a null location also gets default satellite and HDOP values.
     *
     * @param location      Location of the fix, may be null if GPS is not available
     * @param numSatellites Number of satellites used in fix, NUM_SATELLITES_INVALID if unavailable
     * @param hdop          HDOP of current fix, HDOP_INVALID if unavailable
     */
    public GpsData(Location location, int numSatellites, float hdop) {
        this.location = location;
        // Without a location the given satellite count and HDOP are ignored, so the object is
        // always invalid.
        if (location == null) {
            this.numSatellites = NUM_SATELLITES_INVALID;
            this.hdop = HDOP_INVALID;
        } else {
            this.numSatellites = numSatellites;
            this.hdop = hdop;
        }

        // Both limits are inclusive: 4 satellites with HDOP 4.0 is valid, while 3 satellites, or
        // HDOP 4.1, is not.
        this.isValid = this.numSatellites >= MIN_VALID_SATELLITES && this.hdop <= MAX_VALID_HDOP;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the validity flag is restored as
     * stored and not recomputed, so a value set through setIsValid survives the round trip.
     */
    private GpsData(Parcel in) {
        location = in.readParcelable(Location.class.getClassLoader());
        numSatellites = in.readInt();
        hdop = in.readFloat();
        // Byte 1 means valid; any other byte reads as invalid.
        isValid = in.readByte() == 1;
        odometer = in.readLong();
        source = in.readString();
        externalSource = in.readString();
    }

    public Location getLocation() {
        return location;
    }

    public int getNumSatellites() {
        return numSatellites;
    }

    public float getHdop() {
        return hdop;
    }

    public long getOdometer() {
        return odometer;
    }

    public void setOdometer(long odometer) {
        this.odometer = odometer;
    }

    /**
     * Metres per second from the location, or 0 when there is no fix.
     */
    public float getSpeed() {
        if (location != null) {
            return location.getSpeed();
        } else {
            return 0;
        }
    }

    /**
     * Overrides the validity computed in the constructor without checking the satellite or HDOP
     * values.
     */
    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * No file descriptors are written, so there are no special contents to report.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must stay in step with the Parcel constructor, or fields would be read into
     * the wrong slots.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(location, flags);
        dest.writeInt(numSatellites);
        dest.writeFloat(hdop);
        dest.writeByte((byte) (isValid ? 1 : 0));
        dest.writeLong(odometer);
        dest.writeString(source);
        dest.writeString(externalSource);
    }

    @Override
    public String toString() {
        if (location != null) {
            // String.format uses the default locale, so the decimal separator may not be a dot.
            String latLon = String.format("%.5f/%.5f", location.getLatitude(), location.getLongitude());
            // Converts m/s to km/h; 12.5 m/s renders as "45.0Km/h".
            String speed = String.format("%.1f", location.getSpeed() * MPS_TO_KMH) + "Km/h";
            return "Gps Position lat/lng: " + latLon + "\n" + "\n" +
                    "Time: " + new Date(location.getTime()) + "\n" +
                    "Speed: " + speed + "\n" +
                    "Valid: " + numSatellites + "/" + hdop + " (" + isValid + ")\n" + "\n" +
                    "[" + source + "] " + "[EXT: " + externalSource + "]";
        } else {
            return "Gps Location Data : UNAVAILABLE\n" + "\n" +
                    "[" + source + "] " + "[EXT: " + externalSource + "]";
        }
    }

    /**
     * Localized form of toString: labels come from string resources, the time uses the formatter,
     * and the speed unit depends on the user's country.
     */
    public String toString(Context context) {
        if (location != null) {
            String userCountry = Utils.Companion.getUserCountry(context);
            String speedUnit = " km/h";
            float speedFactor = MPS_TO_KMH;

            // The country check is an exact, case-sensitive match on "us" or "uk"; for those, 10
            // m/s renders as "22.4 mph".
            if (userCountry.equals("us") || userCountry.equals("uk")) {
                speedUnit = " mph";
                speedFactor = MPS_TO_MPH;
            }

            String latLon = String.format("%.5f/%.5f", location.getLatitude(), location.getLongitude());
            String speed = String.format("%.1f", location.getSpeed() * speedFactor) + speedUnit;

            // A null source prints the localized null text, and the unknown external source prints
            // a localized word instead of the raw constant.
            return context.getString(R.string.gps_position) + " lat/lng: " + latLon + "\n" + "\n" +
                    context.getString(R.string.time) + ": " + formatter.format(location.getTime()) + "\n" +
                    context.getString(R.string.speed) + ": " + speed + "\n" +
                    context.getString(R.string.valid) + ": " + numSatellites + "/" + hdop + " (" + isValid + ")\n" + "\n" +
                    "[" + (source == null ? context.getString(R.string.null_value) : source) + "] " +
                    "[EXT: " + (EXT_SOURCE_UNKNOWN.equals(externalSource) ? context.getString(R.string.unknown) : externalSource) + "]";
        } else {
            return context.getString(R.string.gps_unavailable) + "\n" + "\n" +
                    "[" + (source == null ? context.getString(R.string.null_value) : source) + "] " +
                    "[EXT: " + (EXT_SOURCE_UNKNOWN.equals(externalSource) ? context.getString(R.string.unknown) : externalSource) + "]";
        }
    }

    /**
     * Rebuilds instances through the private Parcel constructor, as the Parcelable contract
     * requires.
     */
    public static final Parcelable.Creator<GpsData> CREATOR = new Parcelable.Creator<GpsData>() {
        public GpsData createFromParcel(Parcel in) {
            return new GpsData(in);
        }

        public GpsData[] newArray(int size) {
            return new GpsData[size];
        }
    };



    /**
     * Accepts null: with no data or no location, Lat, Lng, Dir and Alt become JSON null and Spd
     * becomes -1; NSat is 0 and HDOP 99 only when the data itself is null, otherwise the stored
     * values are used.
     */
    public static JSONObject createLocationJSON(GpsData gpsData) throws JSONException {
        return createLocationJSON(
                gpsData != null && gpsData.getLocation() != null ? gpsData.getLocation().getLatitude() : null,
                gpsData != null && gpsData.getLocation() != null ? gpsData.getLocation().getLongitude() : null,
                gpsData != null && gpsData.getLocation() != null ? gpsData.getLocation().getBearing() : null,
                gpsData == null ? 0 : gpsData.getNumSatellites(),
                gpsData == null ? HDOP_INVALID : gpsData.getHdop(),
                gpsData != null && gpsData.getLocation() != null ? (float) gpsData.getLocation().getAltitude() : null,
                gpsData != null && gpsData.getLocation() != null ? gpsData.getSpeed() * MPS_TO_KMH : (float) -1);
    }

    /**
     * Rounds each number by formatting it to text and parsing it back, so the JSON holds plain
     * doubles.
     */
    private static JSONObject createLocationJSON(Double latitude, Double longitude, Float direction,
                                                 int numSatellites, float hdop, Float altitude, Float speed)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Lat", latitude == null ? JSONObject.NULL : Double.valueOf(sixDecimalDigitFormat.format(latitude)));
        json.put("Lng", longitude == null ? JSONObject.NULL : Double.valueOf(sixDecimalDigitFormat.format(longitude)));
        // The direction is written unrounded.
        json.put("Dir", direction == null ? JSONObject.NULL : direction);
        json.put("NSat", numSatellites);
        // HDOP gets one decimal; 2.37 becomes 2.4.
        json.put("HDOP", Double.valueOf(oneDecimalDigitFormat.format(hdop)));
        json.put("Alt", altitude == null ? JSONObject.NULL : Double.valueOf(oneDecimalDigitFormat.format(altitude)));
        // Speed is already in km/h; 45.04 becomes 45.0, and a null speed becomes the integer -1.
        json.put("Spd", speed == null ? -1 : Double.valueOf(oneDecimalDigitFormat.format(speed)));
        return json;
    }
}
