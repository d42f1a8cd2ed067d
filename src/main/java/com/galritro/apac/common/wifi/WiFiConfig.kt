/*
 * Holds an SSID, a password and a networkId that defaults to -1.
 */
package com.galritro.apac.common.wifi

class WiFiConfig @JvmOverloads constructor(var ssid:String, var password:String, var networkId : Int = -1)
