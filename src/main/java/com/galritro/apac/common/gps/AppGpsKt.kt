@file:JvmName("AppGpsKt")

package com.galritro.apac.common.gps

import android.os.Build

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

import kotlin.math.roundToLong

const val ONE_SECOND = 1000L
const val FIVE_SECONDS = 5000L
const val GPS_VALID_AGE = 60 * ONE_SECOND
/**
 * Smallest difference for which the 1024-week correction is tried. Smaller gaps rely only on the
 * plain age check.
 */
const val NOT_1024_WEEK_ISSUE = 619428800000 - 200000000

/**
 * 1024 weeks is 7168 days.
 */
const val DAYS_PER_1024_WEEKS = 7 * 1024L
const val DAYS_PER_1024_WEEKS_DOUBLE = DAYS_PER_1024_WEEKS.toDouble()

/**
 * True when this epoch-millis time is within 60 s of now in either direction, or within 60 s once
 * whole 1024-week rollovers are removed. -1 is far from now and fails.
 */
internal fun Long.isGpsValidAge(): Boolean {
  var withinRange = false
  val dateToNowDifference = Math.abs(System.currentTimeMillis() - this)

  withinRange = dateToNowDifference <= GPS_VALID_AGE

  /**
   * Edge case
   *
   * The 1024 Week Issue is a software issue that occurs with GPS devices only.
   *
   * 1024 weeks =  7168 days = 619,315,200,000 milliseconds
   *
   * When this occurs, the date will be off from the original date by a multiple of 1024 weeks making
   * the gps date off from today by that amount.
   *
   * We don't know how many times 1024 weeks has been reached, so in order to cover
   * all bases, we need to check to find multiples of 1024 weeks from now to the
   * date we are checking the validity of.
   */
  if (!withinRange && dateToNowDifference >= NOT_1024_WEEK_ISSUE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    // java.time needs API 26, so older devices get only the plain age check.
    val gpsDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneOffset.UTC)
    val now = LocalDateTime.now(ZoneOffset.UTC)

    val daysToNowDifference = Duration.between(now, gpsDate)

    val totalDays = daysToNowDifference.toDays()
    val totalWeeks = totalDays / DAYS_PER_1024_WEEKS_DOUBLE
    // Rounds to the nearest whole rollover. For example, a date 7168 days behind gives -1.0, which
    // rounds to -1, and the remainder is checked against 60 s.
    val totalWeeksRoundUp = totalWeeks.roundToLong()

    val goodAgedDateDiff = daysToNowDifference.minusDays(totalWeeksRoundUp * DAYS_PER_1024_WEEKS)
    val dateDiffInMs = Math.abs(goodAgedDateDiff.toMillis())

    withinRange = dateDiffInMs <= GPS_VALID_AGE
  }

  return withinRange
}
