/*
 * A parsed RouteTo payload, built by convertRouteToMessage: the address text, the message and the
 * destination coordinates.
 */
package com.galritro.apac.common.messaging

data class RouteToMessage(
    val routeToMessage: String,
    val message: String,
    val lat: Double,
    val lng: Double
)
