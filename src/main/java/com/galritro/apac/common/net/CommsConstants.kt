package com.galritro.apac.common.net

object CommsConstants {

    /**
     * The outcome of a back-office REST call, as ApiResponse.responseCode carries it.
     */
    enum class ApiResponseCodes {
        SUCCESS,
        COMMS_ERROR,
        EMPTY_RESPONSE,
        UNAUTHORIZED,
        CONFLICT
    }
}
