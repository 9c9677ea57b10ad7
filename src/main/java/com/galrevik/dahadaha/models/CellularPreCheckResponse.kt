/*
 * Extends ErrorResponse; isAvailable has no @Json name, so its JSON key is isAvailable itself,
 * while message reads Message.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CellularPreCheckResponse : ErrorResponse() {

    var isAvailable: Boolean? = null

    @Json(name = "Message")
    var message: String? = null
}
