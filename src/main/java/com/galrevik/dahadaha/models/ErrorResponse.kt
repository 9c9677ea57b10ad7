/*
 * Error fields shared by the responses that extend this class, such as CollectionData and
 * OtpDataResponse; each stays null when absent.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class ErrorResponse {
    @Json(name = "error")
    var error: String? = null

    @Json(name = "errorCode")
    var errorCode: String? = null

    @Json(name = "Header")
    var header: String? = null
}
