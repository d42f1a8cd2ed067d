package com.galritro.apac.common.net

import org.json.JSONObject

/**
 * Each handler gets the request as JSON and must return a non-null JSONObject as its response.
 */
interface ManagerCommsNotify : CommsNotify {

    /**
     * Implementation is supposed to perform a device reboot.
     */
    fun onRebootReq( req: JSONObject ) : JSONObject

    /**
     * Implementation is supposed to perform a device update of either its firmware or configuration.
     */
    fun onUpdateReq( req: JSONObject ) : JSONObject

    /**
     * Implementation is supposed to respond with a General Status message.
     */
    fun onStatusReq( req: JSONObject ) : JSONObject
}
