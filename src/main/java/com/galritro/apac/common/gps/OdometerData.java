/*
 * Constants for the odometer content provider: its authority, the content URI built from that
 * authority, and the column names of its odometer table.
 */
package com.galritro.apac.common.gps;

import android.net.Uri;

public class OdometerData{
  // === Constants ===
  public static final String AUTHORITY = "com.galritro.gpslib.odometerprovider";
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/odometer");

  public static final String COLUMN_ID = "_ID";
  public static final String COLUMN_DISTANCE = "DISTANCE";
  public static final String COLUMN_LAST_LOC = "LAST_LOCATION";
  public static final String COLUMN_LAST_LOC_TIME = "LAST_LOCATION_TIME";
}
