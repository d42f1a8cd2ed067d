/*
 * String type codes for messages, marked @JvmStatic so Java reads them as static getters.
 */
package com.galritro.apac.common.messaging

class MessagingType {
    companion object {
        /*
       *   0 = need acknowledgement
       *   1 =  normal message
       *   2 = RouteTo
       *
       */
        @JvmStatic
        val NEED_ACK = "0"
        @JvmStatic
        val NORMAL = "1"
        @JvmStatic
        val ROUTE_TO = "2"
    }
}
