/*
 * Turns RouteTo JSON into a RouteToMessage, builds display text from it and opens navigation to
 * its coordinates. launchNavigation tries the named navigation package through its own URI scheme.
 * Otherwise it sends a generic maps URL, and if nothing handles that it shows a toast.
 */
package com.galritro.apac.common.messaging

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.galritro.apac.common.R
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.ui.showToast

import org.json.JSONObject

import timber.log.Timber

fun convertRouteToMessage(input: String): RouteToMessage {
    // A malformed input makes the JSONObject constructor throw JSONException, which reaches
    // callers of both parse functions.
    val routeToObj = JSONObject(input)
    // Getting GPS object from RouteTo message
    val routeToGPSObj = routeToObj.optJSONObject("GPS")
    // optString gives an empty string when the key is absent.
    val addressString = routeToObj.optString("routeToAddress")
    val message = routeToObj.optString("message")
    // Getting Lat and Lng obj
    val latitude = routeToGPSObj?.optDouble("Lat") ?: 0.0
    val longitude = routeToGPSObj?.optDouble("Lng") ?: 0.0
    return RouteToMessage(addressString, message, latitude, longitude)

}

fun getRouteToMessageBody(context: Context?, message: String): String {
    val routeToMessage = convertRouteToMessage(message)
    // With a null context, the text falls back to a fixed English format.
    return context?.getString(
        R.string.route_to_message_body,
        routeToMessage.routeToMessage,
        routeToMessage.message
    ) ?: "Address: ${routeToMessage.routeToMessage} \n\n ${routeToMessage.message}"

}

fun launchNavigation(context: Context, lat: Double, lon: Double) {
    // Checking if Sygic SmartNav3D is installed
    if (Utils(context).isApplicationInstalled("com.galritro.apac.smartnav3d")) {
        // Launching Sygic SmartNav3D with the RouteTo coordinates
        val url = "com.sygic.aura://coordinate|$lon|$lat|drive"
        Timber.i("Starting Sygic : $url ")
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        i.setPackage("com.galritro.apac.smartnav3d")
        // NEW_TASK lets this start from a context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }
    // Falling back to any app that handles a maps intent
    else {
        // Map point based on latitude/longitude
        val mapsIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$lat,$lon"))
        mapsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        Timber.i("Sending map intent : $mapsIntent")
        // Checking resolveActivity first avoids ActivityNotFoundException when no app handles the
        // URL.
        if (mapsIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(mapsIntent)
        } else {
            showToast(context, context.getString(R.string.no_navigation_app), Toast.LENGTH_LONG)
        }
    }
}
