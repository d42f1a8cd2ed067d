/*
 * Plain holder for one GPS sample with zero defaults, creation time and HDOP 99. toJSON() writes
 * every field except time under short keys.
 */
package com.galritro.apac.common.gps

import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

class Gps {

  @Throws(JSONException::class)
  fun toJSON(): JSONObject {

    val json = JSONObject()
    json.put("Lat", lat)
    json.put("Lng", lng)
    json.put("Spd", speed)
    json.put("Alt", alt)
    json.put("Dir", dir)
    json.put("NSat", nsat)
    json.put("HDOP", hdop)

    return json

  }

  var alt: Double = 0.0
  var dir: Int = 0
  var lat: Double = 0.0
  var lng: Double = 0.0
  var nsat: Int = 0
  var speed: Double = 0.0
  var time: Long = DateTime.now().millis
  var hdop: Double = 99.0

}
