package com.galritro.apac.common.net

/**
 * The result of a back-office REST call, posted once to the caller's LiveData. responseObject
 * holds the parsed body on SUCCESS; failedAttempts and maxAttempts come with a refused login.
 */
class ApiResponse(
    var responseObject: Any?,
    var responseCode: CommsConstants.ApiResponseCodes?
) {
    var httpResponseCode: Int? = null
    /**
     * Both stay 0 unless the response was a refused login.
     */
    var failedAttempts: Int = 0
    var maxAttempts: Int = 0
    var errorMessage: String? = null
}
