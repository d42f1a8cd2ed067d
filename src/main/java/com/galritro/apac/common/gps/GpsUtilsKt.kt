@file:JvmName("GpsUtilsKt")

package com.galritro.apac.common.gps

/**
 * Parses NMEA String
 * Returns Int NumSat (Satellites Used) and Float HDOP for GGA sentences, null for any other sentence.
 */
fun parseNMEA(nmea: String): Pair<Int, Float>?{
  // Trailing empty fields are dropped, so a short sentence may lack index 8. That throws below and
  // keeps the defaults.
  val parts = nmea.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
  return when{
    parts[0] == "\$GPGGA" || parts[0] == "\$GNGGA" -> {
      var numSat = 0
      var hdop = 99f
      // In a GGA sentence, field 7 is satellites used and field 8 is HDOP.
      if (parts.size > 7 && parts[7] != "") {
        try {
          val parsedNumSat = parts[7].toInt()
          hdop = parts[8].toFloat()
          // Set only after HDOP parses, so a bad HDOP leaves 0 satellites and HDOP 99.
          numSat = parsedNumSat
        } catch (e: Throwable) {
          // Malformed fields keep the defaults
        }
      }
      Pair(numSat, hdop)
    }
    else -> {
      null
    }
  }
}
