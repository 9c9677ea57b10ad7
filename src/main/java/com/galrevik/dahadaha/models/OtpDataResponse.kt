/*
 * OTP reply carrying a message and a token alongside the inherited error fields.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class OtpDataResponse : ErrorResponse() {
    @Json(name = "Message")
    var message: String? = null

    @Json(name = "Token")
    var token: String? = null
}
