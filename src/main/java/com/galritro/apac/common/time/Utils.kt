/*
 * Converts between timestamps and date strings, and picks time-zone lists for a country or region.
 * format builds an ISO 8601 string by hand from a GregorianCalendar, using padInt to zero-fill
 * each field, and ISO8601CurrentDateTime applies it to the current time in the device zone. The
 * short-format helpers take their locale from RegionUtils, with region defaulting to AU. The two
 * parse helpers differ only in reading the text as UTC or in the default zone.
 */
package com.galritro.apac.common.time

import com.galritro.apac.common.region.RegionUtils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

class Utils {
	companion object {

		@JvmStatic
		@Throws(ParseException::class)
		fun dateStringToLong(dateString: String):Long {
			// Text is read as UTC, so "2020-01-01T00:00:00" gives 1577836800000 whatever the
			// device zone is; text that cannot be parsed throws ParseException.
			val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
			sdf.timeZone = TimeZone.getTimeZone("UTC")
			val date = sdf.parse(dateString)
			return date.time
		}

		@JvmStatic
		fun ISO8601CurrentDateTime(): String {
			return format(Date(), TimeZone.getDefault())
		}

		fun format(date: Date, tz:TimeZone): String {
			val cal = GregorianCalendar(tz, Locale.US)
			cal.time = date

			// This only sizes the builder's starting capacity; the suffix written below uses the
			// actual offset at this date, which may include daylight saving.
			val tzLength = if (tz.rawOffset == 0) {
				1 // Zulu
			} else {
				6 // +hh:mm
			}

			val builder = StringBuilder(19 + tzLength) // "yyyy-MM-ddThh:mm:ss" = 19 chars

			// Year
			padInt(builder, cal.get(Calendar.YEAR), 4)
			builder.append('-')

			// Month, 01 based
			padInt(builder, cal.get(Calendar.MONTH) + 1, 2)
			builder.append('-')

			// Day, first day of month is 01
			padInt(builder, cal.get(Calendar.DAY_OF_MONTH), 2)
			builder.append('T')

			// Hour
			padInt(builder, cal.get(Calendar.HOUR_OF_DAY), 2)
			builder.append(':')

			padInt(builder, cal.get(Calendar.MINUTE), 2)
			builder.append(':')

			// Second
			padInt(builder, cal.get(Calendar.SECOND), 2)

			// add timezone
			val offset = tz.getOffset(cal.timeInMillis)

			if (offset != 0) {
				// Despite its name this holds the whole offset in minutes: +10:00 is 36,000,000
				// ms, giving 600 and written as "+10:00"; -09:30 gives -570, split into 9 hours
				// and 30 minutes with a '-' sign.
				val hours = offset / 60000
				val minutes = Math.abs(hours % 60)

				builder.append(if (offset >= 0) '+' else '-')
				padInt(builder, Math.abs(hours / 60), 2)
				builder.append(':')
				padInt(builder, minutes, 2)
			} else {
				builder.append('Z')
			}

			return builder.toString()
		}

		private fun padInt(builder: StringBuilder, value: Int, length: Int) {
			val strValue = value.toString()
			// Writes as many zeros as length exceeds the digit count, so 7 at length 4 becomes
			// "0007"; values already that long get none.
			for (i in length - strValue.length downTo 1)
				builder.append('0')
			builder.append(strValue)
		}

		@JvmStatic
		fun getTimeZones(companyCountry: String?, region:String): ArrayList<String> {
			val timeZonesAustralia = ArrayList<String>()
			timeZonesAustralia.add("Australia/Melbourne")
			timeZonesAustralia.add("Australia/Sydney")
			timeZonesAustralia.add("Australia/Brisbane")
			timeZonesAustralia.add("Australia/Perth")
			timeZonesAustralia.add("Australia/Adelaide")
			timeZonesAustralia.add("Australia/Darwin")
			timeZonesAustralia.add("Australia/Hobart")

			val timeZonesNewZealand = ArrayList<String>()
			timeZonesNewZealand.add("Pacific/Auckland")
			timeZonesNewZealand.add("Pacific/Chatham")

			val timeZonesUK = ArrayList<String>()
			timeZonesUK.add("Europe/London")

			val timeZonesUSA = ArrayList<String>()
			timeZonesUSA.add("America/Los_Angeles")
			timeZonesUSA.add("America/Adak")
			timeZonesUSA.add("America/Anchorage")
			timeZonesUSA.add("America/Phoenix")
			timeZonesUSA.add("America/Denver")
			timeZonesUSA.add("America/Chicago")
			timeZonesUSA.add("America/New_York")
			timeZonesUSA.add("Pacific/Honolulu")

			val timeZonesMexico = ArrayList<String>()
			timeZonesMexico.add("America/Mexico_City")
			timeZonesMexico.add("America/Cancun")
			timeZonesMexico.add("America/Mazatlan")
			timeZonesMexico.add("America/Tijuana")

			// A non-null country takes precedence over region; an unmatched country or region
			// falls through to the Australia-only list at the end.
			if (companyCountry != null) {
				when (companyCountry) {
					"Australia" -> {
						return timeZonesAustralia
					}
					"New Zealand" -> {
						return timeZonesNewZealand
					}
					"United Kingdom" -> {
						return timeZonesUK
					}
					"United States of America" -> {
						return timeZonesUSA
					}
					"Mexico" -> {
						return timeZonesMexico
					}
				}
			} else {
				when (region) {
					"AU" -> {
						// Region AU with no country gets the Australian and New Zealand zones
						// together, nine entries.
						timeZonesAustralia.addAll(timeZonesNewZealand)
						return timeZonesAustralia
					}
					"UK" -> {
						return timeZonesUK
					}
					"US" -> {
						return timeZonesUSA
					}
					"MX" ->{
						return timeZonesMexico
					}
				}
			}
			return timeZonesAustralia
		}

		@JvmStatic
		fun longToShortDateString(timestamp: Long, region:String = "AU"): String {
			// The locale returned by RegionUtils decides the field order and separators of the
			// short date.
			val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, RegionUtils.getRegionLocale(region))
			return dateFormat.format(Date(timestamp))
		}

		@JvmStatic
		fun longToShortTimeString(timestamp: Long, region:String = "AU"): String {
			val dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, RegionUtils.getRegionLocale(region))
			return dateFormat.format(Date(timestamp))
		}

		@JvmStatic
		fun longToShortDateMediumTimeString(timestamp: Long, region:String = "AU"): String {
			val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, RegionUtils.getRegionLocale(region))
			return dateFormat.format(Date(timestamp))
		}

		@JvmStatic
		fun longToShortDateShortTimeString(timestamp: Long, region:String = "AU"): String {
			val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, RegionUtils.getRegionLocale(region))
			return dateFormat.format(Date(timestamp))
		}

		@JvmStatic
		@Throws(ParseException::class)
		fun localDateStringToLong(dateString: String):Long {
			// No zone is set, so the text is read in the device's default zone, unlike
			// dateStringToLong.
			val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
			val date = sdf.parse(dateString)
			return date.time
		}
	}
}
